/*
 * Draws the current-speaker banner: a label, then a row with the name, this turn's time and the
 * running total, both passed through formatTime. It has no container of its own, so the caller's
 * layout decides how these pieces stack.
 */
package com.example.test1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** "es spricht:"-Banner: Name, aktuelle Redezeit, Gesamtsumme und optionaler Block-Button. */
@Composable
fun CurrentSpeakerHeader(
    name: String,
    elapsedCurrent: Double,
    runningTotal: Double,
    textColor: Color,
    dimColor: Color,
    onBlock: (() -> Unit)? = null
) {
    Text("es spricht:", color = textColor, style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(4.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the name all width left after the fixed columns, so a long name wraps
        // instead of pushing the times away.
        Text(name, modifier = Modifier.weight(1f), color = textColor, style = MaterialTheme.typography.titleMedium)
        // Both times sit in fixed 56 dp, end-aligned columns so they keep their place as values
        // change; dimColor sets the total apart.
        Text(formatTime(elapsedCurrent), modifier = Modifier.width(56.dp), color = textColor, textAlign = TextAlign.End)
        Spacer(Modifier.width(8.dp))
        Text(formatTime(runningTotal), modifier = Modifier.width(56.dp), color = dimColor, textAlign = TextAlign.End)
        // The button and its spacer appear only when a callback is given; with the default null
        // the row ends at the total.
        if (onBlock != null) { Spacer(Modifier.width(8.dp)); Button(onClick = onBlock) { Text("Sperren") } }
    }
    Spacer(Modifier.height(16.dp))
}
