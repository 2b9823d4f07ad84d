/*
 * Stand-in for the app's ad service (not rebuilt here): it loads and shows nothing. An
 * interstitial closes at once, and a rewarded ad always answers "not rewarded".
 */
package com.belravik.videopro.ads

import android.app.Activity

object Ads {
    /** Set by MainActivity so that one launch shows one interstitial. */
    var shownThisLaunch = false

    fun init(activity: Activity) {}
    fun preloadInterstitial(activity: Activity) {}
    fun preloadRewarded(activity: Activity) {}

    fun showInterstitial(activity: Activity, onClosed: () -> Unit) = onClosed()

    fun showRewarded(activity: Activity, onResult: (rewarded: Boolean) -> Unit) = onResult(false)
}
