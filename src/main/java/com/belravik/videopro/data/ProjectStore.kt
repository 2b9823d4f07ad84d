/*
 * Keeps each project as a JSON file, <id>.json, with its thumbnail, <id>.jpg, in the app's private
 * "projects" folder. list() reads every JSON file, skips any that fails to parse and orders the
 * rest newest first by updatedAt, which save() stamps on every write.
 */
package com.belravik.videopro.data

import android.content.Context
import android.graphics.Bitmap
import com.belravik.videopro.model.Project
import java.io.File
import java.util.UUID
import org.json.JSONObject

class ProjectStore(context: Context) {

    private val dir = File(context.filesDir, "projects").apply { mkdirs() }

    private fun projectFile(id: String) = File(dir, "$id.json")

    fun thumbFile(id: String) = File(dir, "$id.jpg")

    fun list(): List<Project> =
        (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { f -> load(f.nameWithoutExtension) }
            .sortedByDescending { it.updatedAt }

    fun load(id: String): Project? =
        runCatching { Project.fromJson(JSONObject(projectFile(id).readText())) }.getOrNull()

    fun save(project: Project) {
        project.updatedAt = System.currentTimeMillis()
        projectFile(project.id).writeText(project.toJson().toString())
    }

    fun saveThumb(id: String, bitmap: Bitmap) {
        thumbFile(id).outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
    }

    /** Saves a copy under a new id and name, with a copy of the thumbnail when there is one. */
    fun duplicate(project: Project): Project {
        val copy = project.deepCopy().apply {
            id = UUID.randomUUID().toString()
            name = "${project.name} (نسخة)"
            createdAt = System.currentTimeMillis()
        }
        save(copy)
        if (thumbFile(project.id).exists()) thumbFile(project.id).copyTo(thumbFile(copy.id), overwrite = true)
        return copy
    }

    fun delete(id: String) {
        projectFile(id).delete()
        thumbFile(id).delete()
    }
}
