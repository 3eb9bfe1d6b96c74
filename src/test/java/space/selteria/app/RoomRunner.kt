package space.selteria.app

import android.graphics.Bitmap
import android.graphics.Canvas

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The start: opens the screen under Robolectric with both stand-ins running, prints what it shows
 * and saves target/video-room.png. Kept out of the test run; README gives the command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class RoomRunner {
    @Test
    fun start() {
        val host = Host(System.getProperty("data") ?: "stubs/backend/data.json")
        val screen = host.open(System.getProperty("title"), System.getProperty("session"), System.getProperty("user") ?: "amal-token")
        host.settle { screen.isFinishing || "مباشر" in host.texts() }
        host.settle { false } // the room settles for a few seconds more
        val root = screen.window.decorView
        val png = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(png))
        File("target/video-room.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(if (screen.isFinishing) "closed: " + (ShadowToast.getTextOfLatestToast() ?: "") else host.texts().joinToString("\n"))
        host.stop()
    }
}
