/*
 * Drives the participant's screen while a second view model, moderator, plays the moderator's
 * device. The tests cover asking for and withdrawing the floor, the blocked state, and what a
 * speaker gets: a stop button, a live timer and vibrations. JUnit makes a new instance for each
 * test, so moderatorDevice clears the database and creates a fresh room every time.
 */
package com.example.test1

import android.os.Vibrator
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator

@RunWith(AndroidJUnit4::class)
class ParticipantScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val moderator = moderatorDevice()

    /**
     * Duration of the last vibration recorded by Robolectric's shadow vibrator, in milliseconds.
     */
    private fun vibrated() = shadowOf(rule.activity.getSystemService(Vibrator::class.java)).milliseconds

    /** Joins as Anna, asks for the floor, and the moderator hands on the podium. */
    private fun annaSpeaks() {
        rule.joinAs(moderator.roomCode, "Anna")
        rule.tap("Wortmeldung")
        // The moderator has held the podium since creating the room; stopping hands it to Anna,
        // the only one queued.
        moderator.stopSpeaking(moderator.myId)
        rule.waitForIdle()
    }

    @Test
    fun asksForTheFloorWithdrawsAndCanNotWhenBlocked() {
        rule.joinAs(moderator.roomCode, "Anna")
        val anna = rule.viewModel.myId
        rule.tap("Wortmeldung")
        assertEquals(listOf(anna), moderator.room.queue)
        rule.tap("Zurückziehen")
        assertEquals(emptyList<String>(), moderator.room.queue)
        moderator.toggleBlock(anna)
        rule.waitForIdle()
        // Once blocked, the floor button reads Gesperrt and is disabled.
        rule.onNode(hasText("Gesperrt") and hasClickAction()).assertIsNotEnabled()
    }

    @Test
    fun nextSpeakerGetsStopButtonLiveTimesAndVibration() {
        annaSpeaks()
        assertEquals(rule.viewModel.myId, moderator.room.currentSpeakerId)
        // Becoming speaker vibrates for 2000 ms, and the speaker's stop button is the only
        // textless circle.
        assertEquals(2000L, vibrated())
        rule.circles().assertCountEquals(1)
        // Spoken time comes from the shadow clock, but the screen redraws only as the Compose
        // clock runs; 65 s shows as 01:05.
        passSeconds(65)
        rule.mainClock.advanceTimeBy(400)
        rule.shows("01:05")
    }

    @Test
    fun stoppingCreditsAtLeastTheMinimumAndHandsOnInTheSameWrite() {
        val bert = participantDevice(moderator.roomCode, "Bert")
        moderator.setMinSpeakSeconds(30.0)
        annaSpeaks()
        bert.requestToSpeak(bert.myId)
        rule.waitForIdle()
        rule.shows("Mindestsprechzeit: 30s")
        passSeconds(5)
        rule.circles()[0].performClick()
        rule.waitForIdle()
        // Anna spoke 5 s but is credited the 30 s minimum, and Bert, queued, becomes speaker in
        // the same write.
        assertEquals(30.0, moderator.room.participants.getValue(rule.viewModel.myId).totalSeconds, 0.0)
        assertEquals(bert.myId, moderator.room.currentSpeakerId)
    }

    @Test
    fun vibratesTenSecondsBeforeTheMaximum() {
        moderator.setMaxSpeakSeconds(30.0)
        annaSpeaks()
        rule.shows("Max. Redezeit: 30s")
        // Clears the vibration from becoming speaker. With a 30 s maximum the warning falls at 20
        // s: nothing after 19 s, and a 2000 ms vibration by 20.5 s.
        ShadowVibrator.reset()
        rule.mainClock.advanceTimeBy(19_000)
        assertEquals(0L, vibrated())
        rule.mainClock.advanceTimeBy(1_500)
        assertEquals(2000L, vibrated())
    }
}
