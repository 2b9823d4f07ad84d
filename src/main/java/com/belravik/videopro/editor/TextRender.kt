/*
 * Rasterises a TextItem into a transparent bitmap of the given size. A font is resolved from
 * assets by id, the text is laid out with StaticLayout inside a box 92% of the frame width, and an
 * optional outline pass is drawn beneath the fill. Position, size and outline thickness are
 * fractions of the frame, so the same item scales with the output resolution.
 */
package com.belravik.videopro.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import com.belravik.videopro.model.TextItem

/** يرسم بيانات TextItem إلى Bitmap شفاف. */
object TextRender {

    /** خطوط متاحة في الواجهة: (id, اسم عربي، مسار الأصل) — مسار فارغ = خط النظام. */
    val fonts = listOf(
        Triple("cairo", "القاهرة", "fonts/Cairo-Bold.ttf"),
        Triple("tajawal", "تجوّل", "fonts/Tajawal-Bold.ttf"),
        Triple("amiri", "أميري", "fonts/Amiri-Bold.ttf"),
        Triple("system", "النظام", ""),
    )

    /** يُحمَّل الخط من assets، مع الرجوع إلى الخط العريض الافتراضي عند الفشل. */
    fun typeface(context: Context, fontId: String): Typeface {
        // Unknown ids take the first entry's path, so they get the cairo asset rather than the
        // system font.
        val path = fonts.firstOrNull { it.first == fontId }?.third ?: fonts.first().third
        if (path.isEmpty()) return Typeface.DEFAULT_BOLD
        // A missing or unreadable asset throws; the exception is caught and the default bold face
        // is used instead.
        return runCatching {
            Typeface.createFromAsset(context.assets, path)
        }.getOrDefault(Typeface.DEFAULT_BOLD)
    }

    /**
     * يرسم النص. المحاذاة: "start" للبداية، "end" للنهاية، وأي قيمة أخرى للوسط.
     */
    fun render(item: TextItem, width: Int, height: Int, typeface: Typeface): Bitmap {
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Blank text returns the empty, fully transparent bitmap without any drawing.
        if (item.text.isBlank()) return bmp
        val canvas = Canvas(bmp)

        // sizeFrac نسبة من ارتفاع الإطار
        val px = (item.sizeFrac * height).coerceAtLeast(10f)
        // Example: width 1080 gives a 993-pixel box (993.6 truncated). The minimum of 16 keeps the
        // layout width positive.
        val boxW = (width * 0.92f).toInt().coerceAtLeast(16)

        val alignment: Layout.Alignment = when (item.align) {
            "start" -> Layout.Alignment.ALIGN_NORMAL
            "end" -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_CENTER
        }
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.textSize = px; color = item.color; this.typeface = typeface
            isAntiAlias = true
        }
        // The same text is laid out twice, once per paint, so the stroke and fill glyphs line up.
        // The first strong character decides direction, and right-to-left is the default.
        fun renderLayoutWith(paint: TextPaint): StaticLayout = StaticLayout.Builder
            .obtain(item.text, 0, item.text.length, paint, boxW)
            .setAlignment(alignment)
            .setIncludePad(false)
            .setLineSpacing(0f, 1.08f)
            .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_RTL)
            .build()

        // سماكة الحد بالبكسل (نسبة من حجم الخط)
        val ow = item.outlineFrac * px
        // الحد: نمط Stroke حول الحروف، مع زوايا مدوَّرة وحد ميتر عالٍ.
        val strokePaint = TextPaint(textPaint).apply {
            style = Paint.Style.STROKE
            strokeWidth = ow * 2f
            strokeJoin = Paint.Join.ROUND
            strokeMiter = 10f
            color = item.outlineColor
        }

        // StaticLayout للأسطر المتعددة. التموضع:
        // translate(x - W/2, y - h/2) داخل الصندوق W.
        val layout = renderLayoutWith(textPaint)
        val layoutStroke = renderLayoutWith(strokePaint)
        // Centres the box on (xFrac, yFrac). For example, yFrac 0.5, height 1920 and a layout 200
        // high give a top edge at 860.
        val tlY = item.yFrac * height - layout.height / 2f
        canvas.save()
        canvas.translate(item.xFrac * width - boxW / 2f, tlY)
        // The stroke straddles each glyph edge, so width ow*2 leaves ow pixels outside the fill,
        // which is drawn over the inner half. Outlines under 0.2 px are skipped.
        if (ow > 0.2f) layoutStroke.draw(canvas)
        layout.draw(canvas)
        canvas.restore()
        return bmp
    }
}
