/*
 * Tests the room rules in RoomViewModel without any screen. They cover who speaks next, how much
 * time a stopped turn is credited, when a turn ends by time, how a new room finds a free code, how
 * taken names are numbered, and where a newcomer's time starts. The moderator property is created
 * again for each test, which clears the database and makes a fresh room whose code is in code.
 */
package com.example.test1

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RoomRulesTest {
    private val moderator = moderatorDevice()
    private val code = moderator.roomCode

    @Test
    fun nextSpeakerPick() {
        val people = mapOf(
            "a" to Participant("A", 30.0),
            "b" to Participant("B", 10.0),
            "c" to Participant("C", 0.0, blocked = true)
        )
        fun pick(room: Room): String? {
            writeRoom(code, room)
            // Withdrawing an id that is in no queue is expected to make the moderator run its
            // pick; pick returns the chosen speaker.
            moderator.withdrawRequest("nobody")
            idle()
            return moderator.room.currentSpeakerId
        }
        // Priority wins: a, although b is first in the queue and has spoken less.
        assertEquals("a", pick(Room(people, listOf("b", "a"), priorityId = "a")))
        // In request order, blocked c is skipped and a, the first unblocked, is picked.
        assertEquals("a", pick(Room(people, listOf("c", "a", "b"), sortByRequestOrder = true)))
        // By spoken time, b (10 s) beats a (30 s); c has 0 s but is blocked.
        assertEquals("b", pick(Room(people, listOf("c", "a", "b"))))
        assertNull(pick(Room(people, listOf("c"))))
        // With only blocked c queued, nobody is picked and c stays in the queue.
        assertEquals(listOf("c"), moderator.room.queue)
    }

    @Test
    fun stopSpeakingCreditsTheTimeSpokenAboveTheMinimum() {
        moderator.setMinSpeakSeconds(10.0)
        passSeconds(40)
        moderator.stopSpeaking(moderator.myId)
        idle()
        // The turn lasted 40 s, above the 10 s minimum, so the full 40 s is credited.
        assertEquals(40.0, moderator.room.participants.getValue(moderator.myId).totalSeconds, 0.0)
    }

    @Test
    fun timeUpSparesTheModeratorUnexpiredAndUnlimitedTurns() {
        fun speakerAfter(maxSeconds: Double, seconds: Long): String? {
            moderator.setMaxSpeakSeconds(maxSeconds)
            idle()
            passSeconds(seconds)
            moderator.autoAdvanceIfTimeUp(moderator.myId)
            idle()
            return moderator.room.currentSpeakerId
        }
        // The moderator's own turn is not ended by time: still speaker after 90 s against a 60 s
        // maximum.
        assertEquals(moderator.myId, speakerAfter(60.0, 90))

        val anna = participantDevice(code, "Anna")
        anna.requestToSpeak(anna.myId)
        moderator.stopSpeaking(moderator.myId)
        idle()
        assertEquals(anna.myId, speakerAfter(60.0, 30))
        // Anna's 30 s stays under 60, so she keeps speaking; a maximum of 0 means no limit, so she
        // still speaks 100 s later.
        assertEquals(anna.myId, speakerAfter(0.0, 100))
    }

    @Test
    fun aNewRoomTakesNoCodeThatAnotherRoomHolds() {
        val free = (1000..9999).first { it.toString() != code }
        // Every code from 1000 to 9999 except free is taken, code by the moderator's own room. The
        // new room, created without clearing, can therefore only get free.
        for (other in (1000..9999) - free) writeRoom("$other", Room(mapOf("x" to Participant("Fremd"))))
        val second = RoomViewModel().apply { createRoomAsModerator(); idle() }
        assertEquals("$free", second.roomCode)
        assertEquals(listOf("Podium"), second.room.participants.values.map { it.name })
    }

    @Test
    fun takenNamesGetTheNextFreeNumber() {
        assertEquals("Anna", moderator.uniqueParticipantName("Anna", listOf("Bert")))
        assertEquals("Anna2", moderator.uniqueParticipantName("Anna", listOf("Anna")))
        // Anna and Anna2 are both taken, so the next number, 3, is used.
        assertEquals("Anna3", moderator.uniqueParticipantName("Anna", listOf("Anna", "Anna2")))
    }

    @Test
    fun newcomerStartsAtTheAverageTime() {
        // This write replaces the moderator's room, so only A (30 s) and B (90 s) count: C starts
        // at their average, (30 + 90) / 2 = 60.
        writeRoom(code, Room(mapOf("a" to Participant("A", 30.0), "b" to Participant("B", 90.0))))
        val newcomer = participantDevice(code, "C")
        assertEquals(60.0, newcomer.room.participants.getValue(newcomer.myId).totalSeconds, 0.0)
    }
}
