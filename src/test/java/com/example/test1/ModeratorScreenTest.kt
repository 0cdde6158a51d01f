/*
 * Drives the moderator's screen and checks the room it writes. A new room gets a four-digit code,
 * with the moderator named Podium and holding the podium. Further tests cover priority, blocking,
 * interrupting with credited time, the podium circle, minimum and maximum times, the automatic end
 * of a turn, and the queue order switch. Other participants come from participantDevice, and
 * queued also has them ask to speak. Spoken time moves with passSeconds on the shadow clock, and
 * mainClock lets the screen's own timer run.
 */
package com.example.test1

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ModeratorScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * waitForIdle lets the moderator's screen show the new queue entry before the test taps its
     * row.
     */
    private fun queued(moderator: RoomViewModel, name: String) =
        participantDevice(moderator.roomCode, name).apply { requestToSpeak(myId); rule.waitForIdle() }

    @Test
    fun createsARoomWithTheModeratorOnThePodium() {
        val moderator = rule.createRoom()
        assertTrue(moderator.roomCode.matches(Regex("\\d{4}")))
        rule.onNodeWithText("Raum-Code: ${moderator.roomCode}").assertExists()
        assertEquals("Podium", moderator.room.participants[moderator.myId]?.name)
        assertEquals(moderator.myId, moderator.room.currentSpeakerId)
    }

    @Test
    fun vorziehenSetsAndClearsThePriority() {
        val moderator = rule.createRoom()
        queued(moderator, "Anna")
        val bert = queued(moderator, "Bert")
        // Index 1 is expected to be Bert's button; a second tap on the same button clears the
        // priority again.
        rule.tap("Vorziehen", 1)
        assertEquals(bert.myId, moderator.room.priorityId)
        rule.tap("Vorziehen", 1)
        assertNull(moderator.room.priorityId)
    }

    @Test
    fun blockingTakesAParticipantOutOfTheQueueAndUnblockingLetsThemBack() {
        val moderator = rule.createRoom()
        val anna = queued(moderator, "Anna")
        // The speaker header's button comes first, then Podium's row, then Anna's.
        rule.tap("Sperren", 2)
        assertTrue(moderator.room.participants.getValue(anna.myId).blocked)
        // Blocking also removes Anna's request from the queue.
        assertFalse(anna.myId in moderator.room.queue)
        rule.tap("Entsperren")
        assertFalse(moderator.room.participants.getValue(anna.myId).blocked)
    }

    @Test
    fun interruptingCreditsBlocksAndGivesTheModeratorThePodium() {
        val moderator = rule.createRoom()
        val anna = queued(moderator, "Anna")
        // Ending the moderator's turn hands the podium to the first in the queue, Anna.
        rule.podiumCircle()
        assertEquals(anna.myId, moderator.room.currentSpeakerId)
        passSeconds(5)
        // With Anna speaking, the first Sperren is in the speaker header. It blocks her, credits
        // her five seconds and returns the podium to the moderator.
        rule.tap("Sperren")
        val annaNow = moderator.room.participants.getValue(anna.myId)
        assertTrue(annaNow.blocked)
        assertEquals(5.0, annaNow.totalSeconds, 0.5)
        assertEquals(moderator.myId, moderator.room.currentSpeakerId)
    }

    @Test
    fun podiumCircleStopsAndTakesThePodium() {
        val moderator = rule.createRoom()
        rule.podiumCircle()
        // With an empty queue, stopping leaves nobody on the podium; the next tap gives it back to
        // the moderator.
        assertNull(moderator.room.currentSpeakerId)
        rule.podiumCircle()
        assertEquals(moderator.myId, moderator.room.currentSpeakerId)
    }

    @Test
    fun setzenSetsMinimumAndMaximum() {
        val moderator = rule.createRoom()
        rule.onNodeWithText("Min. Sekunden").performTextReplacement("30")
        // Each field has its own Setzen button: index 0 for the minimum, 1 for the maximum.
        rule.tap("Setzen", 0)
        rule.onNodeWithText("Max. Sekunden").performTextReplacement("60")
        rule.tap("Setzen", 1)
        rule.onNodeWithText("Mindestsprechzeit: 30s").assertExists()
        rule.onNodeWithText("Max. Redezeit: 60s").assertExists()
        assertEquals(30.0, moderator.room.minSpeakSeconds, 0.0)
        assertEquals(60.0, moderator.room.maxSpeakSeconds, 0.0)
    }

    @Test
    fun timeUpCapsTheTurnAndTheModeratorTakesOver() {
        val moderator = rule.createRoom()
        val anna = queued(moderator, "Anna")
        moderator.setMaxSpeakSeconds(60.0)
        rule.podiumCircle()
        // Anna speaks for 75 s on the shadow clock. The screen only notices once its timer runs,
        // which the 600 ms of Compose clock allows. She is then credited 60, the maximum, not 75.
        passSeconds(75)
        rule.mainClock.advanceTimeBy(600)
        rule.waitForIdle()
        assertEquals(60.0, moderator.room.participants.getValue(anna.myId).totalSeconds, 0.0)
        assertEquals(moderator.myId, moderator.room.currentSpeakerId)
    }

    @Test
    fun orderSwitchChangesTheShownQueueAndThePick() {
        val moderator = rule.createRoom()
        // Keeps the moderator's own entry so that the rewrite leaves Podium in the room and on the
        // podium.
        val podium = moderator.myId to moderator.room.participants.getValue(moderator.myId)
        writeRoom(moderator.roomCode, Room(
            participants = mapOf(podium, "a" to Participant("Anna", 30.0), "b" to Participant("Bert", 15.0)),
            queue = listOf("a", "b"),
            currentSpeakerId = moderator.myId
        ))
        // Compares the vertical positions of the first node showing each name.
        fun annaAboveBert() = listOf("Anna", "Bert")
            .map { rule.onAllNodesWithText(it)[0].fetchSemanticsNode().positionInRoot.y }
            .let { (anna, bert) -> anna < bert }
        // By spoken time, Bert (15 s) is listed before Anna (30 s).
        assertFalse(annaAboveBert())
        rule.circles()[0].performClick()
        rule.waitForIdle()
        // Circle 0, the order switch, turns on request order, in which Anna, first in the queue,
        // comes first.
        assertTrue(moderator.room.sortByRequestOrder)
        assertTrue(annaAboveBert())
        rule.podiumCircle()
        // The pick follows the chosen order too: ending the moderator's turn gives the podium to
        // "a", Anna, not to Bert, who has spoken less.
        assertEquals("a", moderator.room.currentSpeakerId)
    }
}
