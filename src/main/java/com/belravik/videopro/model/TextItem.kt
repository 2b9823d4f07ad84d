/*
 * Holds one text overlay's content, style, frame-relative placement and timeline window, and
 * converts it to and from a JSONObject for persistence. toJson writes each property under a short
 * key, such as "size" for sizeFrac or "font" for fontId, and fromJson reads those same keys back.
 * The two key sets must therefore change together. Every missing key falls back to the
 * constructor's default.
 */
package com.belravik.videopro.model

import java.util.UUID

import org.json.JSONObject

/**
 * Un bloc de texte incrusté dans la vidéo. Sérialisé en JSON pour la
 * persistance.
 *
 * Les positions et tailles sont exprimées en fractions du cadre.
 */
data class TextItem(
    var id: String = UUID.randomUUID().toString(),
    var text: String = "",

    /** Taille typographique, en fraction du cadre (ex: 0.07). */
    var sizeFrac: Float = 0.07f,
    var color: Int = 0xFFFFFFFF.toInt(),
    var outlineColor: Int = 0xFF000000.toInt(),
    /** Épaisseur du contour, en fraction. */
    var outlineFrac: Float = 0.06f,

    /** Position du bloc, fractions du cadre. */
    var xFrac: Float = 0.5f,
    var yFrac: Float = 0.82f,

    var align: String = "center",
    var fontId: String = "cairo",
    var bold: Boolean = true,

    /**
     * Fenêtre d'apparition sur la timeline, en millisecondes. endMs vaut -1
     * par défaut.
     */
    var startMs: Long = 0L,
    var endMs: Long = -1L
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("text", text)
        // Floats are widened to double here and narrowed back with toFloat in fromJson, which
        // restores the same float value.
        put("size", sizeFrac.toDouble())
        // Colors are stored as signed ARGB ints, so opaque colors appear negative in the JSON.
        put("color", color)
        put("outlineColor", outlineColor)
        put("outline", outlineFrac.toDouble())
        put("x", xFrac.toDouble())
        put("y", yFrac.toDouble())
        put("align", align)
        put("font", fontId)
        put("bold", bold)
        put("start", startMs)
        put("end", endMs)
    }

    companion object {
        /**
         * A missing id gets a fresh random UUID on each call, so parsing the same id-less object
         * twice gives two different ids.
         */
        fun fromJson(o: JSONObject) = TextItem(
            id = o.optString("id", UUID.randomUUID().toString()),
            text = o.optString("text", ""),
            sizeFrac = o.optDouble("size", 0.07).toFloat(),
            color = o.optInt("color", 0xFFFFFFFF.toInt()),
            outlineColor = o.optInt("outlineColor", 0xFF000000.toInt()),
            outlineFrac = o.optDouble("outline", 0.06).toFloat(),
            xFrac = o.optDouble("x", 0.5).toFloat(),
            yFrac = o.optDouble("y", 0.82).toFloat(),
            align = o.optString("align", "center"),
            fontId = o.optString("font", "cairo"),
            bold = o.optBoolean("bold", true),
            startMs = o.optLong("start", 0L),
            endMs = o.optLong("end", -1L)
        )
    }
}
