/*
 * Checks the first screen: its labels, typing a room code to list that room's participants with
 * their speaking times, and joining. Joining does nothing without a first name and renames a name
 * already taken. A second RoomViewModel from moderatorDevice and participantDevice plays the other
 * devices, while rule drives the app's own screen.
 */
package com.example.test1

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class JoinScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheJoinScreen() {
        for (text in listOf("Anmeldung", "Teilnehmer", "Moderator", "LiveKit-Test öffnen")) {
            rule.onNodeWithText(text).assertExists()
        }
    }

    @Test
    fun typingARoomCodeListsItsParticipants() {
        val moderator = moderatorDevice()
        participantDevice(moderator.roomCode, "Anna")
        // Anna is already in the room, but nothing is listed until a code is typed.
        rule.onNodeWithText("Noch keine Teilnehmer.").assertExists()
        rule.onNodeWithText("Raum-Code (Moderator-User-ID)").performTextInput(moderator.roomCode)
        rule.waitForIdle()
        rule.onNodeWithText("Anna — 0s").assertExists()
        rule.onNodeWithText("Podium — 0s").assertExists()
    }

    @Test
    fun participantJoinsWithUniqueNamesAndNothingHappensWithoutAFirstName() {
        val moderator = moderatorDevice()
        participantDevice(moderator.roomCode, "Anna")
        rule.onNodeWithText("Raum-Code (Moderator-User-ID)").performTextInput(moderator.roomCode)
        rule.tap("Beitreten")
        // With the required first field empty, Beitreten leaves the app on the join screen.
        rule.onNodeWithText("Anmeldung").assertExists()

        rule.onNodeWithText("Teilnehmer 1 (Pflicht)").performTextInput("Anna")
        rule.onNodeWithText("Teilnehmer 2").performTextInput("Bert")
        rule.tap("Beitreten")
        // Anna is taken, so the app joins as Anna2; Bert is free and keeps his name.
        rule.shows("Anna2")
        rule.shows("Bert")
        assertEquals(2, rule.viewModel.myIds.size)
        // Both devices hold the same participant ids, so the joins reached the shared database.
        assertEquals(moderator.room.participants.keys, rule.viewModel.room.participants.keys)
    }
}
