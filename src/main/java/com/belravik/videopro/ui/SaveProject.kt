/*
 * Saves the current project through the activity's store, silently ignoring any thrown exception.
 */
package com.belravik.videopro.ui

fun saveProject(activity: EditorActivity) {
        runCatching { activity.store.save(activity.project) }
    }
