/*
 * Turns a clip's rotation, brightness, contrast, saturation and named colour preset into an
 * ordered list of Media3 video effects. Presets are 4×4 column-major RGB matrices, built from a
 * per-channel scale and a luma-weighted saturation matrix, combined by multiplication and wrapped
 * in MatrixRgb. Settings within 0.001 of their neutral value are skipped, so no-op effects never
 * enter the list.
 */
package com.belravik.videopro.editor

import androidx.annotation.OptIn
import androidx.media3.common.Effect
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.Brightness
import androidx.media3.effect.Contrast
import androidx.media3.effect.HslAdjustment
import androidx.media3.effect.ScaleAndRotateTransformation
import com.belravik.videopro.model.Clip
import kotlin.math.abs

/**
 * تعريف الـ Effects المطبّقة على مقطع (Media3 Effects).
 */
@OptIn(UnstableApi::class)
object Filters {

    data class Preset(val id: String, val label: String)

    val presets = listOf(
        Preset("none", "بدون"),
        Preset("cinema", "سينمائي"),
        Preset("warm", "دافئ"),
        Preset("cool", "بارد"),
        Preset("vivid", "حيوي"),
        Preset("vintage", "قديم"),
        Preset("bw", "أبيض وأسود"),
        Preset("fade", "باهت"),
        Preset("dramatic", "درامي"),
        Preset("sunset", "غروب"),
        Preset("noir", "نوار"),
    )

    /**
     * Unknown ids fall back to the "none" label, which matches presetMatrix returning null for
     * them.
     */
    fun labelOf(id: String): String = presets.firstOrNull { it.id == id }?.label ?: "بدون"

    // ---------- أدوات بناء مصفوفات الألوان (4×4 column-major) --------

    /** مصفوفة قطرية لضرب R,G,B بمعاملات. */
    private fun diag(r: Float, g: Float, b: Float): FloatArray = floatArrayOf(
        r, 0f, 0f, 0f,
        0f, g, 0f, 0f,
        0f, 0f, b, 0f,
        0f, 0f, 0f, 1f
    )

    /** مصفوفة تشبّع (s=1 طبيعي، 0 رمادي، >1 مشبّع). */
    private fun saturation(s: Float): FloatArray {
        // These luma weights sum to 1. Each output channel mixes in (1-s) of the luminance, so s=0
        // sends every channel to the same grey and s=1 gives the identity.
        val lr = 0.2126f; val lg = 0.7152f; val lb = 0.0722f
        val sr = (1f - s) * lr; val sg = (1f - s) * lg; val sb = (1f - s) * lb
        return floatArrayOf(
            sr + s, sr, sr, 0f,
            sg, sg + s, sg, 0f,
            sb, sb, sb + s, 0f,
            0f, 0f, 0f, 1f
        )
    }

    /** ضرب مصفوفتين 4×4 (column-major): a × b. */
    private fun mul(a: FloatArray, b: FloatArray): FloatArray {
        val out = FloatArray(16)
        for (c in 0 until 4) for (r in 0 until 4) {
            var sum = 0f
            // a[k*4+r] is row r, column k of a, and b[c*4+k] is row k, column c of b, so out holds
            // a×b in column-major layout. With colours as column vectors, b acts first: the tint
            // is applied before the saturation.
            for (k in 0 until 4) sum += a[k * 4 + r] * b[c * 4 + k]
            out[c * 4 + r] = sum
        }
        return out
    }

    /** مصفوفة (4×4 column-major) للفلتر المختار، أو null إن كان "بدون". */
    fun presetMatrix(id: String): FloatArray? = when (id) {
        "none" -> null
        "warm" -> diag(1.12f, 1.02f, 0.88f)
        "cool" -> diag(0.92f, 1.0f, 1.14f)
        "cinema" -> mul(saturation(1.15f), diag(1.06f, 1.0f, 0.94f))
        "vintage" -> mul(saturation(0.82f), diag(1.08f, 1.0f, 0.86f))
        "bw" -> saturation(0f)
        "vivid" -> saturation(1.4f)
        "fade" -> mul(saturation(0.78f), diag(1.06f, 1.06f, 1.06f))
        "dramatic" -> mul(saturation(0.85f), diag(1.12f, 1.06f, 1.02f))
        "sunset" -> mul(saturation(1.2f), diag(1.14f, 1.0f, 0.82f))     // دافئ برتقالي
        "noir" -> mul(saturation(0.05f), diag(0.95f, 1.0f, 1.12f))      // أبيض وأسود مائل للأزرق
        else -> null
    }

    /**
     * يبني قائمة الـ Effects لمقطع.
     */
    fun effectsFor(clip: Clip): List<Effect> {
        val list = mutableListOf<Effect>()
        // التدوير: نُطبّقه كأول Effect في السلسلة
        if (clip.rotation % 360 != 0) {
            list += ScaleAndRotateTransformation.Builder()
                .setRotationDegrees(clip.rotation.toFloat())
                .build()
        }
        // Brightness is an offset around 0, so values near zero add no effect.
        if (abs(clip.brightness) > 0.001f) list += Brightness(clip.brightness)
        // القيمة 1 تعني بلا تغيير، بينما يتوقّع Contrast إزاحة حول 0
        if (abs(clip.contrast - 1f) > 0.001f) list += Contrast(clip.contrast - 1f)
        if (abs(clip.saturation - 1f) > 0.001f) {
            // Saturation 1 is neutral. For example, 1.3 becomes +30 and 0.5 becomes -50 in
            // HslAdjustment's saturation units.
            list += HslAdjustment.Builder().adjustSaturation((clip.saturation - 1f) * 100f).build()
        }
        // The preset matrix goes last, so it works on colours already adjusted by the effects
        // above. "none" and unknown ids add nothing.
        presetMatrix(clip.filterId)?.let { list += MatrixRgb(it) }
        return list
    }
}
