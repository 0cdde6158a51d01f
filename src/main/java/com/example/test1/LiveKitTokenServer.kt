package com.example.test1

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Endpunkt, über den ein LiveKit-Teilnehmer-Token besorgt wird.
const val LIVEKIT_TOKEN_ENDPOINT =
    "https://token.example/liveKitToken"

/** Holt Raum-Verbindungsdaten und ein LiveKit-Teilnehmer-Token vom Token-Server.
 *  Läuft auf Dispatchers.IO, da blockierendes HttpURLConnection genutzt wird. */
suspend fun fetchLiveKitConnectionDetails(
    roomName: String,
    participantName: String
): ConnectionDetails = withContext(Dispatchers.IO) {
    // The system property livekit.token.endpoint points runs and tests at another token server.
    val connection = (URL(System.getProperty("livekit.token.endpoint") ?: LIVEKIT_TOKEN_ENDPOINT).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
    }
    try {
        val payload = JSONObject().apply {
            put("room_name", roomName)
            put("participant_name", participantName)
        }
        // The body must be written before responseCode is read, because reading it sends the
        // request.
        connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }

        val responseCode = connection.responseCode
        // Non-2xx bodies come on errorStream, since inputStream throws for them.
        val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
        // An error answer with no body has no errorStream.
        val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
        if (responseCode !in 200..299) {
            // The server's body goes into the message for diagnosis.
            throw IOException("Token-Server Fehler ($responseCode): $body")
        }

        val json = JSONObject(body)
        // getString throws JSONException if either key is absent.
        ConnectionDetails(
            serverUrl = json.getString("server_url"),
            participantToken = json.getString("participant_token")
        )
    } finally {
        // Runs on success and on any exception.
        connection.disconnect()
    }
}
