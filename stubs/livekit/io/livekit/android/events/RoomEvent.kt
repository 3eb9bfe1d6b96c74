/*
 * Stand-in for the LiveKit Android SDK's room events: emitted from any thread, collected
 * wherever the caller's coroutine runs.
 */
package io.livekit.android.events

import kotlinx.coroutines.flow.SharedFlow

sealed class RoomEvent {
    object ParticipantConnected : RoomEvent()
    object ParticipantDisconnected : RoomEvent()
    object TrackPublished : RoomEvent()
    object TrackMuted : RoomEvent()
    object TrackUnmuted : RoomEvent()
    object Reconnecting : RoomEvent()
    object Reconnected : RoomEvent()
    object Disconnected : RoomEvent()
}

class EventListenable<T> internal constructor(internal val flow: SharedFlow<T>)

suspend fun <T> EventListenable<T>.collect(action: suspend (T) -> Unit): Nothing = flow.collect { action(it) }
