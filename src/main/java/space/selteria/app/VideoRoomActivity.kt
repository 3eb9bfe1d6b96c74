/*
 * Runs a live video room. On create it styles the window, builds a right-to-left layout with a top
 * bar, a tile grid and a control dock, and checks camera and microphone permissions before asking
 * the backend for a room token. A valid token leads to connect(), which collects room events and
 * joins the room. Room events and the mic and camera toggles re-run refreshTiles(), which matches
 * the tiles map to the current participants and then rebuilds the grid rows through layoutGrid().
 * The micOn and camOn flags are shared by the permission result, the connect step, the toggles and
 * paintControls(). onDestroy detaches the renderers, leaves and releases the room, cancels the
 * scope and closes the API client.
 */
package space.selteria.app

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

import java.util.Locale

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * VideoRoomActivity – غرفة فيديو مباشرة عبر LiveKit تعرض مربعات المشاركين
 * بتنسيق شبكي مع شريط للتحكم بالميكروفون والكاميرا.
 */
class VideoRoomActivity : Activity() {
    /**
     * Main dispatcher lets coroutine bodies touch views directly. SupervisorJob keeps a failure in
     * one launched child, such as the connect block, from cancelling the event collector. The
     * scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var api: ApiClient
    private lateinit var session: SessionStore
    /**
     * Created in onCreate before any tile exists, because newTile calls room.initVideoRenderer on
     * each renderer.
     */
    private lateinit var room: Room

    /**
     * Desired local publishing state. Both start true, are re-read from the grant state after the
     * first permission request, and are flipped at once by the toggles.
     */
    private var micOn = true
    private var camOn = true

    private lateinit var status: TextView
    private lateinit var count: TextView
    private lateinit var grid: LinearLayout
    private lateinit var micButton: TextView
    private lateinit var camButton: TextView
    /**
     * Keyed by participant identity, or sid when identity is null. LinkedHashMap keeps insertion
     * order, which layoutGrid uses as display order, so tiles stay in the order they were first
     * created.
     */
    private val tiles = LinkedHashMap<String, Tile>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The screen stays on during the call. Because the decor no longer fits system windows,
        // the root view in buildUi applies the system-bar insets itself.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setDecorFitsSystemWindows(false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        session = SessionStore(this)
        api = ApiClient(session)
        room = LiveKit.create(applicationContext)

        // Must run before fetchTokenAndJoin, which writes status, a lateinit field assigned inside
        // buildUi.
        buildUi(intent.getStringExtra("title") ?: "حصة مباشرة")

        // Lists the permissions not yet granted. With none missing the join starts at once;
        // otherwise they are requested under code 4201 and the join waits for
        // onRequestPermissionsResult.
        val missing = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            .filter { checkSelfPermission(it) != android.content.pm.PackageManager.PERMISSION_GRANTED }

        if (missing.isEmpty()) fetchTokenAndJoin()
        else requestPermissions(missing.toTypedArray(), 4201)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first request (4201) leads to the join; a toggle's request leaves the room as is.
        if (requestCode != 4201) return
        // The flags come from the current grant state, not grantResults. A denied permission means
        // joining with that device off, and the join proceeds either way.
        camOn = checkSelfPermission(Manifest.permission.CAMERA) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        micOn = checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!camOn || !micOn) {
            Toast.makeText(
                this,
                "ستنضم دون الكاميرا/الميكروفون. يمكنك السماح لاحقًا من الإعدادات.",
                Toast.LENGTH_LONG,
            ).show()
        }
        fetchTokenAndJoin()
    }

    private fun fetchTokenAndJoin() {
        // Without a sessionId extra the activity finishes. finish() returns Unit, so this also
        // exits the method.
        val sessionId = intent.getStringExtra("sessionId") ?: return finish()
        status.text = "جارٍ تجهيز الغرفة…"
        // Posts {"sessionId": …} with the stored access token. Both callbacks move their work onto
        // the UI thread, because they touch views and may finish the activity.
        api.post(
            "${session.apiBaseUrl()}/api/video/token",
            JSONObject().put("sessionId", sessionId),
            session.accessToken(),
            object : ApiClient.Callback {
                override fun onSuccess(json: JSONObject) {
                    // optString yields an empty string for a missing key, so a reply lacking token
                    // or url reaches the empty check below and fails.
                    val token = json.optString("token")
                    val roomUrl = json.optString("url")
                    runOnUiThread {
                        if (token.isEmpty() || roomUrl.isEmpty()) fail("تعذّر الحصول على إذن الدخول.")
                        else connect(roomUrl, token)
                    }
                }

                override fun onError(message: String) {
                    runOnUiThread { fail(roomError(message)) }
                }
            },
        )
    }

    private fun connect(roomUrl: String, token: String) {
        // This collector runs until the scope is cancelled. The three connection states update
        // status, with Disconnected also refreshing; every other event only refreshes the tiles.
        scope.launch {
            room.events.collect { event ->
                when (event) {
                    is RoomEvent.Disconnected -> { status.text = "انقطع الاتصال"; refreshTiles() }
                    is RoomEvent.Reconnecting -> status.text = "جارٍ إعادة الاتصال…"
                    is RoomEvent.Reconnected -> status.text = "مباشر"
                    else -> refreshTiles() // مشارك دخل/غادر/نُشر مسار جديد…
                }
            }
        }
        scope.launch {
            try {
                // Suspends until the room is connected. Mic and camera are then enabled from the
                // flags. A throw anywhere in this block, including from enabling a device, ends
                // the activity through fail.
                room.connect(roomUrl, token)
                status.text = "مباشر"
                room.localParticipant.setMicrophoneEnabled(micOn)
                room.localParticipant.setCameraEnabled(camOn)
                paintControls()
                refreshTiles()
            } catch (e: Throwable) {
                fail("تعذّر الاتصال بالغرفة. تحقّق من الشبكة.")
            }
        }
    }

    private fun refreshTiles() {
        // The local participant goes first, then remote participants in the map's iteration order.
        val desired = buildList<Participant> {
            add(room.localParticipant)
            addAll(room.remoteParticipants.values)
        }
        // Tiles are keyed by identity, falling back to sid when identity is null. The key in the loop
        // below must use the same rule, or every refresh would drop and rebuild each tile.
        val alive = desired.map { it.identity?.value ?: it.sid.value }.toSet()
        // Removes tiles whose participant has left, detaching the renderer from its track before
        // releasing it.
        tiles.keys.filter { it !in alive }.forEach { gone ->
            tiles.remove(gone)?.let { tile ->
                tile.track?.removeRenderer(tile.renderer)
                tile.renderer.release()
            }
        }

        for (participant in desired) {
            val key = participant.identity?.value ?: participant.sid.value
            // A tile is created only for a new key, so mirroring is set once, when the tile is
            // made.
            val tile = tiles.getOrPut(key) { newTile(isLocal = participant == room.localParticipant) }

            tile.name.text = if (participant == room.localParticipant) "أنت"
            else participant.name?.takeIf { it.isNotBlank() } ?: "مشارك"
            tile.muted.visibility = if (participant.isMicrophoneEnabled()) View.GONE else View.VISIBLE

            // The renderer is re-attached only when the camera track changed. This avoids adding
            // the same renderer to a track twice and detaches it from a replaced track.
            val video = participant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
            if (video != tile.track) {
                tile.track?.removeRenderer(tile.renderer)
                tile.track = video
                video?.addRenderer(tile.renderer)
            }
            // "muted != false" is true both for a muted publication and a missing one. Example: a
            // track with muted = true gives INVISIBLE, and muted = false gives VISIBLE. A hidden
            // renderer shows the placeholder glyph under it.
            tile.renderer.visibility =
                if (video == null || participant.getTrackPublication(Track.Source.CAMERA)?.muted != false) {
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }
        }

        // Locale.ROOT keeps ASCII digits whatever the device locale. Example: 3 participants gives
        // "03".
        count.text = String.format(Locale.ROOT, "%02d", desired.size)
        layoutGrid()
    }

    private fun newTile(isLocal: Boolean): Tile {
        val root = FrameLayout(this).apply {
            // The outline provider plus clipToOutline clips every child, including the video
            // surface, to the 20dp rounded corners.
            background = GlassTheme.GlassDrawable(20.dp, 0, false, resources.displayMetrics.density)
            clipToOutline = true
            outlineProvider = object : android.view.ViewOutlineProvider() {
                override fun getOutline(view: View, outline: android.graphics.Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, 20.dp.toFloat())
                }
            }
        }
        // The placeholder is added first, so it sits under the renderer and shows only when the
        // renderer is invisible.
        root.addView(
            TextView(this).apply {
                text = "◉"
                textSize = 30f
                setTextColor(Color.argb(60, 255, 255, 255))
                gravity = Gravity.CENTER
            },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
        // initVideoRenderer prepares the renderer before refreshTiles attaches any track to it.
        val renderer = TextureViewRenderer(this).apply {
            room.initVideoRenderer(this)
            setMirror(isLocal) // مرآة لمربّع المستخدم المحلي فقط
        }
        root.addView(
            renderer,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )

        val name = TextView(this).apply {
            textSize = 12f
            setTextColor(GlassTheme.TEXT)
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            setPadding(10.dp, 5.dp, 10.dp, 5.dp)
            background = GradientDrawable().apply {
                cornerRadius = 99.dp.toFloat()
                setColor(Color.argb(150, 0, 0, 0))
            }
        }
        // Gravity END and START resolve against the right-to-left direction inherited from the
        // root layout.
        root.addView(
            name,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply {
                setMargins(8.dp, 8.dp, 8.dp, 8.dp)
            },
        )

        val muted = TextView(this).apply {
            text = "🔇"
            textSize = 13f
            setPadding(8.dp, 4.dp, 8.dp, 4.dp)
            background = GradientDrawable().apply {
                cornerRadius = 99.dp.toFloat()
                setColor(Color.argb(150, 0, 0, 0))
            }
        }
        root.addView(
            muted,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
                setMargins(8.dp, 8.dp, 8.dp, 8.dp)
            },
        )

        return Tile(root, renderer, name, muted)
    }

    /** شبكة: عمود واحد حتى مربّعين، وإلا عمودان في كل صف. */
    private fun layoutGrid() {
        // Every call rebuilds all rows from scratch. Tiles themselves are reused, which is why
        // each must first be detached from its old row below.
        grid.removeAllViews()
        val ordered = tiles.values.toList()
        // Example: 3 tiles gives perRow 2 and rows of 2 and 1. The short row gets a spacer of
        // equal weight, so its single tile keeps half the width.
        val perRow = if (ordered.size <= 2) 1 else 2
        var rowIndex = 0
        ordered.chunked(perRow).forEach { row ->
            val rowLayout = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            row.forEachIndexed { i, tile ->
                (tile.root.parent as? ViewGroup)?.removeView(tile.root)
                rowLayout.addView(
                    tile.root,
                    LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        1f,
                    ).apply { if (i > 0) marginStart = 8.dp },
                )
            }
            if (row.size < perRow) {
                rowLayout.addView(
                    View(this),
                    LinearLayout.LayoutParams(0, 1, 1f).apply { marginStart = 8.dp },
                )
            }
            // Each row has height 0 and weight 1, so rows share the grid height equally. Example:
            // 2 tiles make two full-width rows, each half the height.
            grid.addView(
                rowLayout,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f,
                ).apply { if (rowIndex > 0) topMargin = 8.dp },
            )
            rowIndex++
        }
    }

    private fun buildUi(title: String) {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            background = GlassTheme.CanvasDrawable()
            // Pads the root by the system-bar insets, since the window no longer fits them. It
            // returns CONSUMED so children don't apply them again.
            setOnApplyWindowInsetsListener { view, insets ->
                val s = insets.getInsets(android.view.WindowInsets.Type.systemBars())
                view.setPadding(s.left, s.top, s.right, s.bottom)
                android.view.WindowInsets.CONSUMED
            }
        }

        // شريط علوي: عنوان + حالة + عدد.
        root.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(16.dp, 12.dp, 16.dp, 12.dp)
                background = GlassTheme.GlassDrawable(22.dp, 0, false, resources.displayMetrics.density)
                addView(
                    LinearLayout(this@VideoRoomActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(label(title, 16f, true, GlassTheme.TEXT))
                        // status and count are stored in fields so that the connection and refresh
                        // code can update them later.
                        status = label("…", 11f, false, GlassTheme.GOLD_LIGHT)
                        addView(status)
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
                count = label("01", 20f, false, GlassTheme.TEXT).apply { typeface = GlassTheme.dot(context) }
                addView(count)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(14.dp, 8.dp, 14.dp, 0)
            },
        )

        // شبكة المربّعات.
        grid = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(14.dp, 12.dp, 14.dp, 12.dp)
        }
        root.addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // شريط التحكم السفلي.
        val dock = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(8.dp, 8.dp, 8.dp, 8.dp)
            background = GlassTheme.GlassDrawable(30.dp, 0, true, resources.displayMetrics.density)
        }
        // The mic and camera buttons are kept in fields for paintControls. Leave only finishes, so
        // teardown happens in onDestroy.
        micButton = control("الميكروفون") { toggleMic() }
        camButton = control("الكاميرا") { toggleCam() }
        val flipButton = control("تبديل") { flipCamera() }
        val endButton = control("مغادرة") { finish() }.apply {
            background = GlassTheme.PillDrawable(24.dp, false)
            setTextColor(GlassTheme.ON_WHITE)
        }
        listOf(micButton, camButton, flipButton, endButton).forEachIndexed { i, v ->
            dock.addView(
                v,
                LinearLayout.LayoutParams(0, 52.dp, 1f).apply { if (i > 0) marginStart = 6.dp },
            )
        }
        root.addView(
            dock,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(14.dp, 0, 14.dp, 10.dp)
            },
        )

        setContentView(root)
        // Paints the initial flag values, both on, until the permission result or connect repaints
        // them.
        paintControls()
    }

    private fun control(text: String, action: () -> Unit): TextView =
        label(text, 13f, true, GlassTheme.TEXT).apply {
            gravity = Gravity.CENTER
            isClickable = true
            setOnClickListener { action() }
            GlassTheme.pressable(this)
        }

    private fun paintControls() {
        listOf(micButton to micOn, camButton to camOn).forEach { (button, on) ->
            button.background = GlassTheme.GlassDrawable(24.dp, if (on) GlassTheme.GOLD else 0, on, resources.displayMetrics.density)
            button.setTextColor(if (on) GlassTheme.GOLD_LIGHT else GlassTheme.TEXT_3)
        }
        micButton.text = if (micOn) "الميكروفون" else "مكتوم"
        camButton.text = if (camOn) "الكاميرا" else "مطفأة"
    }

    private fun toggleMic() {
        // Without permission it only requests it under 4202. onRequestPermissionsResult ignores
        // that code, so the user taps again after granting.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 4202); return
        }
        // The button flips before the call completes. A failure from setMicrophoneEnabled flips it
        // back.
        micOn = !micOn; paintControls()
        // refreshTiles runs after the call whether it succeeded or was rolled back.
        scope.launch { runCatching { room.localParticipant.setMicrophoneEnabled(micOn) }.onFailure { micOn = !micOn; paintControls() }; refreshTiles() }
    }

    private fun toggleCam() {
        if (checkSelfPermission(Manifest.permission.CAMERA) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Requested under 4203, which onRequestPermissionsResult also ignores, so the camera
            // needs a second tap once granted.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 4203); return
        }
        // Same as the mic: the camera flag flips first, and a failed setCameraEnabled flips it
        // back.
        camOn = !camOn; paintControls()
        scope.launch { runCatching { room.localParticipant.setCameraEnabled(camOn) }.onFailure { camOn = !camOn; paintControls() }; refreshTiles() }
    }

    private fun flipCamera() {
        // Does nothing unless the local camera publication holds a LocalVideoTrack. Errors from
        // switching are discarded.
        val local = room.localParticipant
            .getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack ?: return
        runCatching { local.switchCamera() }
    }

    /**
     * Substring matches are checked in order and the first hit wins. Unknown codes are shown as
     * they came in.
     */
    private fun roomError(code: String): String = when {
        code.contains("not_entitled") -> "احجز هذه الحصة أولًا للدخول."
        code.contains("session_closed") -> "انتهت هذه الحصة."
        code.contains("session_not_found") -> "الحصة غير موجودة."
        code.contains("video_not_configured") -> "الغرف المباشرة غير مفعّلة على الخادم بعد."
        else -> code
    }

    /**
     * Shows the message, then finishes; onDestroy does the cleanup.
     */
    private fun fail(message: String) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); finish() }

    private fun label(text: String, size: Float, bold: Boolean, color: Int): TextView =
        TextView(this).apply { this.text = text; textSize = size; setTextColor(color); setTypeface(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL) }

    /**
     * Example: at density 2.75, 8.dp = 22.
     */
    private val Int.dp: Int get() = (this * resources.displayMetrics.density).roundToInt()

    override fun onDestroy() {
        // Renderers are detached and released before the room disconnects. Each room call is
        // wrapped so a throw there does not skip cancelling the scope or closing the client.
        tiles.values.forEach {
            it.track?.removeRenderer(it.renderer)
            it.renderer.release()
        }
        tiles.clear()
        runCatching { room.disconnect() }
        runCatching { room.release() }
        scope.cancel()
        api.close()
        super.onDestroy()
    }

    /**
     * Holds one participant's views. track is the video track currently feeding renderer, or null
     * when none is attached, and is used to detach it later.
     */
    private class Tile(
        val root: FrameLayout,
        val renderer: TextureViewRenderer,
        val name: TextView,
        val muted: TextView,
    ) {
        var track: VideoTrack? = null
    }
}
