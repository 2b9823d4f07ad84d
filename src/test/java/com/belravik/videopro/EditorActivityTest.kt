/*
 * Drives EditorActivity under Robolectric on a freshly saved 10 s project and checks each editing
 * tool through what a user touches: the timeline, the tool buttons, the toolbar menu and the
 * dialogs the tools open. Taps and drags reach the timeline as raw MotionEvents whose x is derived
 * from the project's length, so seek and the trim drags need the real width that visible() lays
 * out. Results are read back from a.project, from the player's media item, effects and volume, and
 * from ProjectStore after a pause. The dialog helpers read the latest shown dialog, so a tool must
 * be opened before its dialog is touched.
 */
package com.belravik.videopro

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.belravik.videopro.data.ProjectStore
import com.belravik.videopro.editor.MatrixRgb
import com.belravik.videopro.ui.EditorActivity
import com.belravik.videopro.ui.TimelineView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditorActivityTest {

    /**
     * JUnit builds a new instance for each test, so each test saves its own 10 000 ms project
     * before the activity is built.
     */
    private val id = savedProject("تعديل", 10_000).id

    /**
     * Only the controller is built here; the lifecycle runs when a test calls open() or setup().
     */
    private val editor = Robolectric.buildActivity(EditorActivity::class.java,
        Intent(app, EditorActivity::class.java).putExtra("project_id", id))

    /**
     * visible() attaches the window so the timeline gets a measured width, which seek and the trim
     * math divide by.
     */
    private fun open(): EditorActivity = editor.setup().visible().get()

    /**
     * Recurses depth first and returns only leaf views, so ViewGroups themselves never appear in
     * the result.
     */
    private fun all(v: View): List<View> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)

    private inline fun <reified T : View> views(v: View): List<T> = all(v).filterIsInstance<T>()

    /**
     * Taps the timeline at the x for ms. The track is inset 10dp on each side, so its usable width
     * is width minus 20dp. For example, at density 1, a width of 1000 px and totalMs 10 000, ms
     * 4000 gives x = 10 + 980 * 4000 / 10 000 = 402. The current project.totalMs is used, so after
     * a speed change the same ms maps further right.
     */
    private fun EditorActivity.seek(ms: Long) {
        val t = findViewById<TimelineView>(R.id.timeline)
        val x = 10f * resources.displayMetrics.density + (t.width - 20f * resources.displayMetrics.density) * ms / project.totalMs
        t.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 60f, 0))
        t.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 60f, 0))
    }

    /**
     * The cast to ExoPlayer gives access to videoEffects and volume, which the tests read.
     */
    private fun player(a: EditorActivity) = a.findViewById<PlayerView>(R.id.player_view).player as ExoPlayer

    @Test
    fun opensTheProjectWithPosterPlayerTimeAndTimeline() {
        // setup() without visible(): the poster and player checks need no layout.
        val a = editor.setup().get()
        waitFor { a.findViewById<android.widget.ImageView>(R.id.preview_poster).drawable != null }
        assertEquals(View.GONE, a.findViewById<View>(R.id.preview_loading).visibility)
        assertEquals(a.project.sourceUri, player(a).currentMediaItem!!.uri.toString())
        assertEquals("0:00 / 0:10", a.findViewById<TextView>(R.id.txt_time).text)
        assertTrue(a.findViewById<TextView>(R.id.txt_clip_info).text.startsWith("مقطع 1/1"))
        assertEquals(a.project, a.findViewById<TimelineView>(R.id.timeline).project)
    }

    @Test
    fun playsSeeksSplitsAndTrimsWithUndoAndRedo() {
        val a = open()
        // At playhead 0 there is nothing to split, so the tool only shows a toast.
        a.tool(R.string.tool_split)
        assertEquals(a.getString(R.string.nothing_to_split), ShadowToast.getTextOfLatestToast())
        a.findViewById<View>(R.id.btn_play).performClick()
        // Advances the main looper clock by 2.1 s of playback, so the time label moves to 0:02.
        ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertTrue(player(a).isPlaying)
        assertTrue(a.findViewById<TextView>(R.id.txt_time).text.startsWith("0:02"))
        a.findViewById<View>(R.id.btn_play).performClick()
        assertFalse(player(a).isPlaying)

        a.seek(4000)
        a.tool(R.string.tool_split)
        assertEquals(2, a.project.clips.size)
        val cut = a.project.clips[0].endMs
        assertEquals(cut, a.project.clips[1].startMs)
        // A split only divides a clip, so the total stays at 10 000 ms.
        assertEquals(10_000L, a.project.totalMs)

        // Trim: a drag on the selected clip's right handle, committed on release.
        a.seek(1000)
        val t = a.findViewById<TimelineView>(R.id.timeline)
        val d = a.resources.displayMetrics.density
        val edge = 10f * d + (t.width - 20f * d) * cut / 10_000f
        t.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, edge, 60f, 0))
        // Drags left by a tenth of the track, which is about 1000 ms on this 10 s project.
        t.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, edge - (t.width - 20f * d) / 10, 60f, 0))
        // The release point is back on the edge, yet the test expects a shorter clip: the value
        // reached during the move is what gets kept.
        t.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, edge, 60f, 0))
        val trimmed = a.project.clips[0].endMs
        assertTrue(trimmed < cut)

        val menu = a.findViewById<Toolbar>(R.id.toolbar).menu
        // The undo stack holds two steps: the first undo reverts the trim and the second reverts
        // the split. The two redos then reapply both steps in order.
        menu.performIdentifierAction(R.id.action_undo, 0)
        assertEquals(cut, a.project.clips[0].endMs)
        menu.performIdentifierAction(R.id.action_undo, 0)
        assertEquals(1, a.project.clips.size)
        menu.performIdentifierAction(R.id.action_redo, 0)
        menu.performIdentifierAction(R.id.action_redo, 0)
        assertEquals(trimmed, a.project.clips[0].endMs)

        // A drag past the clip's start stops 300 ms after it.
        val right = 10f * d + (t.width - 20f * d) * trimmed / a.project.totalMs
        t.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right, 60f, 0))
        // x = 0 lies left of the track inset, so it maps before the clip's start at 0 ms.
        t.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0f, 60f, 0))
        t.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 60f, 0))
        assertEquals(300L, a.project.clips[0].endMs)
    }

    @Test
    fun speedFilterRotateAndDeleteChangeTheSelectedClip() {
        val a = open()
        a.tool(R.string.tool_speed)
        // Item 5 of the speed list sets 2x, which halves the 10 000 ms project to 5000.
        dialog().listView.performItemClick(null, 5, 0)
        assertEquals(2f, a.project.clips[0].speed)
        assertEquals(5000L, a.project.totalMs)

        a.tool(R.string.tool_filter)
        views<RadioButton>(dialog().window!!.decorView).first { it.text == "أبيض وأسود" }.performClick()
        // All three sliders are set to 75. The resulting brightness, contrast and saturation are
        // checked below.
        views<SeekBar>(dialog().window!!.decorView).forEach { it.progress = 75 }
        press(AlertDialog.BUTTON_POSITIVE)
        val clip = a.project.clips[0]
        assertEquals(listOf("bw", 0.5f, 1.5f, 1.5f), listOf(clip.filterId, clip.brightness, clip.contrast, clip.saturation))
        // The player carries 4 video effects for this clip. The last one is the colour matrix.
        assertEquals(4, player(a).videoEffects.size)
        // Pure red, the matrix's first column, comes out grey.
        val red = (player(a).videoEffects.last() as MatrixRgb).getMatrix(0, false).take(3)
        assertEquals(listOf(0.2126f, 0.2126f, 0.2126f), red)

        a.tool(R.string.tool_rotate)
        assertEquals(90, a.project.clips[0].rotation)
        // Deleting the only clip leaves it in place.
        a.tool(R.string.tool_delete)
        assertEquals(1, a.project.clips.size)
        // 2500 ms is the midpoint of the now 5000 ms project, so the split creates a second clip
        // that delete can remove.
        a.seek(2500)
        a.tool(R.string.tool_split)
        a.tool(R.string.tool_delete)
        assertEquals(1, a.project.clips.size)
    }

    @Test
    fun textsAreAddedEditedShownAndTimed() {
        val a = open()
        a.tool(R.string.tool_text)
        val box = dialog().window!!.decorView
        views<EditText>(box).single().setText("مرحبا")
        views<RadioButton>(box).first { it.text == "أميري" }.performClick()
        views<RadioButton>(box).first { it.text == a.getString(R.string.top) }.performClick()
        // The last slider sets the text's duration: 50 gives endMs 5000 from a start of 0.
        views<SeekBar>(box).last().progress = 50
        press(AlertDialog.BUTTON_POSITIVE)
        val t = a.project.texts.single()
        assertEquals(listOf("مرحبا", "amiri", 0.15f, 0L, 5000L), listOf(t.text, t.fontId, t.yFrac, t.startMs, t.endMs))
        val layer = a.findViewById<FrameLayout>(R.id.text_layer)
        assertEquals("مرحبا", layer.getChildAt(0).contentDescription)
        // 6000 ms is past the text's end at 5000, so the layer removes its view.
        a.seek(6000)
        assertEquals(0, layer.childCount)

        a.seek(1000)
        // A tap on the layer at 1000 ms reopens the text shown there for editing.
        layer.performClick()
        views<EditText>(dialog().window!!.decorView).single().setText("أهلا")
        // Slider at its maximum stores endMs as -1, as asserted below.
        views<SeekBar>(dialog().window!!.decorView).last().progress = 100
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("أهلا", -1L), listOf(a.project.texts.single().text, a.project.texts.single().endMs))
        layer.performClick()
        // The neutral button of the edit dialog deletes the text.
        press(AlertDialog.BUTTON_NEUTRAL)
        assertTrue(a.project.texts.isEmpty())
    }

    @Test
    fun musicIsPickedMixedAndRemovedThenSavedToTheList() {
        val a = open()
        a.tool(R.string.tool_music)
        // The music tool first launches a picker for a result. The chosen uri is returned as if
        // the picker had answered.
        val request = shadowOf(a).nextStartedActivityForResult
        val song = video("song.mp3")
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(song))
        views<SeekBar>(dialog().window!!.decorView).forEach { it.progress = 30 }
        press(AlertDialog.BUTTON_POSITIVE)
        val m = a.project.music!!
        assertEquals(listOf(song.toString(), 0.3f, 0.3f), listOf(m.uri, m.musicVolume, m.videoVolume))
        // The video volume of 0.3 is applied to the preview player.
        assertEquals(0.3f, player(a).volume)

        a.tool(R.string.tool_music)
        press(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(null, a.project.music)
        a.tool(R.string.tool_rotate)
        // Pausing the activity writes the project, so the rotation can be read back from a new
        // ProjectStore.
        editor.pause()
        assertEquals(90, ProjectStore(app).load(id)!!.clips[0].rotation)
        assertNotNull(ProjectStore(app).list().single { it.id == id })

        // A failed write is told, not passed over.
        File(app.filesDir, "projects/$id.json").run { delete(); mkdir() }
        editor.resume().pause()
        assertEquals(a.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast())
    }
}
