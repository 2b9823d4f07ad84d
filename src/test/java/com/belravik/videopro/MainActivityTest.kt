/*
 * Exercises the project list screen of MainActivity: the empty state, the sorted rows and their
 * badges, and creating a project from a picked video or a template card. It also covers the row
 * menu's rename, duplicate and delete, and navigation to the editor and the pro screen. Picking is
 * simulated by answering the ACTION_OPEN_DOCUMENT request the last click started. Loading and
 * saving hop off the main thread, so the tests poll with waitFor and waitForRows until the
 * RecyclerView or ProjectStore reflects the change. ProjectStore is read directly to confirm what
 * was written to disk.
 */
package com.belravik.videopro

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belravik.videopro.ads.Ads
import com.belravik.videopro.data.MediaUtils
import com.belravik.videopro.data.ProjectStore
import com.belravik.videopro.ui.EditorActivity
import com.belravik.videopro.ui.MainActivity
import com.belravik.videopro.ui.ProActivity
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * visible() lays out the window so the RecyclerView creates its child rows.
     */
    private fun start(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()

    private fun rows(a: MainActivity) = a.findViewById<RecyclerView>(R.id.projects_list)

    /**
     * childCount counts bound row views, so it reflects rows on screen rather than the data set.
     */
    private fun waitForRows(a: MainActivity, n: Int) = waitFor { rows(a).childCount == n }

    /** Answers the open-document request that the last click made with uri. */
    private fun pick(a: MainActivity, uri: android.net.Uri) {
        val request = shadowOf(a).nextStartedActivityForResult
        // Fails the test if the last click started anything other than an open-document request.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun startsOnTheEmptyListScreen() {
        val a = start()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.empty_state).visibility)
        assertEquals(View.GONE, rows(a).visibility)
        assertEquals("", a.findViewById<TextView>(R.id.projects_count).text.toString())
        // The templates row holds 4 cards.
        assertEquals(4, a.findViewById<LinearLayout>(R.id.templates_row).childCount)
    }

    @Test
    fun listsSavedProjectsNewestFirstWithTheirBadges() {
        val old = savedProject("قديم", 65_000)
        // The sleep keeps the two save times apart, so newest-first ordering is well defined.
        Thread.sleep(5)
        val new = savedProject("جديد")
        ProjectStore(app).saveThumb(new.id, android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888))
        // A file that is not valid JSON sits among the projects. The list must skip it and still
        // show only 2 rows.
        File(app.filesDir, "projects/broken.json").writeText("{not json")
        val a = start()
        waitForRows(a, 2)
        val first = rows(a).getChildAt(0)
        assertEquals("جديد", first.findViewById<TextView>(R.id.name).text)
        assertTrue(first.findViewById<TextView>(R.id.meta).text.startsWith("1 مقاطع · "))
        // The source is 1080x1920, so the aspect badge reads 9:16.
        assertEquals("9:16", first.findViewById<TextView>(R.id.badge_aspect).text)
        assertNotNull(first.findViewById<android.widget.ImageView>(R.id.thumb).drawable)
        // 65 000 ms is shown as 1:05.
        assertEquals("1:05", rows(a).getChildAt(1).findViewById<TextView>(R.id.badge_duration).text)
        assertEquals(old.id, ProjectStore(app).list()[1].id)
        assertEquals("2 مشروع", a.findViewById<TextView>(R.id.projects_count).text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.empty_state).visibility)
    }

    @Test
    fun newProjectFromAPickedVideoIsSavedAndOpened() {
        val a = start()
        a.findViewById<View>(R.id.fab_new).performClick()
        // A 1920x1080 source gives a 16:9 project.
        pick(a, video("clip.mp4", 8000, 1920, 1080))
        waitFor { shadowOf(a).peekNextStartedActivity()?.component?.className == EditorActivity::class.java.name }
        val p = ProjectStore(app).list().single()
        assertEquals(listOf(8000L, 1920L, 1080L, 0L), listOf(p.sourceDurationMs, p.sourceWidth.toLong(), p.sourceHeight.toLong(), p.clips[0].startMs))
        assertEquals("16:9", p.aspect)
        assertTrue(ProjectStore(app).thumbFile(p.id).exists())
        // The editor is opened only after the project and its thumbnail have been saved, with the
        // saved id as project_id.
        assertEquals(p.id, shadowOf(a).nextStartedActivity.getStringExtra("project_id"))
    }

    @Test
    fun anUnreadableVideoSavesNothing() {
        val a = start()
        a.findViewById<View>(R.id.fab_new).performClick()
        pick(a, android.net.Uri.fromFile(File(app.cacheDir, "not-a-video.txt").apply { writeText("x") }))
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("مش قادر أقرا الفيديو ده، جرّب فيديو تاني", ShadowToast.getTextOfLatestToast())
        assertTrue(ProjectStore(app).list().isEmpty())
        // A content uri that no provider serves yields null from videoInfo.
        assertNull(MediaUtils.videoInfo(app, android.net.Uri.parse("content://nowhere/1")))
    }

    @Test
    fun aTemplateCardGivesItsAspect() {
        val a = start()
        // Card 2 sets the aspect to 1:1 even though the picked video's default size is 1080x1920,
        // so the template's aspect wins over the source's.
        a.findViewById<LinearLayout>(R.id.templates_row).getChildAt(2).performClick()
        pick(a, video("square.mp4"))
        waitFor { ProjectStore(app).list().isNotEmpty() }
        assertEquals("1:1", ProjectStore(app).list().single().aspect)
    }

    @Test
    fun rowMenuRenamesDuplicatesAndDeletesAfterConfirmation() {
        val p = savedProject("أصل")
        val a = start()
        waitForRows(a, 1)
        // Menu item ids used here: 1 renames, 2 duplicates, 3 deletes.
        fun menu(item: Int) {
            rows(a).getChildAt(0).findViewById<View>(R.id.more).performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        }
        fun rename(name: String) {
            menu(1)
            val dialog = dialog()
            (dialog.findViewById<View>(androidx.appcompat.R.id.custom) as android.view.ViewGroup)
                .let { (it.getChildAt(0) as EditText).setText(name) }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // A blank name is rejected on the spot, so the name can be checked without waiting.
        rename("   ")
        assertEquals("أصل", ProjectStore(app).load(p.id)!!.name)
        rename("اسم جديد")
        waitFor { ProjectStore(app).load(p.id)!!.name == "اسم جديد" }

        menu(2)
        waitForRows(a, 2)
        val copy = ProjectStore(app).list().first { it.id != p.id }
        // The copy takes the current name with a suffix and equal clips.
        assertEquals("اسم جديد (نسخة)", copy.name)
        assertEquals(p.clips, copy.clips)

        menu(3)
        // Delete only asks first: the project is still stored until the dialog is confirmed.
        assertEquals(2, ProjectStore(app).list().size)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForRows(a, 1)
        assertEquals(1, ProjectStore(app).list().size)
    }

    @Test
    fun aRowTapOpensTheEditorAndProOpensTheProScreen() {
        val p = savedProject()
        // shownThisLaunch is static and outlives a single activity, so it is reset before the
        // screen starts.
        Ads.shownThisLaunch = false
        val a = start()
        // Running 1.2 s of main looper time lets the delayed ad step mark itself shown.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS)
        assertTrue(Ads.shownThisLaunch)
        waitForRows(a, 1)
        rows(a).getChildAt(0).performClick()
        val editor = shadowOf(a).nextStartedActivity
        assertEquals(EditorActivity::class.java.name, editor.component!!.className)
        assertEquals(p.id, editor.getStringExtra("project_id"))
        a.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_pro, 0)
        assertEquals(ProActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
