/*
 * Tests VideoRoomActivity end to end under Robolectric against the in-process backend and media
 * server that Host runs. Each test opens the screen and waits through settle for the live status
 * "مباشر". It then clicks the screen's labels and checks three things: what the screen shows, what
 * the backend received, and what other rooms joined through Host.join see. After each test, stop
 * tears down every screen, room and server.
 */
package space.selteria.app

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.RoomServer
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track

@RunWith(RobolectricTestRunner::class)
class VideoRoomActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh Host with freshly read
     * data; changes made to backend.data do not leak between tests.
     */
    private val host = Host()

    @After
    fun stop() = host.stop()

    /**
     * Fails unless the status reaches "مباشر" within settle's five seconds. With grant = false,
     * camera and mic start ungranted.
     */
    private fun live(grant: Boolean = true) =
        host.open("رياضيات", "math-101", grant = grant).also { assertTrue(host.settle { "مباشر" in host.texts() }) }

    /**
     * single throws if no shown TextView, or more than one, carries the text, so a hidden or
     * duplicated label fails the test here.
     */
    private fun label(text: String) = host.views().filterIsInstance<TextView>().single { it.text == text && it.isShown }

    /**
     * Child 1 of a tile follows the camera (INVISIBLE when it is off) and child 3 follows the mic
     * (VISIBLE when muted).
     */
    private fun tile(name: String) = label(name).parent as ViewGroup

    /**
     * The expected message must be the latest toast, since earlier toasts are not checked.
     */
    private fun closesWith(toast: String) {
        assertTrue(host.settle { host.screen.get().isDestroyed })
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
    }

    /** Another participant who has published mic and camera, as the screen does on joining. */
    private fun participant(user: String) = host.join(user).apply {
        // The first camera enable publishes a track, and that broadcasts TrackPublished to the
        // screen's room.
        runBlocking { localParticipant.setMicrophoneEnabled(true); localParticipant.setCameraEnabled(true) }
    }

    /**
     * single fails unless the screen is the only other member of that room.
     */
    private fun seenBy(other: Room) = other.remoteParticipants.values.single()

    @Test
    fun opensWithTopBarGridAndDock() {
        live()
        // The texts appear in layout order: title, status, the count in the dot typeface, the own
        // tile's mark and name, then the dock.
        assertEquals(listOf("رياضيات", "مباشر", "01", "◉", "أنت", "الميكروفون", "الكاميرا", "تبديل", "مغادرة"), host.texts())
        assertEquals(GlassTheme.dot(host.app), label("01").typeface)
        host.open(null, "math-101")
        // Without a title extra, the top bar falls back to "حصة مباشرة".
        assertEquals("حصة مباشرة", host.texts().first())
    }

    @Test
    fun asksOnlyForMissingPermissionsAndJoinsWithTheDeniedDeviceOff() {
        // With the camera already granted, request 4201 asks only for RECORD_AUDIO.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)
        val screen = host.open("رياضيات", "math-101", grant = false)
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(4201, asked.requestCode)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // A denial still joins the room, after a toast, with the denied mic shown as muted.
        screen.onRequestPermissionsResult(4201, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("ستنضم دون الكاميرا/الميكروفون. يمكنك السماح لاحقًا من الإعدادات.", ShadowToast.getTextOfLatestToast())
        assertTrue(host.settle { "مباشر" in host.texts() })
        assertTrue(host.texts().containsAll(listOf("مكتوم", "الكاميرا", "🔇")))
    }

    @Test
    fun asksForTheTokenWithTheUsersBearerAndNothingWithoutSession() {
        live()
        // The backend records each request as "<Authorization> <body>".
        assertEquals(listOf("Bearer amal-token {\"sessionId\":\"math-101\"}"), host.backend.requests)
        // A null sessionId finishes the screen at once, so the request count stays at one.
        assertTrue(host.open("رياضيات", null).isFinishing)
        assertEquals(1, host.backend.requests.size)
    }

    @Test
    fun tokenErrorsCloseTheScreenWithTheirMessage() {
        // Each backend error is shown as the activity's own message, except "unauthorized" from an
        // unknown user, which passes through as it is.
        mapOf(
            "physics-7" to "احجز هذه الحصة أولًا للدخول.",
            "history-3" to "انتهت هذه الحصة.",
            "no-such-session" to "الحصة غير موجودة.",
        ).forEach { (session, message) -> host.open("رياضيات", session); closesWith(message) }
        host.open("رياضيات", "math-101", user = "unknown-token")
        closesWith("unauthorized")
        val livekit = host.backend.data.getJSONObject("livekit")
        // An empty url in a 200 reply ends in the generic entry-denied message.
        livekit.put("url", "")
        host.open("رياضيات", "math-101")
        closesWith("تعذّر الحصول على إذن الدخول.")
        // Without apiSecret, the backend answers 503 with video_not_configured.
        livekit.remove("apiSecret")
        host.open("رياضيات", "math-101")
        closesWith("الغرف المباشرة غير مفعّلة على الخادم بعد.")
        // With no backend listening, the connection is refused and the exception's message reaches
        // the toast.
        host.backend.stop()
        host.open("رياضيات", "math-101")
        assertTrue(host.settle { host.screen.get().isDestroyed })
        assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"))
    }

    @Test
    fun joinsWithMicAndCameraOnOrClosesWhenNoServerRuns() {
        live()
        // Joining enables both devices, so the own tile shows its video and hides the mute mark.
        assertEquals(View.VISIBLE, tile("أنت").getChildAt(1).visibility)
        assertEquals(View.GONE, tile("أنت").getChildAt(3).visibility)
        // With no server at the url, connect throws and the screen closes with the network
        // message.
        host.media.stop()
        host.open("رياضيات", "math-101")
        closesWith("تعذّر الاتصال بالغرفة. تحقّق من الشبكة.")
    }

    @Test
    fun gridShowsEachParticipantWithTheirMicAndCameraState() {
        live()
        val badr = participant("badr-token")
        val jud = participant("jud-token")
        assertTrue(host.settle { "03" in host.texts() })
        // The own tile comes first, then the others in the order they joined.
        assertEquals(listOf("03", "◉", "أنت", "◉", "بدر", "◉", "جود"), host.texts().subList(2, 9))
        // Only the local renderer is mirrored.
        assertEquals(listOf(true, false, false), host.views().filterIsInstance<TextureViewRenderer>().map { it.mirrored })
        // Each of these two tiles shares its parent with one other child.
        assertEquals(listOf(2, 2), listOf("أنت", "جود").map { (tile(it).parent as ViewGroup).childCount })
        runBlocking { badr.localParticipant.setMicrophoneEnabled(false); jud.localParticipant.setCameraEnabled(false) }
        assertTrue(host.settle { tile("بدر").getChildAt(3).visibility == View.VISIBLE })
        assertEquals(View.INVISIBLE, tile("جود").getChildAt(1).visibility)
        // ParticipantDisconnected drops that tile and takes the count from 03 to 02.
        badr.disconnect()
        assertTrue(host.settle { "02" in host.texts() })
        assertFalse("بدر" in host.texts())
    }

    @Test
    fun statusFollowsTheConnection() {
        live()
        // A stopped server makes the room retry for 30 × 100 ms = 3 s. A new server at the same
        // url within that time rejoins it; stopping it again and letting the retries run out ends
        // in Disconnected, all within settle's five seconds.
        host.media.stop()
        assertTrue(host.settle { "جارٍ إعادة الاتصال…" in host.texts() })
        host.media = RoomServer(host.mediaUrl).start()
        assertTrue(host.settle { "مباشر" in host.texts() })
        host.media.stop()
        assertTrue(host.settle { "انقطع الاتصال" in host.texts() })
    }

    @Test
    fun micToggleMutesForOthersOrAsksForThePermission() {
        live()
        val badr = participant("badr-token")
        label("الميكروفون").performClick()
        assertTrue(host.settle { "مكتوم" in host.texts() && !seenBy(badr).isMicrophoneEnabled() })
        // With the permission revoked, tapping asks with code 4202 and the mic stays muted; a
        // denial leaves the room live.
        shadowOf(host.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        label("مكتوم").performClick()
        assertEquals(4202, shadowOf(host.screen.get()).lastRequestedPermission.requestCode)
        assertTrue("مكتوم" in host.texts())
        host.screen.get().onRequestPermissionsResult(4202, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue("مباشر" in host.texts())
    }

    @Test
    fun cameraToggleMutesTheCameraForOthers() {
        live()
        val badr = participant("badr-token")
        label("الكاميرا").performClick()
        assertTrue(host.settle { "مطفأة" in host.texts() && seenBy(badr).getTrackPublication(Track.Source.CAMERA)!!.muted })
    }

    @Test
    fun flipTurnsTheLocalCameraToTheBack() {
        live()
        val badr = participant("badr-token")
        label("تبديل").performClick()
        // The remote view is the screen's own participant object, so its track casts to
        // LocalVideoTrack and shows the flip.
        assertFalse((seenBy(badr).getTrackPublication(Track.Source.CAMERA)!!.track as LocalVideoTrack).frontFacing)
    }

    @Test
    fun leaveClosesTheScreenAndLeavesTheRoom() {
        live()
        val badr = participant("badr-token")
        assertTrue(host.settle { badr.remoteParticipants.size == 1 })
        // Leaving takes the screen out of the room, so badr sees no one, and every renderer ends
        // released.
        label("مغادرة").performClick()
        assertTrue(host.settle { host.screen.get().isDestroyed })
        assertTrue(badr.remoteParticipants.isEmpty())
        assertTrue(host.views().filterIsInstance<TextureViewRenderer>().all { it.released })
    }
}
