/*
 * Starts the app as the launcher would, under Robolectric: the manifest's launcher activity is
 * built and shown, then each shown view is printed with its id and text.
 */
package com.belravik.videopro

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs as a test only to print the launched screen; it asserts nothing beyond the launch
 * succeeding.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // The intent comes from the manifest's launcher entry; !! fails the run if there is none.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().visible().get()
        // Idling the main looper runs work posted during setup, so the printed views show their
        // loaded state.
        shadowOf(Looper.getMainLooper()).idle()
        println("Started ${activity.javaClass.name}")
        show(activity.window.decorView, 0)
    }

    private fun show(view: View, depth: Int) {
        // A hidden view is skipped along with its whole subtree.
        if (!view.isShown) return
        // runCatching covers ids that have no resource entry name, which are then treated like no
        // id.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }
        // A view is printed only if it has an id name or text. Each level of depth adds two spaces
        // of indent.
        if (id != null || text != null) println("  ".repeat(depth) + "${id ?: view.javaClass.simpleName}: ${text ?: ""}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), depth + 1)
    }
}
