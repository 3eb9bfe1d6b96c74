package space.selteria.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.View

import kotlin.math.roundToInt

/**
 * GlassTheme – ألوان الواجهة الزجاجية وخلفياتها: نص فاتح على خلفية داكنة، وذهبي لما هو مفعّل.
 */
object GlassTheme {
    val TEXT = Color.rgb(244, 241, 234)
    /** Dim text, for a control that is off. */
    val TEXT_3 = Color.rgb(128, 126, 140)
    val GOLD = Color.rgb(212, 168, 67)
    val GOLD_LIGHT = Color.rgb(240, 208, 128)
    /** Text on the white leave pill. */
    val ON_WHITE = Color.rgb(22, 20, 30)

    /** A translucent rounded panel, stroked in the accent colour unless it is 0. */
    class GlassDrawable(radiusPx: Int, accentColor: Int, active: Boolean, density: Float) : GradientDrawable() {
        init {
            cornerRadius = radiusPx.toFloat()
            setColor(Color.argb(if (active) 56 else 28, 255, 255, 255))
            if (accentColor != 0) setStroke((1.5f * density).roundToInt(), accentColor)
        }
    }

    /** The page background. */
    class CanvasDrawable : GradientDrawable(
        Orientation.TOP_BOTTOM,
        intArrayOf(Color.rgb(30, 26, 48), Color.rgb(10, 9, 16)),
    )

    /** A solid white pill, or a translucent one. */
    class PillDrawable(radiusPx: Int, translucent: Boolean) : GradientDrawable() {
        init {
            cornerRadius = radiusPx.toFloat()
            setColor(if (translucent) Color.argb(56, 255, 255, 255) else Color.WHITE)
        }
    }

    /** Dims the view while it is pressed; the touch is not consumed, so the click still fires. */
    @SuppressLint("ClickableViewAccessibility")
    fun pressable(view: View) {
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> v.alpha = 0.6f
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
            }
            false
        }
    }

    private var dotFace: Typeface? = null

    /** The "dot" typeface of the participant count, loaded once from the app's assets. */
    fun dot(context: Context): Typeface =
        dotFace ?: Typeface.createFromAsset(context.assets, "fonts/dot.ttf").also { dotFace = it }
}
