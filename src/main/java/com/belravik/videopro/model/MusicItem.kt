/*
 * Holds a music track's URI, display name and separate mix levels for the music and the original
 * video audio, written to and read from a JSONObject.
 */
package com.belravik.videopro.model

import org.json.JSONObject

data class MusicItem(
    var uri: String = "",
    var name: String = "موسيقى",
    var musicVolume: Float = 0.6f,
    var videoVolume: Float = 1.0f
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("uri", uri)
        put("name", name)
        put("musicVolume", musicVolume.toDouble())
        put("videoVolume", videoVolume.toDouble())
    }

    companion object {
        /**
         * Missing keys fall back to the same values as the constructor defaults, so toJson
         * followed by fromJson gives back every field.
         */
        fun fromJson(o: JSONObject): MusicItem = MusicItem(
            uri = o.optString("uri", ""),
            name = o.optString("name", "موسيقى"),
            musicVolume = o.optDouble("musicVolume", 0.6).toFloat(),
            videoVolume = o.optDouble("videoVolume", 1.0).toFloat()
        )
    }
}
