/*
 * Shows the premium screen for this device: it displays the identifier from Premium and lets the
 * user copy it, send it in a prefilled WhatsApp message, check an entered code with
 * Premium.activate, or watch a rewarded ad through Ads for a timed unlock. Each successful path
 * rewrites the status line through statusText, which reads Premium state fresh on every call.
 */
package com.belravik.videopro.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.belravik.videopro.R
import com.belravik.videopro.ads.Ads
import com.belravik.videopro.data.Premium

class ProActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pro)
        findViewById<MaterialToolbar>(R.id.toolbar_pro)?.setNavigationOnClickListener { finish() }

        // Read once here; the copy and WhatsApp handlers both capture this value, so they always
        // carry the same identifier.
        val deviceId = Premium.deviceId(this)
        findViewById<TextView>(R.id.device_id).text = deviceId
        findViewById<TextView>(R.id.status).text = statusText()

        findViewById<MaterialButton>(R.id.btn_copy).setOnClickListener {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("device", deviceId))
            toast("اتنسخ")
        }

        // يفتح محادثة واتساب برسالة جاهزة فيها معرّف الجهاز
        findViewById<MaterialButton>(R.id.btn_whatsapp).setOnClickListener {
            val msg = "عايز أفعّل VIDEO PRO STUDIO. معرّف جهازي: $deviceId"
            // The message is percent-encoded so its spaces and non-Latin characters survive as the
            // text query parameter.
            val intent =
                Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/200000000000?text=" + Uri.encode(msg)))
            // startActivity throws when no installed app handles the link; runCatching turns that
            // into a toast instead of a crash.
            runCatching { startActivity(intent) }.onFailure { toast("واتساب مش متاح") }
        }

        findViewById<MaterialButton>(R.id.btn_activate).setOnClickListener {
            // A null Editable becomes an empty string, so activate always receives a non-null
            // code.
            val code = findViewById<TextInputEditText>(R.id.code_input)
                .text?.toString().orEmpty()
            if (Premium.activate(this, code)) {
                toast("تم تفعيل PRO 🎉")
                findViewById<TextView>(R.id.status).text = statusText()
            } else {
                toast("الكود مش صح للجهاز ده")
            }
        }

        findViewById<MaterialButton>(R.id.btn_ad).setOnClickListener {
            // On a completed ad the reward is granted first, and only then is the status rebuilt,
            // so it shows the new remaining time.
            Ads.showRewarded(this) { rewarded ->
                if (rewarded) {
                    Premium.grantReward(this, 120)
                    toast("اتفتح ساعتين")
                    findViewById<TextView>(R.id.status).text = statusText()
                } else {
                    toast("الإعلان مكملش، جرّب تاني")
                }
            }
        }
    }

    /**
     * PRO is checked before the reward, so an activated device never shows the countdown;
     * remaining minutes are integer-divided, e.g. 7,199,999 ms shows 119.
     */
    private fun statusText(): String = when {
        Premium.isPro(this) -> "الحالة: PRO مفعّل ✅"
        Premium.hasReward(this) ->
            "الحالة: فتح مؤقت — باقي ${Premium.rewardRemainingMs(this) / 60000} دقيقة"
        else -> "الحالة: النسخة المجانية"
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
