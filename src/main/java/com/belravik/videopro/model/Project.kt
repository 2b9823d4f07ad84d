/*
 * Holds a video-editing project: the source video's size and length, an ordered list of clips,
 * text items and optional music. The output timeline is the clips played back to back, so each
 * clip's start time is the sum of the outputMs values before it. startOf and locate convert
 * between clip indexes and absolute output times, and text end times are resolved against the
 * total. The project is saved through toJson and rebuilt through fromJson, and deepCopy is a round
 * trip through both.
 */
package com.belravik.videopro.model

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * مشروع كامل.
 * يدعم تقطيع متعدد داخل نفس المصدر.
 */
data class Project(
    var id: String = UUID.randomUUID().toString(),
    var name: String = "مشروع جديد",
    var sourceUri: String = "",
    var sourceDurationMs: Long = 0,
    var sourceWidth: Int = 1080,
    var sourceHeight: Int = 1920,
    var aspect: String = "9:16",            // 9:16 / 16:9
    var clips: MutableList<Clip> = mutableListOf(),
    var texts: MutableList<TextItem> = mutableListOf(),
    var music: MusicItem? = null,
    var createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis()
) {
    /** مدة الناتج الكلية = مجموع مخارج المقاطع */
    val totalMs: Long
        get() = clips.sumOf { it.outputMs }

    /** زمن بداية القطعة رقم index داخل الناتج */
    fun startOf(index: Int): Long {
        var t = 0L
        // The index is capped at clips.size, so with outputs 3000 and 2000, startOf(2) and
        // startOf(9) both return 5000, and a negative index returns 0.
        for (i in 0 until index.coerceAtMost(clips.size)) t += clips[i].outputMs
        return t
    }

    /** إيجاد القطعة الموافقة لزمن عرض مطلق */
    fun locate(projectMs: Long): Pair<Int, Long>? {
        if (clips.isEmpty()) return null
        var acc = 0L
        clips.forEachIndexed { i, c ->
            val end = acc + c.outputMs
            // With outputs 3000 and 2000, an input of 4000 gives clip 1 at offset 1000. A negative
            // time gives clip 0 at offset 0.
            if (projectMs < end) return i to (projectMs - acc).coerceAtLeast(0)
            acc = end
        }
        // Times at or past the end are clamped to the end of the last clip, so 6000 gives clip 1
        // at offset 2000.
        val last = clips.lastIndex
        return last to clips[last].outputMs
    }

    /** نهاية نص (يمتد لآخر المشروع إذا كانت سالبة) */
    fun textEndMs(t: TextItem): Long = if (t.endMs < 0) totalMs else t.endMs

    fun deepCopy(): Project = fromJson(toJson()).also { it.id = this.id }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("name", name); put("sourceUri", sourceUri)
        put("sourceDurationMs", sourceDurationMs)
        put("sourceWidth", sourceWidth); put("sourceHeight", sourceHeight)
        put("aspect", aspect); put("createdAt", createdAt); put("updatedAt", updatedAt)
        put("clips", JSONArray().apply { clips.forEach { put(it.toJson()) } })
        put("texts", JSONArray().apply { texts.forEach { put(it.toJson()) } })
        // When music is null, no key is written, so fromJson reads it back as null.
        music?.let { put("music", it.toJson()) }
    }

    companion object {
        /**
         * Missing keys fall back to the constructor defaults, and a missing id gets a new random
         * UUID. An array element that is not an object makes getJSONObject throw.
         */
        fun fromJson(o: JSONObject): Project {
            val clips = mutableListOf<Clip>()
            o.optJSONArray("clips")?.let { a ->
                for (i in 0 until a.length()) clips.add(Clip.fromJson(a.getJSONObject(i)))
            }
            val texts = mutableListOf<TextItem>()
            o.optJSONArray("texts")?.let { a ->
                for (i in 0 until a.length()) texts.add(TextItem.fromJson(a.getJSONObject(i)))
            }
            return Project(
                id = o.optString("id", UUID.randomUUID().toString()),
                name = o.optString("name", "مشروع جديد"),
                sourceUri = o.optString("sourceUri", ""),
                sourceDurationMs = o.optLong("sourceDurationMs", 0),
                sourceWidth = o.optInt("sourceWidth", 1080),
                sourceHeight = o.optInt("sourceHeight", 1920),
                aspect = o.optString("aspect", "9:16"),
                clips = clips,
                texts = texts,
                music = o.optJSONObject("music")?.let { MusicItem.fromJson(it) },
                createdAt = o.optLong("createdAt", System.currentTimeMillis()),
                updatedAt = o.optLong("updatedAt", System.currentTimeMillis())
            )
        }

        /** مشروع جديد من مصدر، بقطعة كاملة واحدة */
        fun newFromVideo(uri: String, name: String, durationMs: Long, w: Int, h: Int): Project {
            val p = Project(
                name = name, sourceUri = uri, sourceDurationMs = durationMs,
                sourceWidth = w, sourceHeight = h
            )
            // A square source has h equal to w, so it gets 16:9.
            p.aspect = if (h > w) "9:16" else "16:9"
            // Sources shorter than one second still get a 1000 ms clip.
            p.clips.add(Clip(0, durationMs.coerceAtLeast(1000)))
            return p
        }
    }
}
