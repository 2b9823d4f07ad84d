/*
 * Draws a project as a horizontal timeline and turns touches into seek, select and trim callbacks.
 * Time maps linearly to x across the width minus side padding: text bars sit in a thin top lane,
 * clips are laid end to end below, and the selected clip carries trim handles under a playhead
 * line. A touch-down picks the mode, trimming near a selected clip's handle and scrubbing
 * elsewhere. The view never edits the project; it only reports to the listener, which must apply
 * changes for them to show.
 */
package com.belravik.videopro.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.belravik.videopro.model.Project
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

/**
 * تايم لاين:
 *  - شريط علوي فيه أشرطة النصوص.
 *  - شريط سفلي فيه مقاطع الفيديو — المقطع المحدد عليه مقابض لسحب طرفَي القص
 *    (بيرجع onTrim بـ commit لما الإصبع يترفع).
 *  - خط الـ playhead.
 * اللمس: قبض على مقبض مقطع محدد = قص، لمس أي مكان تاني = تنقّل.
 */
class TimelineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * The host is expected to answer these by updating project, playheadMs or selectedIndex, which
     * each trigger a redraw.
     */
    interface Listener {
        fun onSeek(projectMs: Long)
        fun onSelect(index: Int)
        fun onTrim(index: Int, newStartMs: Long, newEndMs: Long, commit: Boolean)
    }

    var listener: Listener? = null

    var project: Project? = null
        set(v) { field = v; invalidate() }

    var playheadMs: Long = 0L
        set(v) { field = v; invalidate() }

    /**
     * Not checked against the clip count; an out-of-range value leaves no clip highlighted and
     * disables trimming.
     */
    var selectedIndex: Int = 0
        set(v) { field = v; invalidate() }

    private val density = resources.displayMetrics.density
    private val padH = 10f * density
    private val handleW = 12f * density
    private val radius = 8f * density

    private val clipPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2A2A3C.toInt() }
    private val clipSelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF7C4DFF.toInt() }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF5F5FA.toInt() }
    private val playheadPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF22D3EE.toInt() }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFEDEDF5.toInt(); textSize = 11f * density
    }
    private val textStripPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCCF472B6.toInt() }

    /**
     * One scratch rectangle reused for every shape in onDraw, so drawing allocates nothing per
     * frame.
     */
    private val rect = RectF()

    // أبعاد الشريطين: شريط النصوص فوق وشريط المقاطع تحته
    private val stripTop get() = 4f * density
    private val stripBottom get() = 14f * density
    private val clipsTop get() = 18f * density
    private val clipsBottom get() = height - 4f * density

    /**
     * Both floors of 1 keep xFor and msFor from dividing by zero before layout or with a missing
     * or empty project.
     */
    private fun contentWidth(): Float = max(1f, width - padH * 2)

    private fun total(): Long = max(1L, project?.totalMs ?: 1L)

    /**
     * Linear mapping: with 1000 px of content and a 20,000 ms project, 5,000 ms lands 250 px past
     * the left padding; xFor is unclamped, msFor clamps to 0..total.
     */
    private fun xFor(ms: Long): Float = padH + contentWidth() * (ms.toFloat() / total())
    private fun msFor(x: Float): Long =
        (((x - padH) / contentWidth()) * total()).toLong().coerceIn(0, total())

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val p = project ?: return
        if (p.clips.isEmpty()) return

        // أشرطة النصوص فوق
        p.texts.forEach { t ->
            val sx = xFor(t.startMs)
            val ex = xFor(p.textEndMs(t))
            // The max keeps every text bar at least 2 px wide even when its end is not after its
            // start.
            rect.set(sx, stripTop, max(sx + 2f, ex), stripBottom)
            canvas.drawRoundRect(rect, 3f * density, 3f * density, textStripPaint)
        }

        // مقاطع الفيديو
        var cursor = 0L
        // Positions come from a running sum of outputMs, so clips are drawn back to back in list
        // order; the 1 px inset leaves a gap between neighbours.
        p.clips.forEachIndexed { i, clip ->
            val sx = xFor(cursor)
            val ex = xFor(cursor + clip.outputMs)
            cursor += clip.outputMs
            rect.set(sx + 1f, clipsTop, ex - 1f, clipsBottom)
            canvas.drawRoundRect(rect, radius, radius, if (i == selectedIndex) clipSelPaint else clipPaint)
            // مدة المقطع
            val label = if (ex - sx > 64f * density) String.format(Locale.US, "%.1fs", clip.outputMs / 1000f) else ""
            // The label is left empty unless the clip is wider than 64 dp; Locale.US keeps a dot
            // separator, e.g. 2500 ms gives 2.5s.
            canvas.drawText(label, sx + 8f * density, clipsBottom - 7f * density, textPaint)
            // مقابض القص للمقطع المحدد
            if (i == selectedIndex) {
                rect.set(sx, clipsTop, sx + handleW, clipsBottom)
                canvas.drawRoundRect(rect, 4f * density, 4f * density, handlePaint)
                rect.set(ex - handleW, clipsTop, ex, clipsBottom)
                canvas.drawRoundRect(rect, 4f * density, 4f * density, handlePaint)
            }
        }

        // خط الـ playhead
        val px = xFor(playheadMs)
        canvas.drawRect(px - 1f * density, stripTop, px + 1f * density, clipsBottom, playheadPaint)
        canvas.drawCircle(px, stripTop, 4f * density, playheadPaint)
    }

    private fun selectedClipRect(): RectF? {
        val p = project ?: return null
        // Returning null here sends every touch-down to scrubbing.
        if (selectedIndex !in p.clips.indices) return null
        val s = p.startOf(selectedIndex)
        val e = s + p.clips[selectedIndex].outputMs
        return RectF(xFor(s), clipsTop, xFor(e), clipsBottom)
    }

    /**
     * Set on touch-down and read by later move events; mode goes back to MODE_NONE on release or
     * cancel.
     */
    private var mode = MODE_NONE
    private var dragStartX = 0f
    private var trimStart = 0L
    private var trimEnd = 0L

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val p = project ?: return false
        if (p.clips.isEmpty()) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragStartX = e.x
                // 1) مقبض القص للمقطع المحدد؟
                selectedClipRect()?.let { r ->
                    when {
                        // Each hit zone reaches 1.8 handle widths either side of an edge; the left
                        // edge is tested first, so where both zones overlap on a narrow clip the
                        // left handle wins.
                        abs(e.x - r.left) < handleW * 1.8f -> {
                            mode = MODE_TRIM_LEFT
                            // The bounds at touch-down are the base for every move, so the delta
                            // is measured from where the finger landed rather than accumulated per
                            // event.
                            trimStart = p.clips[selectedIndex].startMs
                            trimEnd = p.clips[selectedIndex].endMs
                            return true
                        }
                        abs(e.x - r.right) < handleW * 1.8f -> {
                            mode = MODE_TRIM_RIGHT
                            trimStart = p.clips[selectedIndex].startMs
                            trimEnd = p.clips[selectedIndex].endMs
                            return true
                        }
                    }
                }
                // 2) تنقّل للمكان اللي اتلمس
                mode = MODE_SCRUB
                val ms = msFor(e.x)
                playheadMs = ms
                // Selection follows the touched clip only on touch-down, and onSelect fires only
                // when it actually changes.
                p.locate(ms)?.let { (idx, _) ->
                    if (idx != selectedIndex) {
                        selectedIndex = idx
                        listener?.onSelect(idx)
                    }
                }
                listener?.onSeek(ms)
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                when (mode) {
                    MODE_SCRUB -> {
                        val ms = msFor(e.x)
                        playheadMs = ms
                        listener?.onSeek(ms)
                        invalidate()
                    }
                    MODE_TRIM_LEFT, MODE_TRIM_RIGHT -> {
                        val clip = p.clips.getOrNull(selectedIndex) ?: return true
                        // Converts finger travel to timeline ms, then scales by clip speed into
                        // startMs/endMs units; e.g. 50 px over 1000 px of a 20,000 ms project at
                        // speed 2 gives 2,000.
                        val deltaProjMs =
                            ((e.x - dragStartX) / contentWidth() * total() * clip.speed).toLong()
                        if (mode == MODE_TRIM_LEFT) {
                            // The start stays at least 300 ms before the clip's current end and
                            // not below 0; the end is passed through unchanged.
                            val ns = (trimStart + deltaProjMs).coerceIn(0L, clip.endMs - 300L)
                            listener?.onTrim(selectedIndex, ns, clip.endMs, false)
                        } else {
                            // The end is capped by the source duration when known and positive,
                            // otherwise by the clip's current end, so it cannot be extended.
                            val maxEnd = p.sourceDurationMs.takeIf { it > 0 } ?: clip.endMs
                            val ne = (trimEnd + deltaProjMs).coerceIn(clip.startMs + 300L, maxEnd)
                            listener?.onTrim(selectedIndex, clip.startMs, ne, false)
                        }
                    }
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                when (mode) {
                    MODE_TRIM_LEFT, MODE_TRIM_RIGHT -> {
                        p.clips.getOrNull(selectedIndex)?.let {
                            // The commit carries the clip's bounds as they now stand in the
                            // project, so it holds the trimmed values only if the host applied the
                            // preview calls.
                            listener?.onTrim(selectedIndex, it.startMs, it.endMs, true)
                        }
                    }
                }
                mode = MODE_NONE
                return true
            }
        }
        // Other actions, such as extra pointers, fall through to default View handling.
        return super.onTouchEvent(e)
    }

    companion object {
        private const val MODE_NONE = 0
        private const val MODE_SCRUB = 1
        private const val MODE_TRIM_LEFT = 2
        private const val MODE_TRIM_RIGHT = 3
    }
}
