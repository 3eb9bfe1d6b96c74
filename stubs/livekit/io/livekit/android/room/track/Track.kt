/*
 * Stand-in for the LiveKit Android SDK's tracks: the camera is a stand-in device that only
 * knows which way it faces, and a track only keeps the renderers attached to it.
 */
package io.livekit.android.room.track

import java.util.concurrent.CopyOnWriteArrayList

import io.livekit.android.renderer.TextureViewRenderer

abstract class Track {
    enum class Source { CAMERA }
}

open class VideoTrack : Track() {
    val renderers = CopyOnWriteArrayList<TextureViewRenderer>()

    fun addRenderer(renderer: TextureViewRenderer) {
        renderers += renderer
    }

    fun removeRenderer(renderer: TextureViewRenderer) {
        renderers -= renderer
    }
}

class LocalVideoTrack internal constructor() : VideoTrack() {
    var frontFacing = true
        private set

    fun switchCamera() {
        frontFacing = !frontFacing
    }
}

class TrackPublication internal constructor(val track: Track?) {
    @Volatile var muted = false
        internal set
}
