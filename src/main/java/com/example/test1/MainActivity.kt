/*
 * Runs the whole UI as Compose content in one activity, which gets a RoomViewModel through
 * viewModels() and passes it into AppRoot inside the app theme. AppRoot keeps the current Screen
 * in remembered state and switches between the join form, a room screen chosen by role, and a
 * LiveKit test screen. JoinScreen collects a role, up to three participant names and a room code.
 * It asks the view model for a preview of the typed room on every code change and lists those
 * participants below the form. Both join buttons call the view model first and only then switch to
 * APP, so AppRoot checks the role after that call has been made.
 */
package com.example.test1

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Holds no room data itself; it reads and changes room data only through the view model.
 */
class MainActivity : ComponentActivity() {

    // Survives configuration changes such as screen rotation.
    private val viewModel: RoomViewModel by viewModels()

    /**
     * The theme wraps AppRoot, so every screen AppRoot shows gets the app's color scheme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            WortmeldungTheme {
                AppRoot(viewModel)
            }
        }
    }
}

/**
 * Wechselt zwischen Anmeldung, Raum-Screen (Moderator oder Teilnehmer) und LiveKit-Test.
 */
@Composable
fun AppRoot(viewModel: RoomViewModel) {
    // Starts on JOIN. Screen changes happen only through the callbacks passed to the child screens
    // below.
    var screen by remember { mutableStateOf(Screen.JOIN) }

    when (screen) {
        Screen.JOIN -> JoinScreen(
            viewModel = viewModel,
            onJoin = { screen = Screen.APP },
            onLiveKitTest = { screen = Screen.LIVEKIT_TEST },
        )
        // Compares a plain string, so any role value other than exactly "moderator", including
        // "teilnehmer", shows ParticipantScreen.
        Screen.APP -> when (viewModel.myRole) {
            "moderator" -> ModeratorScreen(viewModel)
            else -> ParticipantScreen(viewModel)
        }
        // Leaving the test screen always goes back to JOIN, even if a room was joined before.
        Screen.LIVEKIT_TEST -> LiveKitTestScreen(onBack = { screen = Screen.JOIN })
    }
}

@Composable
fun JoinScreen(
    onJoin: () -> Unit,
    onLiveKitTest: () -> Unit,
    viewModel: RoomViewModel,
) {
    // The three name fields are independent; names 2 and 3 are optional.
    var participantName1 by remember { mutableStateOf("") }
    var participantName2 by remember { mutableStateOf("") }
    var participantName3 by remember { mutableStateOf("") }
    // Also drives the preview effect below, so every edit to this field starts a new preview
    // request.
    var roomCodeInput by remember { mutableStateOf("") }
    // The literals "teilnehmer" and "moderator" must match exactly in every comparison in this
    // function.
    var joinAsRole by remember { mutableStateOf("teilnehmer") }

    // Keyed on the code text, so each keystroke cancels the previous effect and calls watchPreview
    // with the new value. This includes the empty string on the first composition.
    LaunchedEffect(roomCodeInput) {
        viewModel.watchPreview(roomCodeInput)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // The heading follows the selected chip, not any state held in the view model.
        Text(
            text = if (joinAsRole == "moderator") "Raum erstellen" else "Anmeldung",
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(24.dp))
        Row(verticalAlignment = Alignment.Top) {
            FilterChip(
                selected = joinAsRole == "teilnehmer",
                onClick = { joinAsRole = "teilnehmer" },
                label = { Text("Teilnehmer") },
            )
            Spacer(Modifier.width(8.dp))
            FilterChip(
                selected = joinAsRole == "moderator",
                onClick = { joinAsRole = "moderator" },
                label = { Text("Moderator") },
            )
        }
        Spacer(Modifier.height(16.dp))

        // Switching roles only hides these fields; their remembered values stay and reappear when
        // the participant role is chosen again.
        if (joinAsRole == "teilnehmer") {
            Text(
                "Bis zu 3 Teilnehmer-Namen (mindestens 1)",
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            // Forces black text over the theme's light onSurface color for the field contents.
            OutlinedTextField(
                value = participantName1,
                onValueChange = { participantName1 = it },
                label = { Text("Teilnehmer 1 (Pflicht)") },
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.Black,
                    unfocusedTextColor = Color.Black,
                ),
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = participantName2,
                onValueChange = { participantName2 = it },
                label = { Text("Teilnehmer 2") },
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.Black,
                    unfocusedTextColor = Color.Black,
                ),
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = participantName3,
                onValueChange = { participantName3 = it },
                label = { Text("Teilnehmer 3") },
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.Black,
                    unfocusedTextColor = Color.Black,
                ),
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = roomCodeInput,
                onValueChange = { roomCodeInput = it },
                label = { Text("Raum-Code (Moderator-User-ID)") },
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.Black,
                    unfocusedTextColor = Color.Black,
                ),
            )
            Spacer(Modifier.height(24.dp))
            // Needs a non-blank first name and room code; if either is blank, the tap does nothing
            // and shows no message.
            Button(
                onClick = {
                    if (participantName1.isNotBlank() && roomCodeInput.isNotBlank()) {
                        // Always sends three entries, and blank or untrimmed names pass through
                        // unchanged, e.g. "A", "", "" for a single participant.
                        viewModel.joinRoomAsParticipant(
                            listOf(participantName1, participantName2, participantName3),
                            roomCodeInput,
                        )
                        // Runs only after the join call, so AppRoot's role check comes after it.
                        onJoin()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Beitreten")
            }
            Spacer(Modifier.height(24.dp))
            Text("Alle Teilnehmer", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            // Read again on each recomposition, so the list shows whatever the latest preview from
            // watchPreview has produced.
            val preview = viewModel.previewParticipants
            if (preview.isEmpty()) {
                Text("Noch keine Teilnehmer.", style = MaterialTheme.typography.bodySmall)
            } else {
                preview.forEach { p ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // toInt() drops the fraction, so 12.9 seconds displays as "12s".
                        Text("${p.name} — ${p.totalSeconds.toInt()}s", color = Color.Black)
                    }
                }
            }
        } else {
            Text(
                "Als Moderator erstellst du einen neuen Raum und bekommst einen Code, den du an die Teilnehmer weitergibst.",
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(24.dp))
            // Needs no input: it creates the room, then moves straight to the app screen, where a
            // "moderator" role leads to ModeratorScreen.
            Button(
                onClick = {
                    viewModel.createRoomAsModerator()
                    onJoin()
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Raum erstellen")
            }
        }
        Spacer(Modifier.height(24.dp))
        // Shown for both roles and skips any room join.
        TextButton(onClick = onLiveKitTest) {
            Text("LiveKit-Test öffnen")
        }
    }
}
