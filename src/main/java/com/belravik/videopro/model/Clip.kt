/*
 * Holds one clip's trim range, playback speed, colour adjustments and rotation, and converts them
 * to and from a JSONObject. The two computed durations are recalculated on every read, so they
 * follow any change to the mutable fields.
 */
package com.belravik.videopro.model

import org.json.JSONObject

data class Clip(
    var startMs: Long = 0L,
    var endMs: Long = 0L,
    var speed: Float = 1.0f,
    var filterId: String = "none",
    var brightness: Float = 0f,
    var contrast: Float = 1f,
    var saturation: Float = 1f,
    var rotation: Int = 0
) {
    /**
     * Clamped to at least 1 ms, so a reversed or empty range reads as 1. For example, start 2000
     * and end 1500 gives 1, not -500.
     */
    val sourceMs: Long get() = (endMs - startMs).coerceAtLeast(1)
    /**
     * Dividing the trimmed length by speed gives the playback length. For example, 3000 ms at
     * speed 2.0 gives 1500 ms, and at 0.5 gives 6000 ms.
     */
    val outputMs: Long get() = (sourceMs / speed.toDouble()).toLong().coerceAtLeast(1)

    fun toJson(): JSONObject = JSONObject().apply {
        put("start", startMs)
        put("end", endMs)
        put("speed", speed.toDouble())
        put("filter", filterId)
        put("brightness", brightness.toDouble())
        put("contrast", contrast.toDouble())
        put("saturation", saturation.toDouble())
        put("rotation", rotation)
    }

    companion object {
        /**
         * Missing keys fall back to defaults. A missing "end" becomes 1000, unlike the
         * constructor's 0, so a bare object yields a one-second clip.
         */
        fun fromJson(o: JSONObject): Clip = Clip(
            startMs = o.optLong("start", 0L),
            endMs = o.optLong("end", 1000L),
            speed = o.optDouble("speed", 1.0).toFloat(),
            filterId = o.optString("filter", "none"),
            brightness = o.optDouble("brightness", 0.0).toFloat(),
            contrast = o.optDouble("contrast", 1.0).toFloat(),
            saturation = o.optDouble("saturation", 1.0).toFloat(),
            rotation = o.optInt("rotation", 0)
        )
    }
}
