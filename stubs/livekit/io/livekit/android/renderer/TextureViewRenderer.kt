/*
 * Stand-in for the LiveKit Android SDK's video renderer: a plain View that draws no frames
 * and holds its mirror flag.
 */
package io.livekit.android.renderer

import android.content.Context
import android.view.View

class TextureViewRenderer(context: Context) : View(context) {
    var mirrored = false
        private set
    var released = false
        private set

    fun setMirror(mirror: Boolean) {
        mirrored = mirror
    }

    fun release() {
        released = true
    }
}
