// Part of the LiveKit client stand-in (see io.livekit.android.LiveKit): tracks carry no media.
package io.livekit.android.room.track

abstract class Track

class RemoteAudioTrack internal constructor() : Track() {
    var volume = 1.0
        private set

    /**
     * setVolume only stores the value, whereas the client's remote audio track applies it to
     * WebRTC playback.
     */
    fun setVolume(volume: Double) {
        this.volume = volume
    }
}
