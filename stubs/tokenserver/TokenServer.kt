// Stand-in for the app's LiveKit token server (LIVEKIT_TOKEN_ENDPOINT), which can't be reached here:
// a small HTTP server on 127.0.0.1. It answers a POST to /liveKitToken of room_name and participant_name with
// server_url and a participant_token that names both, which the LiveKit client stand-in reads.
package tokenserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64

/** Starts the server on the given port (0 picks a free one). */
fun startTokenServer(port: Int): HttpServer {
    val gson = Gson()
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/liveKitToken") { exchange ->
        val request = runCatching {
            gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
        }.getOrNull()
        val room = request?.get("room_name")?.takeIf { it.isJsonPrimitive }?.asString
        val name = request?.get("participant_name")?.takeIf { it.isJsonPrimitive }?.asString
        val (status, body) = if (room.isNullOrBlank() || name.isNullOrBlank()) {
            400 to "room_name and participant_name are required"
        } else {
            // The token is unsigned base64url JSON of room and identity, not the signed LiveKit
            // JWT that a real token server issues.
            val claims = gson.toJson(mapOf("room" to room, "identity" to name))
            200 to gson.toJson(mapOf(
                "server_url" to "ws://127.0.0.1:${server.address.port}",
                "participant_token" to Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray())
            ))
        }
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    return server
}
