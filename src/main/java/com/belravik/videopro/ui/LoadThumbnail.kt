/*
 * Grabs a frame from the project's source video at the clip's start time, possibly null.
 */
package com.belravik.videopro.ui

import android.graphics.Bitmap
import android.net.Uri

import com.belravik.videopro.data.MediaUtils
import com.belravik.videopro.model.Clip

fun loadThumbnail(activity: EditorActivity, clip: Clip): Bitmap? = MediaUtils.thumbnail(activity, Uri.parse(activity.project.sourceUri), clip.startMs)
