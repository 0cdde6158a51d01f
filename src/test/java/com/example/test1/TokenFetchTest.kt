/*
 * Calls fetchLiveKitConnectionDetails against the local token server that allowAudio points it at.
 * A valid request yields a local ws URL and a non-blank token. A refusal yields an IOException
 * whose message carries the status and the server's body.
 */
package com.example.test1

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TokenFetchTest {
    @Before
    fun useStandIn() = allowAudio()

    @Test
    fun postsRoomAndNameAndReadsUrlAndToken() {
        val details = runBlocking { fetchLiveKitConnectionDetails("raum", "Anna") }
        assertTrue(details.serverUrl.startsWith("ws://127.0.0.1:"))
        assertTrue(details.participantToken.isNotBlank())
    }

    @Test
    fun refusalThrowsWithTheServersBody() {
        // A blank participant name counts as missing, so the server answers 400.
        val error = assertThrows(IOException::class.java) { runBlocking { fetchLiveKitConnectionDetails("raum", " ") } }
        assertEquals("Token-Server Fehler (400): room_name and participant_name are required", error.message)
    }
}
