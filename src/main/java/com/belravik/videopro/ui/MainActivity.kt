/*
 * Lists saved video projects and starts new ones from a picked video. onResume calls refresh,
 * which loads ProjectStore.list() off the main thread, hands the result to ProjectAdapter and
 * switches between the empty-state view and the list. The new-project button and each template
 * card launch the same document picker. pendingAspect, set just before each launch, carries the
 * chosen template's aspect into createProject, which reads the video's info, saves the project and
 * its thumbnail, then opens EditorActivity. Rename, duplicate and delete from a row's menu each
 * write through the store on the IO dispatcher and then call refresh.
 */
package com.belravik.videopro.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.belravik.videopro.R
import com.belravik.videopro.ads.Ads
import com.belravik.videopro.data.MediaUtils
import com.belravik.videopro.data.ProjectStore
import com.belravik.videopro.model.Project

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var store: ProjectStore
    private lateinit var adapter: ProjectAdapter
    private lateinit var list: RecyclerView
    private lateinit var empty: View
    private lateinit var loading: View
    /**
     * Aspect ratio chosen by a template card, or null for the plain new button. It is read only
     * when the picker result arrives, so it must be set before every launch; it is kept in the
     * saved state so a recreated activity still has it.
     */
    private var pendingAspect: String? = null

    /**
     * Registered as a field so registration happens before the activity starts, as the Activity
     * Result API requires; a cancelled pick delivers null and is ignored.
     */
    private val pickVideo = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) createProject(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        pendingAspect = savedInstanceState?.getString("pendingAspect")

        store = ProjectStore(this)
        list = findViewById(R.id.projects_list)
        empty = findViewById(R.id.empty_state)
        loading = findViewById(R.id.loading)

        // Row taps open the editor by project id; the overflow button passes its own view so the
        // popup can anchor to it.
        adapter = ProjectAdapter({ openEditor(it.id) }, ::showProjectMenu)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.inflateMenu(R.menu.main_menu)
        toolbar.setOnMenuItemClickListener {
            if (it.itemId == R.id.action_pro) {
                startActivity(Intent(this, ProActivity::class.java))
                true
            } else false
        }

        // Load ads and show an interstitial once per launch.
        Ads.init(this)
        Ads.preloadInterstitial(this)
        Ads.preloadRewarded(this)
        // The flag lives on Ads, not on the activity, and is set when the interstitial shows, so a
        // recreated MainActivity shows none once it has. An activity that closed or was destroyed
        // during the 1200 ms wait skips it, and the recreated one shows it instead.
        if (!Ads.shownThisLaunch) {
            list.postDelayed({
                if (!isFinishing && !isDestroyed && !Ads.shownThisLaunch) {
                    Ads.shownThisLaunch = true
                    Ads.showInterstitial(this) {}
                }
            }, 1200)
        }

        findViewById<ExtendedFloatingActionButton>(R.id.fab_new).setOnClickListener {
            // Cleared so an aspect left over from an earlier template tap does not carry into a
            // plain new project.
            pendingAspect = null
            // launch throws when no app can handle the open-document request; runCatching turns
            // that into a toast instead of a crash.
            if (runCatching { pickVideo.launch(arrayOf("video/*")) }.isFailure)
                toast("مفيش تطبيق معرض متاح")
        }
        buildTemplates()
    }

    override fun onResume() {
        super.onResume()
        // Reloading here, not only in onCreate, picks up changes made in the editor when the user
        // comes back to this screen.
        refresh()
    }

    // Kept across recreation while the picker is open, so the template's aspect still applies.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("pendingAspect", pendingAspect)
    }

    // Quick templates. A tap opens the picker, then creates the project in that
    // template's aspect ratio.
    private fun buildTemplates() {
        val row = findViewById<LinearLayout>(R.id.templates_row)
        // Each entry is aspect, label and icon; the aspect string is both shown on the card and
        // copied into pendingAspect on tap.
        val templates = listOf(
            Triple("9:16", "ريلز / تيك توك", R.drawable.ic_movie),
            Triple("16:9", "يوتيوب", R.drawable.ic_movie),
            Triple("1:1", "منشور مربع", R.drawable.ic_movie),
            Triple("4:5", "انستجرام", R.drawable.ic_movie)
        )
        for ((aspect, label, icon) in templates) {
            // Cards are built in code rather than inflated, each a horizontal row of a tinted icon
            // followed by a two-line text column.
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = ContextCompat.getDrawable(context, R.drawable.bg_template)
                setPadding(dp(14), dp(10), dp(14), dp(10))
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    pendingAspect = aspect
                    if (runCatching { pickVideo.launch(arrayOf("video/*")) }.isFailure)
                        toast("مفيش تطبيق معرض متاح")
                }
            }
            card.addView(ImageView(this).apply {
                setImageResource(icon)
                setColorFilter(0xFF8B5CF6.toInt())
                layoutParams = LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginEnd = dp(8) }
            })
            card.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(this@MainActivity).apply {
                    text = label
                    setTextColor(0xFFF5F5FA.toInt())
                    textSize = 13f
                })
                addView(TextView(this@MainActivity).apply {
                    text = aspect
                    setTextColor(0xFFA9A9BC.toInt())
                    textSize = 11f
                })
            })
            row.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { marginEnd = dp(10) })
        }
    }

    /**
     * Converts dp to pixels by truncation, for example 14 dp at density 2.75 gives 38.5, which
     * becomes 38 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun refresh() {
        lifecycleScope.launch {
            // Only store.list() runs on IO; the view updates after it resume on the main thread
            // through lifecycleScope, which also cancels the work if the activity is destroyed.
            val projects = withContext(Dispatchers.IO) { store.list() }
            adapter.submit(projects)
            // The count label is blanked rather than showing zero, and exactly one of the empty
            // state and the list is visible.
            findViewById<TextView>(R.id.projects_count).text =
                if (projects.isEmpty()) "" else "${projects.size} مشروع"
            empty.visibility = if (projects.isEmpty()) View.VISIBLE else View.GONE
            list.visibility = if (projects.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    private fun createProject(uri: Uri) {
        loading.visibility = View.VISIBLE
        // persist read access to the picked video
        runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }

        lifecycleScope.launch {
            // A null result means the video could not be read, so the spinner is hidden and
            // nothing is saved.
            val info = withContext(Dispatchers.IO) { MediaUtils.videoInfo(this@MainActivity, uri) }
            if (info == null) {
                loading.visibility = View.GONE
                toast("مش قادر أقرا الفيديو ده، جرّب فيديو تاني")
                return@launch
            }
            // Locale.US keeps the digits of the default project name in ASCII whatever the device
            // locale is.
            val date = SimpleDateFormat("dd/MM HH:mm", Locale.US).format(Date())
            val project = Project.newFromVideo(uri.toString(), "فيديو $date", info.durationMs, info.width, info.height)
            // Overrides the aspect set by newFromVideo, and only when the pick came from a
            // template card.
            pendingAspect?.let { project.aspect = it }
            val thumb = withContext(Dispatchers.IO) {
                // The thumbnail frame is taken at a tenth of the duration, for example 500 ms into
                // a 5000 ms clip.
                MediaUtils.thumbnail(this@MainActivity, uri, info.durationMs / 10)
            }
            // The project and its thumbnail are both written before the editor is started with the
            // project id.
            withContext(Dispatchers.IO) {
                store.save(project)
                if (thumb != null) store.saveThumb(project.id, thumb)
            }
            loading.visibility = View.GONE
            refresh()
            openEditor(project.id)
        }
    }

    private fun openEditor(id: String) {
        startActivity(Intent(this, EditorActivity::class.java).putExtra("project_id", id))
    }

    private fun showProjectMenu(anchor: View, project: Project) {
        val popup = PopupMenu(this, anchor)
        // Item ids 1 to 3 are matched in the listener below, and the order argument fixes their
        // display order.
        popup.menu.add(0, 1, 0, getString(R.string.rename))
        popup.menu.add(0, 2, 1, getString(R.string.duplicate))
        popup.menu.add(0, 3, 2, getString(R.string.delete))
        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                1 -> renameProject(project)
                // The copy is written on IO, and refresh then adds it to the list.
                2 -> lifecycleScope.launch { withContext(Dispatchers.IO) { store.duplicate(project) }; refresh() }
                3 -> confirmDelete(project)
            }
            // Returning true for every item marks the click as handled.
            true
        }
        popup.show()
    }

    private fun renameProject(project: Project) {
        val input = EditText(this).apply {
            setText(project.name)
            setTextColor(0xFFF5F5FA.toInt())
            setPadding(40, 24, 40, 24)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.rename)
            .setView(input)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save) { _, _ ->
                val name = input.text.toString().trim()
                // A blank or whitespace-only name is ignored and the dialog just closes. Otherwise
                // the Project is changed in place and then saved.
                if (name.isNotEmpty()) {
                    project.name = name
                    lifecycleScope.launch { withContext(Dispatchers.IO) { store.save(project) }; refresh() }
                }
            }.show()
    }

    private fun confirmDelete(project: Project) {
        // Deletion happens only after confirmation; the store removes the project by id, and the
        // list then reloads.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.delete)
            .setMessage("تحذف «${project.name}»؟ التعديلات هتضيع.")
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete) { _, _ ->
                lifecycleScope.launch { withContext(Dispatchers.IO) { store.delete(project.id) }; refresh() }
            }.show()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    // --- Adapter ---
    private inner class ProjectAdapter(
        val onClick: (Project) -> Unit,
        val onMore: (View, Project) -> Unit
    ) : RecyclerView.Adapter<ProjectAdapter.Holder>() {
        // The adapter keeps its own list of rows, and submit replaces that list wholesale.
        private val items = mutableListOf<Project>()

        fun submit(newItems: List<Project>) {
            // notifyDataSetChanged rebinds every visible row, because no per-item diff is
            // computed.
            items.clear(); items.addAll(newItems); notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_project, parent, false)
            return Holder(v)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val project = items[position]
            holder.name.text = project.name
            // An Arabic locale is used for month names, and updatedAt is read as epoch
            // milliseconds.
            val date = SimpleDateFormat("dd MMM yyyy · HH:mm", Locale("ar")).format(Date(project.updatedAt))
            holder.meta.text = "${project.clips.size} مقاطع · $date"
            holder.badgeAspect.text = project.aspect
            holder.badgeDuration.text = MediaUtils.formatTime(project.totalMs)
            // The image is cleared when the file is missing or fails to decode, so a recycled
            // holder never keeps a previous project's thumbnail.
            val thumbFile = store.thumbFile(project.id)
            if (thumbFile.exists()) {
                BitmapFactory.decodeFile(thumbFile.absolutePath)?.let { holder.thumb.setImageBitmap(it) }
                    ?: holder.thumb.setImageDrawable(null)
            } else {
                holder.thumb.setImageDrawable(null)
            }
            // Listeners are reassigned on every bind so that a recycled holder acts on the project
            // it currently shows.
            holder.itemView.setOnClickListener { onClick(project) }
            holder.more.setOnClickListener { onMore(it, project) }
        }

        // Views are looked up once when the holder is created, so binding does not repeat
        // findViewById.
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val thumb: ImageView = view.findViewById(R.id.thumb)
            val name: TextView = view.findViewById(R.id.name)
            val meta: TextView = view.findViewById(R.id.meta)
            val more: ImageButton = view.findViewById(R.id.more)
            val badgeAspect: TextView = view.findViewById(R.id.badge_aspect)
            val badgeDuration: TextView = view.findViewById(R.id.badge_duration)
        }
    }
}
