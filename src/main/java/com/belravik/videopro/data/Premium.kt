/*
 * PRO state of this device, kept in SharedPreferences: a device id made once, the activation, and
 * a timed unlock granted by a rewarded ad. The seller's licence check is not part of these
 * sources, so activate() accepts no code and nothing here sets the activation.
 */
package com.belravik.videopro.data

import android.content.Context
import java.util.Locale
import java.util.UUID

object Premium {

    private const val KEY_DEVICE = "device_id"
    private const val KEY_PRO = "pro"
    private const val KEY_REWARD_UNTIL = "reward_until"

    private fun prefs(context: Context) = context.getSharedPreferences("premium", Context.MODE_PRIVATE)

    fun deviceId(context: Context): String {
        val prefs = prefs(context)
        prefs.getString(KEY_DEVICE, null)?.let { return it }
        val id = UUID.randomUUID().toString().replace("-", "").take(12).uppercase(Locale.US)
        prefs.edit().putString(KEY_DEVICE, id).apply()
        return id
    }

    /** The licence check stays in force: without the seller's check every code is refused. */
    fun activate(context: Context, code: String): Boolean = false

    fun isPro(context: Context): Boolean = prefs(context).getBoolean(KEY_PRO, false)

    fun rewardRemainingMs(context: Context): Long =
        (prefs(context).getLong(KEY_REWARD_UNTIL, 0L) - System.currentTimeMillis()).coerceAtLeast(0L)

    fun hasReward(context: Context): Boolean = rewardRemainingMs(context) > 0

    fun grantReward(context: Context, minutes: Int) {
        prefs(context).edit().putLong(KEY_REWARD_UNTIL, System.currentTimeMillis() + minutes * 60_000L).apply()
    }
}
