/*
 * Renders the moderator's control screen from the current `viewModel.room` snapshot and sends
 * every user action back through `RoomViewModel` methods. A coroutine loop updates `tick` every
 * 500 ms and calls `autoAdvanceIfTimeUp`; because composition reads `tick.value`, the live
 * speaking-time figures are recomputed on each tick. Top to bottom, the screen shows the
 * queue-order toggle, the room code, the minimum and maximum speaking-time inputs, the moderator's
 * own podium switch, a header for the current speaker, the request queue with prioritize buttons,
 * and the list of all participants with block buttons.
 */
package com.example.test1

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun ModeratorScreen(viewModel: RoomViewModel) {
    val room = viewModel.room
    // Holds wall-clock milliseconds. Every live elapsed-time value below is measured as
    // `tick.value` minus a start time, so it only advances when this value changes.
    val tick = remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on `Unit`, the loop starts once when the screen enters composition and is cancelled
    // when it leaves. The auto-advance check therefore runs every 500 ms, with the moderator's id,
    // only while this screen is shown.
    LaunchedEffect(Unit) {
        while (true) {
            delay(500)
            tick.value = System.currentTimeMillis()
            viewModel.autoAdvanceIfTimeUp(viewModel.myId)
        }
    }
    // Read once per composition. The circle toggle below passes the negation of this value, so
    // each tap flips the mode.
    val sortByRequestOrder = room.sortByRequestOrder

    AudioSessionEffect(viewModel)

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Moderation", style = MaterialTheme.typography.headlineSmall)
            Column(horizontalAlignment = Alignment.End) {
                AudioOutputToggle(viewModel = viewModel, labelColor = Color.Black  )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Reihenfolge", color = Color.Black, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(10.dp))
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Both labels stay in the layout and only their alpha changes, so the
                        // circle keeps its position. Only the label for the active mode is
                        // visible: blue for request order and green for speaking time, matching
                        // the circle's color.
                        Text("nach Meldung", color = SignalBlue, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, modifier = Modifier.alpha(if (sortByRequestOrder) 1f else 0f))
                        Box(
                            Modifier.size(56.dp).clip(CircleShape)
                                .background(if (sortByRequestOrder) SignalBlue else SignalGreen)
                                .clickable { viewModel.setSortByRequestOrder(!sortByRequestOrder) }
                        )
                        Text("nach Redezeit", color = SignalGreen, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, modifier = Modifier.alpha(if (sortByRequestOrder) 0f else 1f))
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        Text("Raum-Code: ${viewModel.roomCode}", color = Color.Black, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))

        Spacer(Modifier.height(16.dp))
        // `remember` has no key, so the field keeps the value it was first given, for example 30.7
        // shown as "30". Later changes to `room.minSpeakSeconds` do not refill it.
        var minText by remember { mutableStateOf(room.minSpeakSeconds.toInt().toString()) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            OutlinedTextField(
                value = minText,
                onValueChange = { minText = it.filter { c -> c.isDigit() } },
                label = { Text("Min. Sekunden") },
                modifier = Modifier.weight(1f),
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.Black, unfocusedTextColor = Color.Black)
            )
            Spacer(Modifier.width(8.dp))
            // An empty field parses to null and is sent as 0.0.
            Button(onClick = { viewModel.setMinSpeakSeconds(minText.toDoubleOrNull() ?: 0.0) }) {
                Text("Setzen")
            }
        }
        // The summary line is hidden when the stored value is 0 or less.
        if (room.minSpeakSeconds > 0) {
            Spacer(Modifier.height(4.dp))
            Text("Mindestsprechzeit: ${room.minSpeakSeconds.toInt()}s", color = Color.Black, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(8.dp))
        // Same pattern as the minimum field: the initial text is remembered once and truncated to
        // whole seconds.
        var maxText by remember { mutableStateOf(room.maxSpeakSeconds.toInt().toString()) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            OutlinedTextField(
                value = maxText,
                onValueChange = { maxText = it.filter { c -> c.isDigit() } },
                label = { Text("Max. Sekunden") },
                modifier = Modifier.weight(1f),
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.Black, unfocusedTextColor = Color.Black)
            )
            Spacer(Modifier.width(8.dp))
            Button(onClick = { viewModel.setMaxSpeakSeconds(maxText.toDoubleOrNull() ?: 0.0) }) { Text("Setzen") }
        }
        if (room.maxSpeakSeconds > 0) {
            Spacer(Modifier.height(4.dp))
            Text("Max. Redezeit: ${room.maxSpeakSeconds.toInt()}s", color = Color.Black, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(8.dp))

        // Podium-Toggle Row
        val currentSpeakerId = room.currentSpeakerId
        val currentSpeaker = currentSpeakerId?.let { room.participants[it] }
        val iAmInQueue = room.queue.contains(viewModel.myId)
        val iAmOnPodium = currentSpeakerId == viewModel.myId
        // Live seconds are added only when the moderator is the current speaker. For example, with
        // `tick` at 125000 and a start time of 120000, this gives 5.0. A missing start time gives
        // 0.
        val livePodiumSecs = if (iAmOnPodium) {
            // `currentSpeakerId` equals `myId` in this branch.
            val st = viewModel.speakStartTime(currentSpeakerId!!)
            if (st != null) (tick.value - st) / 1000.0 else 0.0
        } else 0.0
        val podiumTotalDisplay = ((room.participants[viewModel.myId]?.totalSeconds ?: 0.0) + livePodiumSecs).toInt()
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Podium")
            Spacer(Modifier.width(10.dp))
            Box(
                Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(
                        when {
                            // Being on the podium is checked before being in the queue, so green
                            // wins if both are true.
                            iAmOnPodium  -> SignalGreen
                            iAmInQueue   -> SignalCream
                            else         -> AccentBlue
                        }
                    )
                    .clickable {
                        // A tap either ends the moderator's own turn or grants the moderator the
                        // podium directly, depending on the state computed above.
                        if (iAmOnPodium) viewModel.stopSpeaking(viewModel.myId)
                        else viewModel.grantPodium(viewModel.myId)
                    }
            )
            Spacer(Modifier.width(10.dp))
            Text("%02d:%02d".format(podiumTotalDisplay / 60, podiumTotalDisplay % 60))
        }

        Spacer(Modifier.height(20.dp))

        // Sprechender-Header mit Live-Fortschritt
        if (currentSpeaker != null) {
            // Here the live seconds belong to whoever is speaking. The header receives both the
            // current turn's duration and the running total, which is the stored total plus the
            // live seconds.
            val liveSpeakerSecs = viewModel.speakStartTime(currentSpeakerId)?.let { (tick.value - it) / 1000.0 } ?: 0.0
            CurrentSpeakerHeader(
                currentSpeaker.name,
                liveSpeakerSecs,
                currentSpeaker.totalSeconds + liveSpeakerSecs,
                Color.Black,
                Color.Black,
                { viewModel.interruptAndBlockSpeaker(viewModel.myId) }
            )
        }

        Text("Wortmeldungen", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        // In speaking-time mode, `compareBy` orders `false` before `true`, so a participant named
        // "Podium" comes first. The rest follow by ascending total seconds. For example, A 120 s,
        // B 30 s and "Podium" 300 s sort as Podium, B, A. `sortedWith` is stable, so ties keep
        // their request order. Ids with no participant sort as non-Podium entries with 0 seconds.
        val sortedQueue = if (sortByRequestOrder) room.queue else {
            room.queue.sortedWith(compareBy(
                { room.participants[it]?.name != "Podium" },
                { room.participants[it]?.totalSeconds ?: 0.0 }
            ))
        }
        if (sortedQueue.isEmpty()) {
            Text("Keine Wortmeldungen.")
        } else {
            for (id in sortedQueue) {
                // Queue ids that have no participant entry are skipped and draw no row.
                val p = room.participants[id] ?: continue
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(p.name, modifier = Modifier.weight(1f), color = Color.Black)
                    Text(formatTime(p.totalSeconds), modifier = Modifier.width(56.dp), color = Color.Black, textAlign = TextAlign.End)
                    Spacer(Modifier.width(8.dp))
                    // Only the queue entry whose id matches `room.priorityId` gets the cream
                    // highlight.
                    val isPrioritized = room.priorityId == id
                    Button(
                        onClick = { viewModel.prioritize(id) },
                        colors = if (isPrioritized) ButtonDefaults.buttonColors(
                            containerColor = SignalCream,
                            contentColor = BgDark
                        ) else ButtonDefaults.buttonColors()
                    ) {
                        Text("Vorziehen")
                    }
                }
            }
        }

        Spacer(Modifier.height(20.dp))
        Text("Alle Teilnehmer", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        // Lists every participant, blocked or not, by descending total speaking time.
        for ((id, p) in room.participants.entries.sortedByDescending { it.value.totalSeconds }) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(p.name, modifier = Modifier.weight(1f), color = Color.Black)
                Text(formatTime(p.totalSeconds), modifier = Modifier.width(56.dp), color = Color.Black, textAlign = TextAlign.End)
                Spacer(Modifier.width(8.dp))
                Button(
                    onClick = { viewModel.toggleBlock(id) },
                    colors = if (p.blocked) ButtonDefaults.buttonColors(containerColor = SignalCream, contentColor = BgDark)
                    else ButtonDefaults.buttonColors()
                ) {
                    // The label and cream color both come from `p.blocked`, so the button shows
                    // what a tap on `toggleBlock` will do next.
                    Text(if (p.blocked) "Entsperren" else "Sperren")
                }
            }
        }
    }
}
