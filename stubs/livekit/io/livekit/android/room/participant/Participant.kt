/*
 * Stand-in for the LiveKit Android SDK's participants. Everyone in a room of the stand-in
 * server reads the same in-memory participant, so a mic or camera change is seen at once.
 */
package io.livekit.android.room.participant

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

open class Participant {
    data class Sid(val value: String)
    data class Identity(val value: String)

    var sid = Sid("")
        internal set
    var identity: Identity? = null
        internal set
    var name: String? = null
        internal set

    @Volatile internal var microphone = false
    @Volatile internal var camera: TrackPublication? = null

    fun isMicrophoneEnabled() = microphone

    fun getTrackPublication(source: Track.Source): TrackPublication? =
        if (source == Track.Source.CAMERA) camera else null
}

class LocalParticipant internal constructor(private val room: Room) : Participant() {
    suspend fun setMicrophoneEnabled(enabled: Boolean) {
        microphone = enabled
        room.broadcast(if (enabled) RoomEvent.TrackUnmuted else RoomEvent.TrackMuted)
    }

    /** Publishes the camera the first time it is enabled; after that, mutes or unmutes it. */
    suspend fun setCameraEnabled(enabled: Boolean) {
        if (enabled && camera == null) {
            camera = TrackPublication(LocalVideoTrack())
            room.broadcast(RoomEvent.TrackPublished)
        }
        camera?.muted = !enabled
        room.broadcast(if (enabled) RoomEvent.TrackUnmuted else RoomEvent.TrackMuted)
    }
}
