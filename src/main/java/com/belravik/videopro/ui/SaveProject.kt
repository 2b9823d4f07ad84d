/*
 * Saves the current project through the activity's store; if the store throws, a toast says the
 * save failed.
 */
package com.belravik.videopro.ui

import com.belravik.videopro.R

fun saveProject(activity: EditorActivity) {
    runCatching { activity.store.save(activity.project) }
        .onFailure { activity.toast(activity.getString(R.string.save_failed)) }
}
