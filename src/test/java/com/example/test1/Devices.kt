/*
 * Shared helpers for the Robolectric tests. They create extra RoomViewModel instances as other
 * devices over the one in-memory database, write rooms directly, move the shadow clock and drive
 * the Compose UI by visible text. Database listeners post to the main looper, so every helper that
 * changes data runs idle() or waitForIdle() before returning. That way the view models have seen
 * the change when the caller asserts. The audio helpers connect extra LiveKit clients using tokens
 * from a local token server that starts once per process.
 */
package com.example.test1

import android.Manifest
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import com.google.firebase.database.FirebaseDatabase
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import tokenserver.startTokenServer

/**
 * Any Compose test rule over an activity, so the helpers serve every test class.
 */
typealias AppRule = AndroidComposeTestRule<*, out ComponentActivity>

/** Runs what the main thread has pending: database listeners and sign-in callbacks. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Empties the in-memory database, which lives as long as the process, so that each test starts from none. */
fun clearRooms() = FirebaseDatabase.getInstance().getReference("rooms").setValue(null)

/** Another device: its own RoomViewModel over the same in-memory database. */
fun moderatorDevice() = RoomViewModel().apply { clearRooms(); createRoomAsModerator(); idle() }

/**
 * Joins with every given name under the same code; idle lets the join's writes and listener
 * callbacks run, so the returned view model already holds the room.
 */
fun participantDevice(code: String, vararg names: String) =
    RoomViewModel().apply { joinRoomAsParticipant(names.toList(), code); idle() }

/**
 * Throws NoSuchElementException when no participant has the name; if several have it, the first in
 * map order wins.
 */
fun RoomViewModel.idOf(name: String) = room.participants.entries.first { it.value.name == name }.key

/** Writes a whole room as another client would. */
fun writeRoom(code: String, room: com.example.test1.Room) {
    FirebaseDatabase.getInstance().getReference("rooms/$code").setValue(room)
    idle()
}

/** Moves the clock that speaking time is measured with. */
fun passSeconds(seconds: Long) = ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))

/**
 * The activity's own view model, the instance the screens use, so tests can read its state
 * directly.
 */
val AppRule.viewModel get() = ViewModelProvider(activity)[RoomViewModel::class.java]

/** Waits for work on other threads, such as a token fetch, letting the app's clock run meanwhile. */
fun AppRule.await(condition: () -> Boolean) = waitUntil(5_000) { idle(); condition() }

/** Clicks the index-th control that shows the text, scrolled into view. */
fun AppRule.tap(text: String, index: Int = 0) {
    // The index counts matching nodes in tree order; waitForIdle lets recomposition and posted
    // callbacks finish before the caller asserts.
    onAllNodes(hasText(text) and hasClickAction())[index].performScrollTo().performClick()
    waitForIdle()
}

fun AppRule.createRoom(): RoomViewModel {
    // Clearing first makes the new room start empty, whatever earlier tests left in the
    // process-wide database.
    clearRooms()
    tap("Moderator")
    tap("Raum erstellen")
    return viewModel
}

/**
 * Passes if at least one node shows exactly this text; onFirst fails when there is none.
 */
fun AppRule.shows(text: String) = onAllNodesWithText(text).onFirst().assertExists()

fun AppRule.joinAs(code: String, vararg names: String) {
    // The i-th name goes into the i-th field, so at most two names may be given.
    names.forEachIndexed { i, name -> onNodeWithText(listOf("Teilnehmer 1 (Pflicht)", "Teilnehmer 2")[i]).performTextInput(name) }
    onNodeWithText("Raum-Code (Moderator-User-ID)").performTextInput(code)
    tap("Beitreten")
}

/** Clickable circles carry no text: the moderator's order switch and podium, a speaker's stop button. */
fun AppRule.circles() = onAllNodes(hasClickAction() and SemanticsMatcher("has no text") {
    SemanticsProperties.Text !in it.config && SemanticsProperties.EditableText !in it.config
})

fun AppRule.podiumCircle() {
    // Index 1 among the textless circles; index 0 is the moderator's order switch.
    circles()[1].performScrollTo().performClick()
    waitForIdle()
}

/** Grants the room audio permissions and points the token endpoint at the token-server stand-in. */
fun allowAudio() {
    shadowOf(ApplicationProvider.getApplicationContext<Application>())
        .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
    System.setProperty("livekit.token.endpoint", TokenServerStandIn.endpoint)
}

/** Another device in a LiveKit room, with a token from the token-server stand-in. */
fun peerIn(roomName: String) = LiveKit.create(ApplicationProvider.getApplicationContext()).apply {
    // Blocks until connected; every such peer joins under the name Peer.
    runBlocking { fetchLiveKitConnectionDetails(roomName, "Peer").let { connect(it.serverUrl, it.participantToken) } }
}

val RoomViewModel.liveKitRoom
    get() = RoomViewModel::class.java.getDeclaredField("liveKitRoom").apply { isAccessible = true }.get(this) as Room?

object TokenServerStandIn {
    // Port 0 lets the system choose a free port; lazy starts the server on first use, and every
    // later test in the process shares it.
    val endpoint by lazy { "http://127.0.0.1:${startTokenServer(0).address.port}/liveKitToken" }
}
