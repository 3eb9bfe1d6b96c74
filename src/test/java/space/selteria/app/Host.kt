package space.selteria.app

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.io.File

import kotlinx.coroutines.runBlocking

import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.RoomServer

import space.selteria.backend.Backend

/**
 * The host's part, played under Robolectric: both stand-ins running, the user signed in (as the
 * app's sign-in would leave SessionStore), the screen opened, and the main looper run for it.
 */
class Host(dataFile: String = "stubs/backend/data.json") {
    val backend = Backend(JSONObject(File(dataFile).readText())).start()
    val mediaUrl: String = backend.data.getJSONObject("livekit").getString("url")
    var media = RoomServer(mediaUrl).start()
    val app = RuntimeEnvironment.getApplication()
    lateinit var screen: ActivityController<VideoRoomActivity>
    private val opened = mutableListOf<ActivityController<VideoRoomActivity>>()
    private val joined = mutableListOf<Room>()

    fun open(title: String?, sessionId: String?, user: String = "amal-token", grant: Boolean = true): VideoRoomActivity {
        app.getSharedPreferences("session", 0).edit()
            .putString("api_base_url", backend.url).putString("access_token", user).commit()
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val intent = Intent(app, VideoRoomActivity::class.java).putExtra("title", title).putExtra("sessionId", sessionId)
        screen = Robolectric.buildActivity(VideoRoomActivity::class.java, intent).setup()
        opened += screen
        return screen.get()
    }

    /** Runs the main looper until [done] holds (true) or five seconds pass (false); a finished screen is destroyed. */
    fun settle(done: () -> Boolean): Boolean {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (screen.get().isFinishing && !screen.get().isDestroyed) screen.pause().stop().destroy()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** The texts that the screen shows, in layout order. */
    fun texts(): List<String> = views().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    fun views(view: View = screen.get().window.decorView): List<View> =
        listOf(view) + (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } }.orEmpty()

    /** Another participant, joined to [sessionId] from this process with [user]'s entry token. */
    fun join(user: String, sessionId: String = "math-101"): Room = LiveKit.create(app).apply {
        runBlocking { connect(mediaUrl, backend.answer(user, sessionId).second.getString("token")) }
        joined += this
    }

    fun stop() {
        opened.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        joined.forEach { it.disconnect() }
        media.stop()
        backend.stop()
    }
}
