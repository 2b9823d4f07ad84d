/*
 * Edits one project, opened with the extra "project_id". The preview player plays the project's
 * source; project time maps to source time through the clip under the playhead (its trim start
 * plus the offset times its speed), and a ticker moves the playhead while playing, jumping to the
 * next clip at each clip's end. Each tool changes the project in place after pushing a deepCopy
 * snapshot on the undo stack, then changed() redraws the timeline, labels and text layer. The
 * project is written back through saveProject when the screen pauses; export hands the finished
 * file to finishExport.
 */
package com.belravik.videopro.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.ui.PlayerView

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belravik.videopro.R
import com.belravik.videopro.data.MediaUtils
import com.belravik.videopro.data.ProjectStore
import com.belravik.videopro.editor.Filters
import com.belravik.videopro.editor.TextRender
import com.belravik.videopro.editor.VideoExporter
import com.belravik.videopro.model.Clip
import com.belravik.videopro.model.MusicItem
import com.belravik.videopro.model.Project
import com.belravik.videopro.model.TextItem

import java.io.File
import java.util.ArrayDeque
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * Keeps the open project as shared, mutable state that the tools, the timeline listener, the
 * ticker and undo/redo all read and change in place. Three positions are kept in step with it:
 * playheadMs in project time, selected for the tools, and playingIndex for the player. An edit
 * runs in a fixed order: snapshot() first, so the undo stack holds the state before the change,
 * then the change itself, then changed(), which hands the project back to the views and player.
 * seekTo is the only path that moves the player, while showPlayhead only updates the labels,
 * timeline and text layer. Export saves this same project object, then polls the Transformer until
 * exporting turns false.
 */
class EditorActivity : AppCompatActivity() {

    /**
     * restore() replaces this object outright, so every holder of the old reference (the timeline)
     * must be handed the new one, which changed() does.
     */
    lateinit var project: Project
    lateinit var store: ProjectStore
    /** True from the start of an export until finishExport or the error ends it. */
    var exporting = false

    /**
     * Set only after the project loads; onDestroy checks isInitialized because onCreate can finish
     * before reaching it.
     */
    private lateinit var player: ExoPlayer
    private lateinit var timeline: TimelineView
    private lateinit var textLayer: FrameLayout
    private lateinit var txtTime: TextView
    private lateinit var txtClipInfo: TextView
    private lateinit var btnPlay: ImageButton

    /**
     * Runs both the 50 ms ticker and the 500 ms export progress poll; onDestroy removes everything
     * posted here.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Used as a stack: push and pollFirst both work at the front. Each entry is a full deepCopy of
     * the project, and no size limit is applied.
     */
    private val undoStack = ArrayDeque<Project>()
    private val redoStack = ArrayDeque<Project>()
    /** Snapshot taken at the first preview call of a trim drag, pushed when the drag commits. */
    private var trimSnapshot: Project? = null
    /**
     * Written only through showPlayhead, so the label, timeline and text layer always match it.
     */
    private var playheadMs = 0L
    /**
     * Index into project.clips that split, speed, filter, rotate and delete act on; it can go
     * stale when clips change, so each tool reads it through getOrNull.
     */
    private var selected = 0
    /** Index of the clip the player is in, so the ticker knows where its source range ends. */
    private var playingIndex = 0
    /**
     * Set by the touch listener on ACTION_DOWN and read by the click listener that follows it.
     */
    private var lastTouchY = 0f
    /** The texts and layer size that text_layer was last drawn for. */
    private var drawnTexts: Triple<List<TextItem>, Int, Int>? = null
    /**
     * Set by startExport; the cancel button and onDestroy cancel it.
     */
    private var transformer: Transformer? = null

    /**
     * OpenDocument gives null when the picker is cancelled. A new pick keeps the previous video
     * volume, then opens the music dialog on the new item.
     */
    private val pickAudio = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // A persisted grant lets the uri still be read after the app restarts; a provider that
            // refuses it throws, which is ignored.
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            snapshot()
            project.music = MusicItem(uri = uri.toString(), videoVolume = project.music?.videoVolume ?: 1f)
            changed()
            showMusicDialog()
        }
    }

    /**
     * Reposts itself every 50 ms only while the player is playing, so a pause stops it;
     * onIsPlayingChanged starts it again. E.g. clip 1 starts at project 5,000 ms with startMs
     * 10,000 and speed 2: player position 14,000 shows 5,000 + 4,000 / 2 = 7,000.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!player.isPlaying) return
            val clip = project.clips.getOrNull(playingIndex) ?: return
            val pos = player.currentPosition
            // The player holds the whole source, so past a clip's trim end it would play footage
            // outside the project. This jumps to the next clip, or pauses with the playhead at the
            // end after the last one.
            if (pos >= clip.endMs) {
                if (playingIndex < project.clips.lastIndex) seekTo(project.startOf(playingIndex + 1))
                else { player.pause(); seekTo(project.totalMs) }
            } else {
                showPlayhead(project.startOf(playingIndex) + ((pos - clip.startMs) / clip.speed).toLong())
            }
            handler.postDelayed(this, 50)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor)
        store = ProjectStore(this)
        // A missing extra or an unreadable file ends the screen. The return keeps project
        // uninitialized, which is why onPause checks it.
        val loaded = intent.getStringExtra("project_id")?.let { store.load(it) }
        if (loaded == null) {
            finish()
            return
        }
        project = loaded

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = project.name
        // Only a message: the project is written by onPause as the activity finishes.
        toolbar.setNavigationOnClickListener { toast(getString(R.string.saved)); finish() }
        toolbar.inflateMenu(R.menu.editor_menu)
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_undo -> { undo(); true }
                R.id.action_redo -> { redo(); true }
                else -> false
            }
        }

        timeline = findViewById(R.id.timeline)
        textLayer = findViewById(R.id.text_layer)
        txtTime = findViewById(R.id.txt_time)
        txtClipInfo = findViewById(R.id.txt_clip_info)
        btnPlay = findViewById(R.id.btn_play)
        val poster = findViewById<ImageView>(R.id.preview_poster)
        val loading = findViewById<View>(R.id.preview_loading)

        // The poster stands in for the preview until the player reports ready.
        project.clips.firstOrNull()?.let { clip ->
            lifecycleScope.launch {
                // The frame is read on the IO dispatcher and set on the main thread when the
                // coroutine resumes.
                withContext(Dispatchers.IO) { loadThumbnail(this@EditorActivity, clip) }?.let { poster.setImageBitmap(it) }
            }
        }
        player = ExoPlayer.Builder(this).build()
        findViewById<PlayerView>(R.id.player_view).player = player
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Hides the loading indicator and the poster only once the player can render.
                if (playbackState == Player.STATE_READY) {
                    loading.visibility = View.GONE
                    poster.visibility = View.GONE
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                btnPlay.setImageResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
                btnPlay.contentDescription = getString(if (isPlaying) R.string.pause else R.string.play)
                // Starts the ticker each time playback begins.
                if (isPlaying) handler.post(ticker)
            }
        })
        // The source is the player's only media item and the music is never added, so the preview
        // plays no music; trims are kept by seekTo and the ticker rather than by the player.
        player.setMediaItem(MediaItem.fromUri(Uri.parse(project.sourceUri)))
        player.prepare()

        btnPlay.setOnClickListener {
            if (player.isPlaying) player.pause()
            else {
                // Pressing play at the end starts again from the beginning.
                if (playheadMs >= project.totalMs) seekTo(0)
                player.play()
            }
        }

        timeline.project = project
        timeline.listener = object : TimelineView.Listener {
            override fun onSeek(projectMs: Long) = seekTo(projectMs)

            override fun onSelect(index: Int) {
                selected = index
                updateInfo()
            }

            // Preview calls (commit false) change the clip directly for live feedback, and the
            // first of a drag keeps the state before it. The commit call only pushes that snapshot
            // and calls changed(), keeping the values from the last preview. With no preview
            // calls, nothing is pushed.
            override fun onTrim(index: Int, newStartMs: Long, newEndMs: Long, commit: Boolean) {
                val clip = project.clips.getOrNull(index) ?: return
                if (commit) {
                    trimSnapshot?.let { pushUndo(it); trimSnapshot = null; changed() }
                    return
                }
                if (trimSnapshot == null) trimSnapshot = project.deepCopy()
                clip.startMs = newStartMs
                clip.endMs = newEndMs
                timeline.project = project
                updateInfo()
            }
        }

        // A tap on the text layer edits the shown text nearest to it.
        textLayer.setOnTouchListener { _, e -> if (e.action == MotionEvent.ACTION_DOWN) lastTouchY = e.y; false }
        textLayer.setOnClickListener {
            val h = textLayer.height.coerceAtLeast(1)
            // Compares each text's yFrac times the layer height with the touch; e.g. in a 1000 px
            // layer, yFrac 0.82 sits at 820, 120 px from a touch at 700. The height is kept at
            // least 1 before layout.
            visibleTexts().minByOrNull { abs(it.yFrac * h - lastTouchY) }?.let { showTextDialog(it) }
        }

        buildTools()
        // seekTo(0) sets playingIndex and the first clip's speed and effects; changed() then draws
        // everything.
        seekTo(0)
        changed()
    }

    override fun onPause() {
        super.onPause()
        if (::project.isInitialized) {
            // Pauses before saving, so the ticker stops and the project is saved as it stands.
            if (player.isPlaying) player.pause()
            saveProject(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the ticker and the export progress poll, so neither runs after the views are gone.
        handler.removeCallbacksAndMessages(null)
        transformer?.cancel()
        if (::player.isInitialized) player.release()
    }

    fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    // --- Tools ---
    private fun buildTools() {
        val row = findViewById<LinearLayout>(R.id.tools_row)
        // Each entry is label, icon, action; the list order is the order of the buttons in the
        // row.
        val tools = listOf(
            Triple(R.string.tool_split, R.drawable.ic_split, ::split),
            Triple(R.string.tool_speed, R.drawable.ic_speed, ::showSpeedDialog),
            Triple(R.string.tool_filter, R.drawable.ic_filter, ::showFilterDialog),
            Triple(R.string.tool_rotate, R.drawable.ic_rotate, ::rotate),
            Triple(R.string.tool_delete, R.drawable.ic_delete, ::deleteClip),
            Triple(R.string.tool_text, R.drawable.ic_text, { showTextDialog(null) }),
            Triple(R.string.tool_music, R.drawable.ic_music, ::music),
            Triple(R.string.tool_export, R.drawable.ic_export, ::showExportDialog)
        )
        for ((label, icon, action) in tools) {
            // The four-argument constructor applies R.style.ToolButton as the default style.
            row.addView(Button(this, null, 0, R.style.ToolButton).apply {
                text = getString(label)
                setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
                setOnClickListener { action() }
            })
        }
    }

    private fun split() {
        val clip = project.clips.getOrNull(selected) ?: return
        // The cut is in source time: the offset into the clip's output times its speed.
        val cut = clip.startMs + ((playheadMs - project.startOf(selected)) * clip.speed).toLong()
        // Both halves must keep more than MIN_CLIP_MS of source. E.g. a clip from 10,000 to 30,000
        // at speed 2 that starts at project 5,000, with the playhead at 8,000: cut = 10,000 +
        // 3,000 × 2 = 16,000, which passes.
        if (cut <= clip.startMs + MIN_CLIP_MS || cut >= clip.endMs - MIN_CLIP_MS) {
            toast(getString(R.string.nothing_to_split))
            return
        }
        snapshot()
        // The copy is made before endMs is shortened, because it takes its end from the original
        // clip.
        project.clips.add(selected + 1, clip.copy(startMs = cut))
        clip.endMs = cut
        changed()
    }

    private fun showSpeedDialog() {
        val clip = project.clips.getOrNull(selected) ?: return
        // A Float prints with its decimal point, e.g. 1f gives "1.0x".
        val labels = SPEEDS.map { String.format(Locale.US, "%sx", it) }.toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.tool_speed)
            .setSingleChoiceItems(labels, SPEEDS.indexOf(clip.speed)) { d, which ->
                snapshot()
                clip.speed = SPEEDS[which]
                changed()
                // The clip's output length changed, so the old project time may now fall
                // elsewhere; the player returns to the clip's start.
                seekTo(project.startOf(selected))
                d.dismiss()
            }.show()
    }

    private fun showFilterDialog() {
        val clip = project.clips.getOrNull(selected) ?: return
        val box = dialogBox()
        val presets = RadioGroup(this)
        // Radio ids start at 1, so the -1 of "nothing checked" maps to index -2 below and keeps
        // the old filter.
        Filters.presets.forEachIndexed { i, p ->
            presets.addView(RadioButton(this).apply { id = i + 1; text = p.label; isChecked = p.id == clip.filterId })
        }
        box.addView(presets)
        // Brightness runs from -1 to 1; contrast and saturation run from 0 to 2.
        val brightness = slider(box, R.string.brightness, clip.brightness, -1f, 1f)
        val contrast = slider(box, R.string.contrast, clip.contrast, 0f, 2f)
        val saturation = slider(box, R.string.saturation, clip.saturation, 0f, 2f)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.tool_filter)
            .setView(scroll(box))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save) { _, _ ->
                snapshot()
                Filters.presets.getOrNull(presets.checkedRadioButtonId - 1)?.let { clip.filterId = it.id }
                clip.brightness = brightness()
                clip.contrast = contrast()
                clip.saturation = saturation()
                changed()
            }.show()
    }

    private fun rotate() {
        val clip = project.clips.getOrNull(selected) ?: return
        snapshot()
        // Steps through 0, 90, 180 and 270, then back to 0.
        clip.rotation = (clip.rotation + 90) % 360
        changed()
    }

    private fun deleteClip() {
        // The last clip stays, so the project always has something to play.
        if (project.clips.size <= 1 || selected !in project.clips.indices) return
        snapshot()
        project.clips.removeAt(selected)
        // Needed when the last clip was removed, e.g. index 3 of 4 clips becomes 2.
        selected = selected.coerceAtMost(project.clips.lastIndex)
        changed()
        seekTo(project.startOf(selected))
    }

    /** Edits item, or a new text starting at the playhead when item is null. */
    private fun showTextDialog(item: TextItem?) {
        // A new item exists only in this dialog until save adds it to project.texts.
        val t = item ?: TextItem(startMs = playheadMs)
        val box = dialogBox()
        val input = EditText(this).apply { setText(t.text); setHint(R.string.text_hint); setTextColor(0xFFF5F5FA.toInt()) }
        box.addView(input)
        val fonts = choices(box, R.string.font, TextRender.fonts.map { it.second }, TextRender.fonts.indexOfFirst { it.first == t.fontId })
        val size = slider(box, R.string.size, t.sizeFrac, 0.03f, 0.2f)
        // The color buttons have empty labels and show only their tint.
        val colors = choices(box, R.string.color, COLORS.map { "" }, COLORS.indexOf(t.color))
        COLORS.forEachIndexed { i, c -> (colors.getChildAt(i) as RadioButton).buttonTintList = ColorStateList.valueOf(c) }
        val outline = slider(box, R.string.outline, t.outlineFrac, 0f, 0.2f)
        val positions = choices(box, R.string.position, listOf(getString(R.string.top), getString(R.string.center),
            getString(R.string.bottom)), POSITIONS.indexOfFirst { abs(it - t.yFrac) < 0.01f })
        val total = project.totalMs.toFloat()
        // The sliders have 100 steps, so times move in steps of a hundredth of the project; e.g.
        // 600 ms for a 60,000 ms project.
        val start = slider(box, R.string.start_time, t.startMs.toFloat(), 0f, total)
        // The end slider at its far right means "to the end of the project" (-1).
        val end = slider(box, R.string.end_time, project.textEndMs(t).toFloat(), 0f, total)
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.add_text)
            .setView(scroll(box))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save) { _, _ ->
                val text = input.text.toString().trim()
                // Saving empty text changes nothing and adds no item.
                if (text.isEmpty()) return@setPositiveButton
                // For an existing item t is the live object, so the snapshot must come before any
                // change to it.
                snapshot()
                t.text = text
                TextRender.fonts.getOrNull(fonts.checkedRadioButtonId - 1)?.let { t.fontId = it.first }
                t.sizeFrac = size()
                COLORS.getOrNull(colors.checkedRadioButtonId - 1)?.let { t.color = it }
                t.outlineFrac = outline()
                POSITIONS.getOrNull(positions.checkedRadioButtonId - 1)?.let { t.yFrac = it }
                t.startMs = start().toLong()
                // A slider at the far right (e.g. 60,000 of 60,000) stores -1; any other end is
                // kept at least 1 ms after the start.
                t.endMs = end().toLong().let { if (it >= project.totalMs) -1L else it.coerceAtLeast(t.startMs + 1) }
                // The edited item is looked up by id, since a snapshot may stand where it was.
                val i = project.texts.indexOfFirst { it.id == t.id }
                if (i >= 0) project.texts[i] = t else project.texts.add(t)
                changed()
            }
        // Only an existing text can be deleted; it is removed by id, as the edit is.
        if (item != null) dialog.setNeutralButton(R.string.tool_delete) { _, _ ->
            snapshot()
            project.texts.removeAll { it.id == item.id }
            changed()
        }
        dialog.show()
    }

    private fun music() {
        // Without music, the picker opens straight away; otherwise the dialog opens for the
        // current track.
        if (project.music == null) pickAudio.launch(arrayOf("audio/*")) else showMusicDialog()
    }

    private fun showMusicDialog() {
        val m = project.music ?: return
        val box = dialogBox()
        val musicVolume = slider(box, R.string.music_volume, m.musicVolume, 0f, 1f)
        val videoVolume = slider(box, R.string.video_volume, m.videoVolume, 0f, 1f)
        MaterialAlertDialogBuilder(this)
            .setTitle(m.name)
            .setView(box)
            .setNegativeButton(R.string.pick_audio) { _, _ -> pickAudio.launch(arrayOf("audio/*")) }
            .setNeutralButton(R.string.remove_music) { _, _ -> snapshot(); project.music = null; changed() }
            .setPositiveButton(R.string.save) { _, _ ->
                snapshot()
                project.music?.apply { this.musicVolume = musicVolume(); this.videoVolume = videoVolume() }
                changed()
            }.show()
    }

    // --- Export ---
    private fun showExportDialog() {
        // Keeps a second export from starting while one runs.
        if (exporting) return
        // Defaults to the last, largest resolution.
        var choice = VideoExporter.resolutions.size - 1
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.resolution)
            .setSingleChoiceItems(VideoExporter.resolutions.map { "${it}p" }.toTypedArray(), choice) { _, which -> choice = which }
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.export_start) { _, _ -> startExport(VideoExporter.resolutions[choice]) }
            .show()
    }

    private fun startExport(shortSide: Int) {
        // E.g. aspect "9:16" at 720 gives 720×1280.
        val (w, h) = VideoExporter.outputSize(project.aspect, shortSide)
        // E.g. 60 s at 1280×720 is estimated at 60 × 921,600 / 4 = 13,824,000 bytes, which
        // cacheDir must have free.
        if (cacheDir.usableSpace < VideoExporter.estimatedBytes(project, w, h)) {
            toast(getString(R.string.no_space))
            return
        }
        exporting = true
        // Writes the project before its composition is built.
        saveProject(this)
        // The timestamp keeps each export's file name distinct within the cache.
        val out = File(cacheDir, "export_${System.currentTimeMillis()}.mp4")
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.export_title)
            .setMessage(R.string.exporting)
            .setCancelable(false)
            .setNegativeButton(R.string.cancel) { _, _ -> transformer?.cancel(); exporting = false; out.delete() }
            .show()
        transformer = VideoExporter.export(this, project, w, h, out, object : Transformer.Listener {
            override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                // finishExport is a suspend call, so it runs in a coroutine tied to this activity.
                lifecycleScope.launch { finishExport(this@EditorActivity, dialog, out) }
            }

            // Clears the flag, closes the dialog and removes the partial output.
            override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
                exporting = false
                dialog.dismiss()
                out.delete()
                toast(getString(R.string.export_failed))
            }
        })
        // One holder is reused for every 500 ms poll; the message changes only when the
        // Transformer reports progress as available.
        val holder = ProgressHolder()
        handler.post(object : Runnable {
            override fun run() {
                if (!exporting) return
                if (transformer?.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE)
                    dialog.setMessage("${getString(R.string.exporting)} ${holder.progress}%")
                handler.postDelayed(this, 500)
            }
        })
    }

    /**
     * The read grant flag lets the app picked in the chooser open the uri.
     */
    fun showExportDone(uri: Uri) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.export_done)
            .setNegativeButton(R.string.ok, null)
            .setPositiveButton(R.string.share) { _, _ ->
                val send = Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(Intent.createChooser(send, getString(R.string.share)))
            }.show()
    }

    // --- Undo / redo ---
    private fun pushUndo(p: Project) {
        undoStack.push(p)
        // Any new edit clears redo, so redo only replays states undone since the last edit.
        redoStack.clear()
    }

    private fun snapshot() = pushUndo(project.deepCopy())

    private fun undo() = restore(undoStack, redoStack)

    private fun redo() = restore(redoStack, undoStack)

    private fun restore(from: ArrayDeque<Project>, to: ArrayDeque<Project>) {
        // An empty stack leaves everything as it is.
        val p = from.pollFirst() ?: return
        // The current state goes to the other stack, and the popped snapshot object itself becomes
        // the project.
        to.push(project.deepCopy())
        project = p
        // The restored project may have fewer clips; the lower bound 0 holds even if it has none.
        selected = selected.coerceIn(0, (project.clips.size - 1).coerceAtLeast(0))
        changed()
        // Keeps the playhead inside the restored project's length.
        seekTo(playheadMs.coerceAtMost(project.totalMs))
    }

    // --- Views ---
    private fun changed() {
        // Reassigned because restore may have replaced the project object.
        timeline.project = project
        timeline.selectedIndex = selected
        // The playing clip's speed or filter may just have changed, so the player takes them
        // again.
        project.clips.getOrNull(playingIndex)?.let(::playClipSettings)
        // The preview plays only the source, so only the video volume applies here.
        player.volume = project.music?.videoVolume ?: 1f
        updateInfo()
        showPlayhead(playheadMs)
    }

    private fun seekTo(projectMs: Long) {
        // locate gives the clip index and the offset into its output, or null, in which case
        // nothing moves. The source position is the trim start plus offset times speed; e.g.
        // offset 2,000 at speed 2 from startMs 10,000 gives 14,000.
        val (i, offset) = project.locate(projectMs) ?: return
        val clip = project.clips[i]
        playingIndex = i
        player.seekTo(clip.startMs + (offset * clip.speed).toLong())
        playClipSettings(clip)
        showPlayhead(projectMs.coerceIn(0, project.totalMs))
    }

    /** The speed and filter of the clip that the player is in. */
    private fun playClipSettings(clip: Clip) {
        player.setPlaybackSpeed(clip.speed)
        player.setVideoEffects(Filters.effectsFor(clip))
    }

    private fun showPlayhead(ms: Long) {
        playheadMs = ms
        timeline.playheadMs = ms
        txtTime.text = "${MediaUtils.formatTime(ms)} / ${MediaUtils.formatTime(project.totalMs)}"
        refreshTextLayer()
    }

    private fun updateInfo() {
        val clip = project.clips.getOrNull(selected) ?: return
        // e.g. clip 2 of 5, 0:04 long, at speed 2.0x, followed by its filter label.
        txtClipInfo.text = String.format(Locale.US, "مقطع %d/%d · %s · %sx · %s", selected + 1, project.clips.size,
            MediaUtils.formatTime(clip.outputMs), clip.speed, Filters.labelOf(clip.filterId))
    }

    /**
     * The start is inclusive and the end exclusive; textEndMs gives the real end for items stored
     * with -1.
     */
    private fun visibleTexts() = project.texts.filter { playheadMs >= it.startMs && playheadMs < project.textEndMs(it) }

    /**
     * Draws the texts shown at the playhead with TextRender, as the export will. The ticker calls
     * this every 50 ms, so it redraws only when those texts (copies, as items are edited in place)
     * or the layer's size changed.
     */
    private fun refreshTextLayer() {
        // Before layout the size is 0, so a 360×640 fallback keeps rendering possible.
        val w = textLayer.width.takeIf { it > 0 } ?: 360
        val h = textLayer.height.takeIf { it > 0 } ?: 640
        val texts = visibleTexts().map { it.copy() }
        // Triple equality compares the list contents and both sizes, so an unchanged set skips the
        // redraw.
        if (Triple(texts, w, h) == drawnTexts) return
        drawnTexts = Triple(texts, w, h)
        textLayer.removeAllViews()
        for (t in texts) {
            // Each text is a bitmap the size of the whole layer, laid out as the export lays it
            // over the output frame.
            textLayer.addView(ImageView(this).apply {
                setImageBitmap(TextRender.render(t, w, h, TextRender.typeface(this@EditorActivity, t.fontId)))
                contentDescription = t.text
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    // --- Dialog parts ---
    private fun dialogBox() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 24, 48, 0) }

    private fun scroll(view: View) = android.widget.ScrollView(this).apply { addView(view) }

    private fun label(box: LinearLayout, res: Int) = box.addView(TextView(this).apply {
        setText(res); setTextColor(0xFFA9A9BC.toInt()); setPadding(0, 16, 0, 4)
    })

    /** A labelled slider from min to max in 100 steps; the returned function reads its value. */
    private fun slider(box: LinearLayout, res: Int, value: Float, min: Float, max: Float): () -> Float {
        label(box, res)
        val bar = SeekBar(this).apply {
            this.max = 100
            // E.g. value 0.5 on -1..1 gives progress 75; values outside the range are clamped to
            // the ends.
            progress = (((value - min) / (max - min)) * 100).toInt().coerceIn(0, 100)
            contentDescription = getString(res)
        }
        box.addView(bar)
        // The value is read when the function is called, so save picks up the final slider
        // position.
        return { min + (max - min) * bar.progress / 100f }
    }

    /** A labelled row of radio buttons with ids 1..n, the one at checked (if any) checked. */
    private fun choices(box: LinearLayout, res: Int, labels: List<String>, checked: Int): RadioGroup {
        label(box, res)
        val group = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        labels.forEachIndexed { i, l -> group.addView(RadioButton(this).apply { id = i + 1; text = l }) }
        // Ids are the index plus 1, so a checked value of -1 checks nothing.
        if (checked >= 0) group.check(checked + 1)
        box.addView(group)
        return group
    }

    companion object {
        /**
         * Minimum source length of each half left by split.
         */
        private const val MIN_CLIP_MS = 300L
        private val SPEEDS = listOf(0.25f, 0.5f, 0.75f, 1f, 1.5f, 2f, 3f)
        private val COLORS = listOf(0xFFFFFFFF.toInt(), 0xFFFACC15.toInt(), 0xFFF472B6.toInt(),
            0xFF22D3EE.toInt(), 0xFF000000.toInt())
        /**
         * yFrac values for the top, center and bottom choices, in that order.
         */
        private val POSITIONS = listOf(0.15f, 0.5f, 0.82f)
    }
}
