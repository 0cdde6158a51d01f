// Stand-in for the LiveKit Android client (io.livekit:livekit-android, which can't be had here: its
// POM needs builds that no registry serves, and its WebRTC is Android native code). No audio flows;
// rooms live in memory, one set per process, in place of the media server.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

/**
 * create ignores the context and returns an in-memory Room, whereas the real client uses the
 * context to set up WebRTC and audio.
 */
object LiveKit {
    fun create(appContext: Context) = Room()
}
