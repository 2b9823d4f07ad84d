/*
 * Publishes an exported file to the gallery on the IO dispatcher, then clears the exporting flag
 * and closes the dialog before reporting failure or success.
 */
package com.belravik.videopro.ui

import androidx.appcompat.app.AlertDialog

import com.belravik.videopro.R
import com.belravik.videopro.editor.VideoExporter

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun finishExport(activity: EditorActivity, dialog: AlertDialog, file: File) {
    val name = "VIDEO_PRO_${System.currentTimeMillis()}.mp4"
    val uri = withContext(Dispatchers.IO) {
        VideoExporter.publishToGallery(activity, file, name)
    }
    activity.exporting = false
    dialog.dismiss()
    if (uri == null) {
        activity.toast(activity.getString(R.string.export_failed))
    } else {
        // The local file is deleted only after publishing returned a uri; on failure it is
        // kept.
        runCatching { file.delete() }
        activity.showExportDone(uri)
    }
}
