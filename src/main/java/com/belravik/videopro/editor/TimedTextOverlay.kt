/*
 * Shows a pre-rendered text bitmap on video frames only during a millisecond window, switching
 * between two prebuilt overlay settings that differ only in alpha.
 */
package com.belravik.videopro.editor

import android.graphics.Bitmap
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.OverlaySettings

/**
 * طبقة تُظهِر صورة نص مرسومة مسبقاً في نافذة زمنية محددة [startMs, endMs)،
 * وتُخفيها (شفافية 0) خارجها.
 */
@OptIn(UnstableApi::class)
class TimedTextOverlay(
    private val bitmap: Bitmap,
    private val startMs: Long,
    private val endMs: Long
) : BitmapOverlay() {

    private val visible = OverlaySettings.Builder().setScale(1f, 1f)
        .setBackgroundFrameAnchor(0f, 0f).build()
    private val hidden = OverlaySettings.Builder().setScale(1f, 1f)
        .setBackgroundFrameAnchor(0f, 0f).setAlphaScale(0f).build()

    override fun getBitmap(presentationTimeUs: Long): Bitmap = bitmap

    override fun getOverlaySettings(presentationTimeUs: Long): OverlaySettings {
        // Microseconds are truncated to milliseconds. For example, 2,999,999 µs becomes 2999 ms
        // and is still visible with endMs 3000, while endMs itself is excluded.
        val t = presentationTimeUs / 1000L
        return if (t in startMs until endMs) visible else hidden
    }
}
