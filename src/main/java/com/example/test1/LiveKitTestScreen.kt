/*
 * Compose test screen that joins a LiveKit audio room under a typed room name and participant
 * name, and shows how many people are in it. The join button checks both names and then asks for
 * runtime permissions. The permission callback fetches connection details, connects the room,
 * turns on the microphone and updates connectionState. One remembered Room instance is shared by
 * the event collector, the connect coroutine, the leave button and the dispose handler.
 * connectionState decides which controls appear and whether the text fields can be edited.
 */
package com.example.test1

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import kotlinx.coroutines.launch

/**
 * Test-Screen für LiveKit Audio.
 *
 * Raum-Name eingeben, eigenen Namen eingeben, "Beitreten" drücken.
 * Geräte mit gleichem Raum-Namen landen im selben Raum.
 */
@Composable
fun LiveKitTestScreen(onBack: () -> Unit) {
    // The room is created from the application context, so it holds the application rather than
    // this screen's context.
    val context = LocalContext.current
    // Coroutines started from the permission callback belong to this composition and are cancelled
    // when it leaves.
    val coroutineScope = rememberCoroutineScope()

    var roomName        by remember { mutableStateOf("test-raum") }
    // The range is inclusive, so the suffix always has four digits, e.g. "Geraet-4821". remember
    // keeps the name stable across recompositions.
    var participantName by remember { mutableStateOf("Geraet-${(1000..9999).random()}") }
    var connectionState by remember { mutableStateOf(ConnectionState.DISCONNECTED) }
    var statusMessage   by remember { mutableStateOf<String?>(null) }
    // Counts only remote participants; the UI adds one for the local device.
    var remoteCount     by remember { mutableStateOf(0) }

    // LiveKit Room-Instanz – remember überlebt Recompositions.
    val livekitRoom = remember { LiveKit.create(context.applicationContext) }

    // Sauber abbauen wenn Screen verlassen wird.
    DisposableEffect(Unit) {
        // This also covers leaving the screen while CONNECTING or CONNECTED.
        onDispose { livekitRoom.disconnect() }
    }

    // Auf LiveKit-Events reagieren (z. B. wenn jemand den Raum verlässt).
    LaunchedEffect(livekitRoom) {
        // The key never changes, so collection starts once per composition. The count is re-read
        // from remoteParticipants on each join or leave event rather than incremented, so it stays
        // correct even if an event is missed.
        livekitRoom.events.collect { event ->
            when (event) {
                is RoomEvent.ParticipantConnected,
                is RoomEvent.ParticipantDisconnected ->
                    remoteCount = livekitRoom.remoteParticipants.size
                is RoomEvent.Disconnected ->
                    connectionState = ConnectionState.DISCONNECTED
                else -> {}
            }
        }
    }

    // Benötigte Android-Berechtigungen.
    val permissions = remember {
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API S), so it is
        // requested only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.RECORD_AUDIO)
        }
    }

    // grants maps each permission to its result. Only the microphone grant decides whether to
    // connect, so a denied Bluetooth permission still lets the join proceed.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants[Manifest.permission.RECORD_AUDIO] == true) {
            // Set before launching so the join button is replaced by "Verbinde ..." at once and
            // cannot start a second attempt.
            connectionState = ConnectionState.CONNECTING
            coroutineScope.launch {
                try {
                    // The names are sent as typed. serverUrl and participantToken from the result
                    // go straight into connect.
                    val details = fetchLiveKitConnectionDetails(roomName, participantName)

                    livekitRoom.connect(
                        url   = details.serverUrl,
                        token = details.participantToken
                    )
                    // Those already in the room joined before this device and sent no event.
                    remoteCount = livekitRoom.remoteParticipants.size
                    // Mikrofon aktivieren.
                    livekitRoom.localParticipant.setMicrophoneEnabled(true)

                    // Reached only after both connect and setMicrophoneEnabled return. If either
                    // throws, the catch block reports ERROR instead.
                    connectionState = ConnectionState.CONNECTED
                } catch (e: Exception) {
                    // Exceptions without a message fall back to the fixed text. ERROR shows the
                    // join button again and unlocks the fields, so the user can retry.
                    statusMessage   = e.message ?: "Verbindung fehlgeschlagen."
                    connectionState = ConnectionState.ERROR
                }
            }
        } else {
            // connectionState is left unchanged, so the join button stays available.
            statusMessage = "Mikrofon-Berechtigung wird benötigt."
        }
    }

    // ── UI ───────────────────────────────────────────────────────────────────

    Column(
        modifier            = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text("LiveKit Audio-Test", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(24.dp))

        // Same condition as the branch that shows the join button. The fields are locked while
        // connecting or connected, so the names sent for the token cannot change mid-session.
        val isIdle = connectionState == ConnectionState.DISCONNECTED ||
                connectionState == ConnectionState.ERROR

        OutlinedTextField(
            value         = roomName,
            onValueChange = { roomName = it },
            modifier      = Modifier.fillMaxWidth(),
            label         = { Text("Raum-Name") },
            enabled       = isIdle,
            colors        = OutlinedTextFieldDefaults.colors(
                focusedTextColor   = Color.Black,
                unfocusedTextColor = Color.Black
            )
        )
        Spacer(Modifier.height(12.dp))

        OutlinedTextField(
            value         = participantName,
            onValueChange = { participantName = it },
            modifier      = Modifier.fillMaxWidth(),
            label         = { Text("Dein Name im Raum") },
            enabled       = isIdle,
            colors        = OutlinedTextFieldDefaults.colors(
                focusedTextColor   = Color.Black,
                unfocusedTextColor = Color.Black
            )
        )
        Spacer(Modifier.height(24.dp))

        when (connectionState) {
            ConnectionState.DISCONNECTED, ConnectionState.ERROR -> {
                Button(
                    onClick  = {
                        statusMessage = null
                        if (roomName.isNotBlank() && participantName.isNotBlank()) {
                            // Every join asks for permissions first; the actual connection starts
                            // in the launcher callback.
                            permissionLauncher.launch(permissions)
                        } else {
                            statusMessage = "Bitte Raum-Name und Namen eintragen."
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Beitreten") }
            }
            ConnectionState.CONNECTING -> Text("Verbinde ...")
            ConnectionState.CONNECTED  -> {
                // Example: with two remote participants this shows 3.
                Text("Verbunden. Teilnehmer im Raum: ${remoteCount + 1}")
                Spacer(Modifier.height(12.dp))
                // The state is reset directly instead of waiting for the Disconnected event; that
                // event handler would set the same value.
                Button(
                    onClick  = {
                        livekitRoom.disconnect()
                        connectionState = ConnectionState.DISCONNECTED
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Verlassen") }
            }
        }

        // Shown in any state, and cleared at the start of each join click.
        statusMessage?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        Spacer(Modifier.height(24.dp))
        // Only calls the callback. The room is torn down by onDispose once the caller removes this
        // screen from composition.
        TextButton(onClick = onBack) { Text("Zurück") }
    }
}
