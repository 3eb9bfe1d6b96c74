/*
 * Stand-in for the LiveKit Android SDK (not served here; its WebRTC native code cannot run on
 * the JVM): plain in-memory code with only the members that VideoRoomActivity calls.
 */
package io.livekit.android

import android.content.Context

import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room()
}
