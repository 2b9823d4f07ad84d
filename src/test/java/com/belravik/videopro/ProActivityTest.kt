/*
 * Checks the pro screen through its buttons: the device id is shown, copied to the clipboard and
 * sent in an ACTION_VIEW link. Every activation code tried is refused, and the ad button grants
 * nothing. Reward state lives in Premium and is read by a newly started activity, so after each
 * grantReward a fresh screen is built to read its status line.
 */
package com.belravik.videopro

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.belravik.videopro.data.Premium
import com.belravik.videopro.ui.ProActivity
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProActivityTest {

    private fun start() = Robolectric.buildActivity(ProActivity::class.java).setup().get()

    private fun status(a: ProActivity) = a.findViewById<TextView>(R.id.status).text.toString()

    @Test
    fun showsCopiesAndSendsTheDeviceId() {
        val a = start()
        val id = a.findViewById<TextView>(R.id.device_id).text.toString()
        assertEquals(Premium.deviceId(app), id)
        a.findViewById<TextView>(R.id.btn_copy).performClick()
        val clipboard = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(id, clipboard.primaryClip!!.getItemAt(0).text)
        a.findViewById<TextView>(R.id.btn_whatsapp).performClick()
        val sent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        // The id travels at the end of the link's text query parameter.
        assertTrue(sent.data!!.getQueryParameter("text")!!.endsWith(id))
    }

    @Test
    fun everyCodeIsRefused() {
        val a = start()
        // Neither an empty code, an arbitrary one nor the device id itself activates pro.
        for (code in listOf("", "1234-5678", Premium.deviceId(app))) {
            a.findViewById<TextInputEditText>(R.id.code_input).setText(code)
            a.findViewById<TextView>(R.id.btn_activate).performClick()
            assertEquals("الكود مش صح للجهاز ده", ShadowToast.getTextOfLatestToast())
        }
        assertFalse(Premium.isPro(app))
        assertEquals("الحالة: النسخة المجانية", status(a))
    }

    @Test
    fun theAdStandInRewardsNothingAndAGrantedRewardCountsDown() {
        val a = start()
        a.findViewById<TextView>(R.id.btn_ad).performClick()
        assertEquals("الإعلان مكملش، جرّب تاني", ShadowToast.getTextOfLatestToast())
        assertFalse(Premium.hasReward(app))

        // A fresh activity reads the reward at start. The minutes shown are rewardRemainingMs /
        // 60000, cut down to a whole number.
        Premium.grantReward(app, 120)
        val shown = start()
        assertEquals("الحالة: فتح مؤقت — باقي ${Premium.rewardRemainingMs(app) / 60000} دقيقة", status(shown))
        // A grant of 0 leaves no active reward, and the status returns to the free one.
        Premium.grantReward(app, 0)
        assertFalse(Premium.hasReward(app))
        assertEquals("الحالة: النسخة المجانية", status(start()))
    }
}
