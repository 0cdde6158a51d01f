/*
 * Connects the room's audio once microphone permission is granted, and shows a tappable control
 * for the audio output mode. AudioSessionEffect checks the permission, then either calls
 * connectAudio directly or requests permissions and calls it from the result callback.
 * AudioOutputToggle reads the output mode and mic state from the view model, shows an icon and
 * label for the mode, and calls cycleAudioOutput on tap.
 */
package com.example.test1

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

@Composable
fun AudioSessionEffect(viewModel: RoomViewModel) {
    val context = LocalContext.current
    // BLUETOOTH_CONNECT is a runtime permission only from API 31 (S), so older devices request
    // just the microphone, and remember keeps the array across recompositions.
    val permissions = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        else
            arrayOf(Manifest.permission.RECORD_AUDIO)
    }
    // Only the RECORD_AUDIO grant matters here, so a refused Bluetooth permission does not stop
    // the connection. A refused microphone leaves audio unconnected until the effect runs again.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants[Manifest.permission.RECORD_AUDIO] == true) viewModel.connectAudio(context)
    }
    // Runs on entry into composition and again when the room code is set, which for a first
    // sign-in comes later. Only RECORD_AUDIO is checked, so when it is already granted,
    // BLUETOOTH_CONNECT is never requested.
    LaunchedEffect(viewModel.roomCode) {
        val hasPerm = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (hasPerm) viewModel.connectAudio(context)
        else launcher.launch(permissions)
    }
}

@Composable
fun AudioOutputToggle(viewModel: RoomViewModel, labelColor: Color) {
    val mode = viewModel.audioOutputMode
    // While the mic is active for this user, the control is drawn at 40% opacity and stops
    // responding to taps.
    val isLocked = viewModel.micActiveForMe
    // STUMM and LAUTSPRECHER share the speaker emoji, so muted can only be told apart by the red
    // bar drawn over it below.
    val emoji = when (mode) {
        AudioOutputMode.STUMM        -> "🔊"
        AudioOutputMode.LAUTSPRECHER -> "🔊"
        AudioOutputMode.KOPFHOERER   -> "🎧"
    }
    val label = when (mode) {
        AudioOutputMode.STUMM        -> "Stumm"
        AudioOutputMode.LAUTSPRECHER -> "Lautsprecher"
        AudioOutputMode.KOPFHOERER   -> "Kopfhörer"
    }
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .alpha(if (isLocked) 0.4f else 1f)
            .clickable(enabled = !isLocked) { viewModel.cycleAudioOutput() }
    ) {
        if (mode == AudioOutputMode.STUMM) {
            // Speaker icon struck through by a red diagonal bar
            Box(contentAlignment = Alignment.Center) {
                Text(emoji, fontSize = 22.sp)
                // A 26×3 dp bar rotated 45° around its centre. The enclosing Box centres it over
                // the 22 sp emoji.
                Box(
                    Modifier
                        .size(width = 26.dp, height = 3.dp)
                        .rotate(45f)
                        .background(Color.Red)
                )
            }
        } else {
            Text(emoji, fontSize = 22.sp)
        }
        Text(label, color = labelColor, style = MaterialTheme.typography.labelSmall)
    }
}
