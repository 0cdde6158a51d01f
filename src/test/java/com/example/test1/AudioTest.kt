/*
 * Drives MainActivity through the Compose rule to check how the room's podium and LiveKit audio
 * fit together. The app's microphone track is published only while one of its own participants
 * holds the podium. The output switch cycles between modes and is held at Stumm while speaking,
 * and leaving or switching rooms disconnects. Each test first grants permissions and points the
 * token endpoint at the local token server. A second LiveKit client from peerIn then observes what
 * the app publishes or hears. The last two tests use the separate LiveKit test screen instead of a
 * room.
 */
package com.example.test1

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.room.track.RemoteAudioTrack
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AudioTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun grant() = allowAudio()

    /**
     * Passes once any node contains the text as a substring; await idles the main looper between
     * checks and gives up after five seconds.
     */
    private fun waitFor(text: String) = rule.await { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun microphoneIsOnOnlyWhileAnOwnPlaceSpeaksWithTheOutputMutedMeanwhile() {
        val moderator = rule.createRoom()
        val peer = peerIn(moderator.roomCode)
        // A new room starts with the moderator on the podium, so the peer sees the app's one
        // participant publishing one audio track.
        rule.await { peer.remoteParticipants.values.singleOrNull()?.audioTrackPublications?.size == 1 }
        val heard = peer.remoteParticipants.values.single()
        rule.podiumCircle()
        // Stopping removes the publication entirely rather than muting it, so the peer's count
        // drops to 0.
        assertEquals(0, heard.audioTrackPublications.size)
        // The switch shows the current mode, and a tap moves it on one step: here from Stumm, the
        // mode after the stop, to Lautsprecher.
        rule.tap("Stumm")
        rule.podiumCircle()
        assertEquals(1, heard.audioTrackPublications.size)
        // Speaking forces Stumm, so the speaker does not hear the room through the open
        // microphone.
        assertEquals(AudioOutputMode.STUMM, moderator.audioOutputMode)
        rule.podiumCircle()
        assertEquals(0, heard.audioTrackPublications.size)
        // After the turn, the mode the switch was left at comes back.
        assertEquals(AudioOutputMode.LAUTSPRECHER, moderator.audioOutputMode)
    }

    @Test
    fun outputSwitchCyclesSetsVolumeAndSpeakerAndIsLockedWhileSpeaking() {
        val moderator = rule.createRoom()
        val peer = peerIn(moderator.roomCode)
        // The peer publishes a track so that the app has a remote track whose volume reveals the
        // output mode.
        runBlocking { peer.localParticipant.setMicrophoneEnabled(true) }
        rule.await { moderator.liveKitRoom?.remoteParticipants?.size == 1 }
        val room = moderator.liveKitRoom!!
        // The second element of the publication pair is the track itself; the cast gives access to
        // its volume.
        val track = room.remoteParticipants.values.single().audioTrackPublications.single().second as RemoteAudioTrack
        // Tapping the switch while speaking is expected to change nothing, since the mode is
        // locked at Stumm.
        rule.tap("Stumm")
        assertEquals(AudioOutputMode.STUMM, moderator.audioOutputMode)
        rule.podiumCircle()
        // After the stop the mode is still Stumm, the mode from before speaking, so the remote
        // track stays at volume 0.
        assertEquals(0.0, track.volume, 0.0)
        // The cycle runs Stumm → Lautsprecher → Kopfhörer → Stumm: Lautsprecher sets volume 1 and
        // selects the speakerphone.
        rule.tap("Stumm")
        assertEquals(1.0, track.volume, 0.0)
        assertTrue(room.audioSwitchHandler!!.selectedAudioDevice is AudioDevice.Speakerphone)
        rule.tap("Lautsprecher")
        assertEquals(1.0, track.volume, 0.0)
        // Kopfhörer keeps volume 1 but selects no device through the audio switch.
        assertNull(room.audioSwitchHandler!!.selectedAudioDevice)
        rule.tap("Kopfhörer")
        assertEquals(0.0, track.volume, 0.0)
        assertEquals(AudioOutputMode.STUMM, moderator.audioOutputMode)
    }

    @Test
    fun joiningAnotherRoomOrClosingLeavesTheRoomBeforeAndItsAudio() {
        val moderator = rule.createRoom()
        val first = moderator.roomCode
        val firstPeer = peerIn(first)
        rule.await { firstPeer.remoteParticipants.size == 1 }
        // The second room exists only in the database, written as another device would.
        writeRoom("neu", Room(mapOf("x" to Participant("Xaver"))))
        // A rotation brings the join screen back, with the same view model.
        rule.activityRule.scenario.recreate()
        // The same view model now joins "neu" as a participant, which must end its moderator
        // session in the first room.
        rule.joinAs("neu", "Anna")
        val secondPeer = peerIn("neu")
        rule.await { secondPeer.remoteParticipants.size == 1 }
        // The app has left the first LiveKit room, so the first peer is alone.
        assertEquals(0, firstPeer.remoteParticipants.size)
        writeRoom(first, Room(mapOf("m" to Participant("Fremd"))))
        // A write to the old room no longer reaches the view model: it lists only the new room's
        // people, so the old listener is gone.
        assertEquals(setOf("Xaver", "Anna"), moderator.room.participants.values.map { it.name }.toSet())
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        // Destroying the activity disconnects the app from the second LiveKit room as well.
        assertEquals(0, secondPeer.remoteParticipants.size)
    }

    @Test
    fun liveKitTestScreenCountsWhoIsInTheRoom() {
        rule.tap("LiveKit-Test öffnen")
        // A unique name per run, so no participant left over from another test is counted.
        val roomName = "raum-${System.nanoTime()}"
        rule.onNodeWithText("Raum-Name").performTextReplacement(roomName)
        // The peer joins before the app, so the app's count must reach 2.
        val peer = peerIn(roomName)
        // Matching on the click action picks the button rather than any other node showing the
        // same text.
        rule.onNode(hasText("Beitreten") and hasClickAction()).performClick()
        waitFor("Verbunden. Teilnehmer im Raum: 2")
        peer.disconnect()
        waitFor("Verbunden. Teilnehmer im Raum: 1")
        rule.onNodeWithText("Verlassen").performClick()
        waitFor("Beitreten")
    }

    @Test
    fun liveKitTestScreenShowsBlankFieldsAndRefusals() {
        rule.tap("LiveKit-Test öffnen")
        // With the name field cleared, the screen refuses the join without asking the token
        // server.
        rule.onNodeWithText("Dein Name im Raum").performTextClearance()
        rule.onNode(hasText("Beitreten") and hasClickAction()).performClick()
        waitFor("Bitte Raum-Name und Namen eintragen.")
        rule.onNodeWithText("Dein Name im Raum").performTextInput("Anna")
        System.setProperty("livekit.token.endpoint", TokenServerStandIn.endpoint.replace("liveKitToken", "missing"))
        rule.onNode(hasText("Beitreten") and hasClickAction()).performClick()
        waitFor("Token-Server Fehler (404)")
    }
}
