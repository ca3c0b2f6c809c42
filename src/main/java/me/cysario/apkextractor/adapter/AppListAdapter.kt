/*
 * Backs a RecyclerView list of installed apps that can be narrowed by scope and search text,
 * sorted four ways, and switched between tapping to extract and multi-selection. The setters for
 * scope, sortOrder, searchQuery and apps each run applyFilter, which rebuilds filteredApps from
 * apps and redraws the whole list. Setting selectedApps instead sets mode, whose setter reports
 * the change through onModeChange and then runs applyFilter. View holders look up filteredApps by
 * adapter position, so clicks act on the list as currently filtered and sorted.
 */
package me.cysario.apkextractor.adapter

import android.content.Context
import android.support.design.widget.Snackbar
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import me.cysario.apkextractor.R
import me.cysario.apkextractor.model.AppInfo
import me.cysario.apkextractor.ui.EmptyView
import me.cysario.apkextractor.util.gigabyte
import me.cysario.apkextractor.util.kilobyte
import me.cysario.apkextractor.util.megabyte

class AppListAdapter(
        private val mContext: Context,
        private val mEmptyView: EmptyView,
        private val onModeChange: (Mode) -> Unit,
        private val extractApk: (AppInfo) -> Unit,
        private val shareApk: (AppInfo) -> Unit
) : RecyclerView.Adapter<AppListAdapter.AppViewHolder>() {

    enum class Scope {
        All, System, User
    }

    enum class SortOrder {
        Alpha, AlphaReverse, Size, SizeReverse
    }

    enum class Mode {
        Extract, Select
    }

    var scope = Scope.All
        set(value) {
            field = value
            applyFilter()
        }

    var sortOrder = SortOrder.Alpha
        set(value) {
            field = value
            applyFilter()
        }

    /**
     * The setter calls onModeChange even when the value is unchanged, then redraws so each row's
     * overlay matches the selection.
     */
    var mode = Mode.Extract
        set(value) {
            field = value
            onModeChange(value)
            applyFilter()
        }

    var searchQuery: String = ""
        set(value) {
            // Stored lowercased once, so every filter pass hands matchesQuery the same lowercased
            // text.
            field = value.toLowerCase()
            applyFilter()
        }

    var filteredApps = listOf<AppInfo>()
        private set

    var apps = listOf<AppInfo>()
        set(value) {
            field = value
            applyFilter()
        }

    /**
     * Each toggle replaces the whole list, which runs this setter. The first selection switches to
     * Select mode, and removing the last one returns to Extract; either way the mode setter
     * redraws the list.
     */
    var selectedApps = listOf<AppInfo>()
        set(value) {
            field = value
            mode = if (field.isEmpty()) Mode.Extract else Mode.Select
        }

    /**
     * With All, every app passes whatever its flags. System and User only match apps whose own
     * flag is set.
     */
    private fun matchesScope(appInfo: AppInfo) = when {
        scope == Scope.All -> true
        appInfo.systemApp && scope == Scope.System -> true
        appInfo.userApp && scope == Scope.User -> true
        else -> false
    }

    private fun sortApps(list: List<AppInfo>): List<AppInfo> {
        val comparator = when (sortOrder) {
            SortOrder.Alpha -> AlphaComparator()
            SortOrder.AlphaReverse -> AlphaReverseComparator()
            SortOrder.Size -> SizeComparator()
            SortOrder.SizeReverse -> SizeReverseComparator()
        }
        // sortedWith is stable, so apps that compare equal keep the order they had in apps.
        return list.sortedWith(comparator)
    }

    private fun applyFilter() {
        // An app is kept only if it passes both the search test and the scope test.
        val appList = apps.filterTo(mutableListOf(), {
            Log.d("ADAPTER", "matchesScope($scope) ${matchesScope(it)} matchesSearch($searchQuery) ${it.matchesQuery(searchQuery)} ${it.name}")
            it.matchesQuery(searchQuery) && matchesScope(it)
        })
        filteredApps = sortApps(appList)
        // The placeholder only shows while no apps are loaded at all
        mEmptyView.visibility = if(apps.isEmpty()) View.VISIBLE else View.GONE
        // The empty view is reset to placeholder mode on every pass, whatever mode it had before.
        mEmptyView.mode = EmptyView.Mode.Placeholder
        notifyDataSetChanged()
    }

    override fun getItemCount() = filteredApps.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return AppViewHolder(
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_app, parent, false)
        )
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        holder.bindApp(filteredApps[position])
    }

    inner class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.findViewById<ImageView>(R.id.share).setOnClickListener({
                // adapterPosition is read at click time, so the click maps to the app this row
                // shows now.
                shareApk(filteredApps[adapterPosition])
            })

            itemView.setOnClickListener({
                with(filteredApps[adapterPosition]) {
                    // Once anything is selected, taps toggle selection instead of starting an
                    // extraction.
                    if (mode == Mode.Extract) {
                        // LENGTH_INDEFINITE never times out, so the Snackbar stays until its
                        // action dismisses it.
                        Snackbar.make(mEmptyView, R.string.extracting, Snackbar.LENGTH_INDEFINITE)
                                .apply { setAction(R.string.dismiss, { _ -> dismiss() }) }
                                .show()
                        extractApk(this)
                    } else {
                        toggleSelection(this@AppViewHolder, this)
                    }
                }
            })

            // A long press toggles selection in either mode, which is how the first selection
            // moves the adapter from Extract to Select.
            itemView.setOnLongClickListener({
                toggleSelection(this@AppViewHolder, filteredApps[this.adapterPosition])
                true
            })
        }

        /**
         * Runs updateSelection on the given holder, so the overlay that changes belongs to that
         * holder's row.
         */
        fun toggleSelection(holder: AppViewHolder, app: AppInfo) {
            with(holder) {
                updateSelection(app)
            }
        }

        private fun updateSelection(app: AppInfo) {
            val overlay = itemView.findViewById<View>(R.id.itemOverlay)
            if (selectedApps.contains(app)) {
                selectedApps -= app
                // The overlay changes at once here; the selectedApps setter then also redraws
                // every row through mode.
                overlay.visibility = View.GONE
            } else {
                selectedApps += app
                overlay.visibility = View.VISIBLE
            }
        }

        fun bindApp(app: AppInfo) {
            with(itemView) {
                findViewById<ImageView>(R.id.icon).setImageDrawable(app.icon)
                findViewById<TextView>(R.id.name).text = app.name
                findViewById<TextView>(R.id.packageName).text = app.packageName

                // Converted to Double so the unit division keeps its fraction.
                val size = app.size.toDouble()

                // Uses the largest unit the size reaches. A size of at least megabyte but below
                // gigabyte is divided by megabyte and formatted with app_size_mb.
                findViewById<TextView>(R.id.data).text = when {
                    size < kilobyte -> mContext.getString(R.string.app_size_b).format(size)
                    size < megabyte -> mContext.getString(R.string.app_size_kb).format(size / kilobyte)
                    size < gigabyte -> mContext.getString(R.string.app_size_mb).format(size / megabyte)
                    else -> mContext.getString(R.string.app_size_gb).format(size / gigabyte)
                }

                // Set on every bind because a recycled row may still show another app's overlay.
                findViewById<View>(R.id.itemOverlay).visibility =
                        if (selectedApps.contains(app)) View.VISIBLE else View.GONE
            }
        }
    }

    class AlphaComparator : Comparator<AppInfo> {
        /**
         * Names are compared lowercased so letter case does not affect the order.
         */
        override fun compare(app1: AppInfo, app2: AppInfo) = compareValues(app1.name.toLowerCase(), app2.name.toLowerCase())
    }

    class AlphaReverseComparator : Comparator<AppInfo> {
        /**
         * Swapping the arguments reverses the order; SizeReverseComparator reverses by size the
         * same way.
         */
        override fun compare(app1: AppInfo, app2: AppInfo) = compareValues(app2.name.toLowerCase(), app1.name.toLowerCase())
    }

    class SizeComparator : Comparator<AppInfo> {
        override fun compare(app1: AppInfo, app2: AppInfo) = compareValues(app1.size, app2.size)
    }

    class SizeReverseComparator : Comparator<AppInfo> {
        override fun compare(app1: AppInfo, app2: AppInfo) = compareValues(app2.size, app1.size)
    }
}
