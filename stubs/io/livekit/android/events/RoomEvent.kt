// Part of the LiveKit client stand-in (see io.livekit.android.LiveKit): the room's events.
package io.livekit.android.events

import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.SharedFlow

/**
 * These events carry no room or participant, unlike the client's events, where each event names
 * its room.
 */
sealed class RoomEvent {
    class ParticipantConnected : RoomEvent()
    class ParticipantDisconnected : RoomEvent()
    class Disconnected : RoomEvent()
    class TrackSubscribed(val track: Track) : RoomEvent()
}

class RoomEvents internal constructor(val events: SharedFlow<RoomEvent>)

suspend fun RoomEvents.collect(collector: suspend (RoomEvent) -> Unit) {
    events.collect { collector(it) }
}
