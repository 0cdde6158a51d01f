/*
 * Renders the participant view of a speaking-order room: for each own participant ID it shows a
 * request or withdraw button, or, while that ID holds the floor, a round stop control with live
 * timers. Below that come the room rules, the current speaker, the request queue and every
 * participant. A 200 ms ticker held in `now` forces recomposition, so running times are recomputed
 * from viewModel.speakStartTime on each tick. Effects vibrate the device when an own ID starts
 * speaking and again 10 s before the maximum speaking time. vibrate picks the vibrator API by SDK
 * level, and formatTime turns seconds into mm:ss text.
 */
package com.example.test1

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Reads room and myIds from the view model on each recomposition, so the screen only reflects
 * state the view model exposes as observable values.
 */
@Composable
fun ParticipantScreen(viewModel: RoomViewModel) {
    val room = viewModel.room
    val myIds = viewModel.myIds

    // Clock state for the live timers; LaunchedEffect(Unit) starts the loop once and cancels it
    // when the screen leaves composition.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(200)
            now = System.currentTimeMillis()
        }
    }

    // Shows a loading text until every own ID resolves in room.participants; the early return
    // keeps the audio effect and all rows from running with incomplete data.
    if (myIds.isEmpty() || myIds.any { room.participants[it] == null }) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Lade...", color = Color.Black)
        }
        return
    }

    // Captured during composition because the vibration effects below run in coroutines where
    // LocalContext cannot be read.
    val context = LocalContext.current

    // Runs only once the loading check above has passed.
    AudioSessionEffect(viewModel)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
    ) {

        // Kopfzeile mit Titel und Audioausgabe
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Titel
            Text(
                text = "Wortmeldung",
                style = MaterialTheme.typography.headlineSmall,
                color = Color.Black
            )
            AudioOutputToggle(viewModel, Color.Black)
        }

        Spacer(modifier = Modifier.height(24.dp))

        // jede eigene ID durchgehen
        myIds.forEach { myId ->
            val me = room.participants[myId] ?: return@forEach
            val isSpeaking = room.currentSpeakerId == myId
            val inQueue = room.queue.contains(myId)
            val blocked = me.blocked

            // Vibration beim Start der Redezeit
            LaunchedEffect(myId, isSpeaking) {
                // The effect restarts whenever isSpeaking changes, so it vibrates on the change to
                // speaking (or at first display while already speaking); the change back to not
                // speaking restarts it but does nothing.
                if (isSpeaking) vibrate(context, 2000)
            }

            // Warnung 10 s vor Ende der maximalen Redezeit
            LaunchedEffect(myId, isSpeaking, room.maxSpeakSeconds) {
                // Keyed on speaking state and the limit, so ending the turn or changing the limit
                // cancels a pending delay and recomputes it.
                if (isSpeaking) {
                    val localMax = room.maxSpeakSeconds
                    // Limits of 10 s or less get no warning, since there is no point 10 s before
                    // the end.
                    if (localMax > 10) {
                        // Warten bis 10 s vor Ende der Redezeit
                        val elapsedMs = System.currentTimeMillis() - (viewModel.speakStartTime(myId) ?: System.currentTimeMillis())
                        // Example: limit 60 s, 15.5 s already spoken, waitMs = (50 - 15.5) * 1000
                        // = 34500. If no start time is known, elapsed counts as 0 and the full 50
                        // s is waited; past the warning point, waitMs is not positive and nothing
                        // happens.
                        val waitMs = (((localMax - 10) - elapsedMs / 1000.0) * 1000).toLong()
                        if (waitMs > 0) {
                            delay(waitMs)
                            vibrate(context, 2000)  // 2s Vibration
                        }
                    }
                }
            }

            // Uses the ticking `now` rather than the current time so the value refreshes every 200
            // ms; without a start time the turn counts as 0.
            val elapsed = if (isSpeaking) {
                val start = viewModel.speakStartTime(myId)
                if (start != null) (now - start) / 1000.0 else 0.0
            } else 0.0
            // Live total: stored total plus the running turn, e.g. 90.0 + 12.4 = 102.4, shown as
            // 01:42.
            val currentTotal = me.totalSeconds + elapsed

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the name all remaining width and pushes the controls to the
                // right edge.
                Text(me.name, style = MaterialTheme.typography.titleMedium, color = Color.Black, modifier = Modifier.weight(1f))

                if (isSpeaking) {
                    // Stopp-Knopf in derselben Zeile wie die Zeiten
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // runder gruener Stopp-Knopf
                        Box(
                            modifier = Modifier
                                .size(52.dp)
                                .offset(x = (-24).dp)    // nach links versetzt
                                .clip(CircleShape)
                                .background(SignalGreen)
                                .clickable { viewModel.stopSpeaking(myId) }
                        )
                        Spacer(Modifier.width(14.dp))
                        Text(formatTime(elapsed), style = MaterialTheme.typography.bodyLarge, color = Color.Black)
                        Spacer(Modifier.width(14.dp))
                        Text(formatTime(currentTotal), style = MaterialTheme.typography.bodyMedium, color = Color.Black)
                    }
                } else {
                    // Wortmeldung + Zeit
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Toggles between requesting and withdrawing depending on queue
                        // membership; blocked participants cannot press it at all.
                        Button(
                            onClick = { if (inQueue) viewModel.withdrawRequest(myId) else viewModel.requestToSpeak(myId) },
                            enabled = !blocked,
                            colors = if (inQueue)
                                ButtonDefaults.buttonColors(containerColor = SignalCream, contentColor = BgDark)
                            else
                                ButtonDefaults.buttonColors(),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                        ) {
                            // Order matters: a blocked participant shows "Gesperrt" even while
                            // still in the queue.
                            Text(when { blocked -> "Gesperrt"; inQueue -> "Zurückziehen"; else -> "Wortmeldung" }, style = MaterialTheme.typography.bodySmall)
                        }
                        Spacer(Modifier.width(14.dp))
                        // Not speaking, so only the stored total is shown, with no live part.
                        Text(formatTime(me.totalSeconds), style = MaterialTheme.typography.bodyMedium, color = Color.Black)
                    }
                }
            }
        }

        // Regeln
        if (room.minSpeakSeconds > 0) {
            Spacer(modifier = Modifier.height(8.dp))
            // toInt truncates, so a limit of 90.7 is shown as 90s.
            Text("Mindestsprechzeit: ${room.minSpeakSeconds.toInt()}s", style = MaterialTheme.typography.bodySmall, color = Color.Black)
        }
        if (room.maxSpeakSeconds > 0) {
            Spacer(modifier = Modifier.height(4.dp))
            Text("Max. Redezeit: ${room.maxSpeakSeconds.toInt()}s", style = MaterialTheme.typography.bodySmall, color = Color.Black)
        }

        Spacer(modifier = Modifier.height(28.dp))

        // Redner-Header
        val speakerId = room.currentSpeakerId
        // The header is hidden both when nobody speaks and when the speaker ID has no participant
        // entry.
        val speaker = speakerId?.let { room.participants[it] }
        if (speaker != null) {
            // Running time for the speaker, computed the same way as for the own rows.
            val speakerElapsed = if (speakerId != null) {
                val st = viewModel.speakStartTime(speakerId)
                if (st != null) (now - st) / 1000.0 else 0.0
            } else 0.0
            CurrentSpeakerHeader(speaker.name, speakerElapsed, speaker.totalSeconds + speakerElapsed, Color.Black, Color.Black)
        }

        Text("Wortmeldungen", style = MaterialTheme.typography.titleSmall, color = Color.Black)
        Spacer(modifier = Modifier.height(8.dp))

        // Either the raw request order, or Podium first (false sorts before true) and then
        // ascending total time; ties keep queue order because the sort is stable. Example: [A 120
        // s, Podium 300 s, B 30 s] becomes [Podium, B, A].
        val sortedQueue = if (room.sortByRequestOrder) room.queue
        else room.queue.sortedWith(compareBy({ room.participants[it]?.name != "Podium" }, { room.participants[it]?.totalSeconds ?: 0.0 }))

        if (sortedQueue.isEmpty()) {
            Text("Keine Wortmeldungen.", style = MaterialTheme.typography.bodySmall, color = Color.Black)
        } else {
            // Queue IDs without a participant entry are skipped, not shown as blank rows.
            sortedQueue.forEach { qid ->
                val p = room.participants[qid] ?: return@forEach
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text(p.name, style = MaterialTheme.typography.bodyMedium, color = Color.Black)
                    Text(formatTime(p.totalSeconds), style = MaterialTheme.typography.bodyMedium, color = Color.Black)
                }
            }
        }

        Spacer(modifier = Modifier.height(28.dp))
        Text("Alle Teilnehmer", style = MaterialTheme.typography.titleSmall, color = Color.Black)
        Spacer(modifier = Modifier.height(8.dp))
        // Ranked by stored totals only, so the current speaker's running turn does not move them
        // until it is added to totalSeconds.
        room.participants.entries.sortedByDescending { it.value.totalSeconds }.forEach { (_, p) ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(p.name, style = MaterialTheme.typography.bodyMedium, color = Color.Black)
                Text(formatTime(p.totalSeconds), style = MaterialTheme.typography.bodyMedium, color = Color.Black)
            }
        }
    }
}

/*
Vibrations-Helfer
Nutzt Vibrator Manager fuer Android 12+ oder klassischer Vibrator
Dauer in Millisekunden
*/
fun vibrate(context: Context, durationMs: Long) {
    // Android 12 and later expose the default vibrator through VibratorManager; older versions get
    // the Vibrator service directly.
    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }
    // Android 8 and later take a one-shot VibrationEffect at the default amplitude; older devices
    // use the plain millisecond overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
        @Suppress("DEPRECATION")
        vibrator.vibrate(durationMs)
    }
}

/**
 * Truncates to whole seconds and clamps negatives to 0; minutes do not wrap into hours, so 3725.9
 * gives "62:05".
 */
fun formatTime(seconds: Double): String {
    val total = seconds.toInt().coerceAtLeast(0)
    val min = total / 60
    val sec = total % 60
    return String.format("%02d:%02d", min, sec)
}
