// Part of the LiveKit client stand-in (see io.livekit.android.LiveKit): a room, its participants and
// the in-memory media server that joins the Rooms of one room name.
package io.livekit.android.room

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.RoomEvents
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Rooms connect only in memory: rooms of one name in this process see each other as remote
 * participants, and connect never uses the url, unlike the client, which opens a connection to the
 * media server at that url.
 */
class Room internal constructor() {
    private val bus = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val events = RoomEvents(bus)
    private val remotes = LinkedHashMap<String, RemoteParticipant>()
    val remoteParticipants: Map<String, RemoteParticipant> get() = synchronized(MediaServer) { remotes.toMap() }
    val localParticipant = LocalParticipant(this)
    val audioSwitchHandler: AudioSwitchHandler? = AudioSwitchHandler()
    internal var roomName: String? = null
    internal var identity = ""
    internal var microphoneOn = false

    /** Joins the room that the token (from the token-server stand-in) names, as its identity. */
    suspend fun connect(url: String, token: String) {
        val claims = try {
            // The token is read as base64url JSON naming the room and identity, not as the signed
            // JWT that the real client hands to the server.
            Gson().fromJson(String(Base64.getUrlDecoder().decode(token)), JsonObject::class.java)
        } catch (e: RuntimeException) {
            throw IOException("Unreadable token", e)
        }
        val room = claims?.get("room")?.asString ?: throw IOException("Token names no room")
        MediaServer.join(this, room, claims.get("identity")?.asString ?: throw IOException("Token names no identity"))
    }

    fun disconnect() = MediaServer.leave(this)

    internal fun emit(event: RoomEvent) {
        bus.tryEmit(event)
    }

    /** Adds the other Room as a remote participant, with its microphone track if that is on. */
    internal fun addRemote(other: Room) {
        remotes[other.identity] = RemoteParticipant().also { if (other.microphoneOn) publish(it) }
    }

    internal fun publish(from: RemoteParticipant) {
        val track = RemoteAudioTrack()
        from.tracks += "microphone" to track
        emit(RoomEvent.TrackSubscribed(track))
    }

    internal fun remote(identity: String) = remotes[identity]

    internal fun removeRemote(identity: String) = remotes.remove(identity)

    internal fun clearRemotes() = remotes.clear()
}

class LocalParticipant internal constructor(private val room: Room) {
    suspend fun setMicrophoneEnabled(enabled: Boolean) = MediaServer.setMicrophone(room, enabled)
}

class RemoteParticipant internal constructor() {
    internal val tracks = mutableListOf<Pair<String, Track>>()
    val audioTrackPublications: List<Pair<String, Track?>> get() = synchronized(MediaServer) { tracks.toList() }
}

class AudioSwitchHandler internal constructor() {
    // audioswitch keeps its devices' constructors internal to Kotlin callers.
    val availableAudioDevices: List<AudioDevice> = listOf(AudioDevice.Earpiece::class.java, AudioDevice.Speakerphone::class.java)
        .map { it.getConstructor().newInstance() }
    var selectedAudioDevice: AudioDevice? = null
        private set

    /**
     * selectDevice only records the choice, whereas the client's handler switches audio output to
     * that device.
     */
    fun selectDevice(audioDevice: AudioDevice?) {
        selectedAudioDevice = audioDevice
    }
}

/** Stands for the media server: the connected Rooms by room name. */
private object MediaServer {
    private val rooms = mutableMapOf<String, MutableList<Room>>()

    @Synchronized
    fun join(room: Room, name: String, identity: String) {
        if (room.roomName != null) leave(room)
        room.roomName = name
        room.identity = identity
        val others = rooms.getOrPut(name) { mutableListOf() }
        for (other in others) {
            other.addRemote(room)
            other.emit(RoomEvent.ParticipantConnected())
            room.addRemote(other)
        }
        others += room
    }

    @Synchronized
    fun leave(room: Room) {
        val name = room.roomName ?: return
        room.roomName = null
        room.microphoneOn = false
        val others = rooms.getValue(name).apply { remove(room) }
        for (other in others) {
            other.removeRemote(room.identity)
            other.emit(RoomEvent.ParticipantDisconnected())
        }
        room.clearRemotes()
        room.emit(RoomEvent.Disconnected())
    }

    /** Turning the microphone on publishes a track that the others subscribe to; off withdraws it. */
    @Synchronized
    fun setMicrophone(room: Room, enabled: Boolean) {
        val name = room.roomName ?: return
        if (room.microphoneOn == enabled) return
        room.microphoneOn = enabled
        for (other in rooms.getValue(name)) {
            val me = other.remote(room.identity) ?: continue
            if (enabled) other.publish(me) else me.tracks.clear()
        }
    }
}
