/*
 * Shows the installed apps in a list and lets the user search, sort, filter, select, extract,
 * share and clear the cache. AppListAdapter holds the list state (apps, selection, mode, sort
 * order, scope, search query), and this activity only changes that state and calls
 * notifyDataSetChanged. The app list loads only once write-storage permission is granted, either
 * straight from onCreate or later in onRequestPermissionsResult. Each background job runs on the
 * io scheduler, delivers its result on the main thread and is registered through addDisposable.
 * Select mode controls whether the floating button is shown and which home icon appears; the
 * button extracts the selected apps.
 */
package me.cysario.apkextractor.ui

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import me.cysario.apkextractor.R
import me.cysario.apkextractor.adapter.AppListAdapter
import me.cysario.apkextractor.model.AppInfo
import me.cysario.apkextractor.task.ApkExtractor
import me.cysario.apkextractor.task.InstalledAppsLoader
import me.cysario.apkextractor.task.OpenMarketListener
import me.cysario.apkextractor.task.SimpleTextWatcher
import java.io.File

/**
 * Implements the popup listener so that both the sort popup and the visibility popup send their
 * item clicks back to onMenuItemClick.
 */
class MainActivity: BaseActivity(), PopupMenu.OnMenuItemClickListener {
  /**
   * Alias of this, so the lambdas and anonymous objects below can pass the activity as a Context
   * without a qualified this.
   */
  private val activity: MainActivity = this
  /**
   * Assigned in onCreate. The item decoration, the text watcher and every handler below read it,
   * so none of them may run before onCreate has set it.
   */
  private lateinit var adapter: AppListAdapter
  /**
   * Used by both extractApps and clearCache; a later call replaces the reference, and each onNext
   * dismisses whatever dialog the field holds at that moment.
   */
  private var progressDialog: ProgressDialog? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)

    val emptyView = findViewById(R.id.emptyView) as EmptyView
    // The adapter decides when to call its three callbacks: a change of selection mode, a request
    // to extract one app, and a request to share one app.
    adapter = AppListAdapter(this,emptyView,{ mode -> onModeChange(mode) },
        { app -> extractApk(app) },
        { app -> shareApk(app) })

    setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)

    // The search icon is the default home indicator; onModeChange clears it in Select mode, and
    // every path that leaves Select mode sets it again.
    supportActionBar?.let {
      it.setDisplayHomeAsUpEnabled(true)
      it.setHomeAsUpIndicator(R.drawable.ic_search)
    }

    (findViewById(R.id.fab) as FloatingActionButton).hide()
    (findViewById(R.id.fab) as FloatingActionButton).setOnClickListener {
      // The button starts hidden and appears only through onModeChange or select-all; a click
      // extracts the current selection and hides the button again.
      extractApps(adapter.selectedApps)
      (findViewById(R.id.fab) as FloatingActionButton).hide()
    }

    (findViewById(R.id.appsRecyclerView) as RecyclerView).setHasFixedSize(true)
    (findViewById(R.id.appsRecyclerView) as RecyclerView).setLayoutManager(LinearLayoutManager(activity))
    (findViewById(R.id.appsRecyclerView) as RecyclerView).addItemDecoration(object: RecyclerView.ItemDecoration() {
      // Only the last adapter position gets an offset: with 10 items that is position 9. With no
      // adapter the count becomes 0, so the target is -1, which no real position can match.
      override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Leave room below the last item so the button does not cover it while apps are selected
        if (parent.getChildAdapterPosition(view) == (parent.getAdapter()?.itemCount ?: 0) - 1) {
          // The selection is read again whenever offsets are recomputed, such as after
          // notifyDataSetChanged; with nothing selected, outRect is left as it is.
          if (!adapter.selectedApps.isEmpty()) {
            val typedValue = TypedValue()
            // With resolveRefs set to true, a theme reference is followed to the final dimension,
            // and getDimension turns it into pixels for this display; toInt truncates the result.
            theme.resolveAttribute(R.attr.listPreferredItemHeightLarge, typedValue, true)
            outRect.bottom = typedValue.getDimension(resources.displayMetrics).toInt()
          }
        }
      }
    })
    (findViewById(R.id.appsRecyclerView) as RecyclerView).adapter = adapter

    (findViewById(R.id.search) as EditText).addTextChangedListener(object: SimpleTextWatcher() {
      // Every edit sends the whole field text to the adapter, and any filtering happens there.
      override fun afterTextChanged(editable: Editable) {
        adapter.searchQuery = (findViewById(R.id.search) as EditText).text.toString()
      }
    })

    // Apps load only when write-storage permission is already granted; otherwise the system
    // prompt's answer comes back to onRequestPermissionsResult with PERMISSION_REQUEST_WRITE.
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      loadApps()
    } else {
      ActivityCompat.requestPermissions(activity,
          arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
          MainActivity.PERMISSION_REQUEST_WRITE)
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int,
                                          permissions: Array<String>, grantResults: IntArray) {
    when (requestCode) {
      MainActivity.PERMISSION_REQUEST_WRITE -> {
        // firstOrNull treats an empty result array, such as from an interrupted request, as a
        // refusal. After a refusal with no rationale to show, nothing happens and the list stays
        // unloaded.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
          loadApps()
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          // The positive button opens this app's system settings page, found through a package:
          // URI, so the user can grant the permission there; the negative button only closes the
          // dialog.
          AlertDialog.Builder(activity, R.style.AlertDialogStyle)
              .setTitle(getString(R.string.write_permission_denied))
              .setMessage(getString(R.string.write_permission_denied_message))
              .setPositiveButton(R.string.enable_permission) { _, _ ->
                startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
              }
              .setNegativeButton(R.string.ignore, null).show()
        }
      }
      else -> {
        // Request codes this activity does not issue are passed to the default handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
      }
    }
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    val inflater = menuInflater
    inflater.inflate(R.menu.main, menu)
    return true
  }

  override fun onBackPressed() {
    // In Select mode, Back clears the selection, restores the search icon and hides the button
    // instead of closing the activity.
    if (adapter.mode === AppListAdapter.Mode.Select) {
      adapter.selectedApps = ArrayList<AppInfo>()
      adapter.notifyDataSetChanged()
      supportActionBar?.let {
        it.setHomeAsUpIndicator(R.drawable.ic_search)
      }
      (findViewById(R.id.fab) as FloatingActionButton).hide()
    } else {
      super.onBackPressed()
    }
  }

  /**
   * Branches that return early skip the code at the end. The home branch in Select mode and
   * select-none fall through to hide the button and return true.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.getItemId()) {
      android.R.id.home -> {
        if (adapter.mode === AppListAdapter.Mode.Select) {
          adapter.selectedApps = ArrayList<AppInfo>()
          adapter.notifyDataSetChanged()
          supportActionBar?.let {
            it.setHomeAsUpIndicator(R.drawable.ic_search)
          }
        } else {
          (findViewById(R.id.search) as EditText).requestFocus()
          (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).
              showSoftInput((findViewById(R.id.search) as EditText), InputMethodManager.SHOW_IMPLICIT)
          // Outside Select mode, the home icon acts as a search shortcut: it focuses the search
          // field and asks the input method to show the keyboard.
          return true
        }
      }
      R.id.action_sort -> {
        // Both popups are anchored to the view with id action_visibility and send their clicks to
        // onMenuItemClick.
        val popup = PopupMenu(activity, findViewById(R.id.action_visibility))
        popup.inflate(R.menu.sort_order)
        popup.setOnMenuItemClickListener(this)
        popup.show()
        return true
      }
      R.id.action_visibility -> {
        val popup = PopupMenu(activity, findViewById(R.id.action_visibility))
        popup.inflate(R.menu.visibility)
        popup.setOnMenuItemClickListener(this)
        popup.show()
        return true
      }
      R.id.action_select_all -> {
        // The selection is assigned the same list object as adapter.apps, not a new list.
        adapter.selectedApps = adapter.apps
        adapter.notifyDataSetChanged()
        (findViewById(R.id.fab) as FloatingActionButton).show()
        return true
      }
      R.id.action_select_none -> {
        adapter.selectedApps = ArrayList<AppInfo>()
        adapter.notifyDataSetChanged()
      }
      R.id.action_clear_cache -> {
        clearCache()
        return true
      }
      R.id.action_rate -> {
        // The market: URI asks an installed store app to show the listing for this package.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.packageName)))
        return true
      }
      R.id.action_about -> {
        return true
      }
      else -> {
        return super.onOptionsItemSelected(item)
      }
    }
    (findViewById(R.id.fab) as FloatingActionButton).hide()
    return true
  }

  /**
   * Each popup item sets either the adapter's sortOrder or its scope; unknown ids return false, so
   * the click is reported as not handled.
   */
  override fun onMenuItemClick(item: MenuItem): Boolean{
    when (item.getItemId()) {
      R.id.action_sort_alphabetically ->
        adapter.sortOrder = AppListAdapter.SortOrder.Alpha
      R.id.action_sort_alphabetically_reverse ->
        adapter.sortOrder = AppListAdapter.SortOrder.AlphaReverse
      R.id.action_sort_size ->
        adapter.sortOrder = AppListAdapter.SortOrder.Size
      R.id.action_sort_size_reverse ->
        adapter.sortOrder = AppListAdapter.SortOrder.SizeReverse
      R.id.action_show_all_apps ->
        adapter.scope = AppListAdapter.Scope.All
      R.id.action_show_user_apps ->
        adapter.scope = AppListAdapter.Scope.User
      R.id.action_show_system_apps ->
        adapter.scope = AppListAdapter.Scope.System
      else ->
        return false
    }
    return true
  }

  private fun extractApk(app: AppInfo) {
    // Every path emitted by ApkExtractor.extractApk brings up a snackbar. Its Show action builds a
    // file: URI with the "resource/folder" type and checks through resolveActivityInfo that some
    // activity can handle it before opening the chooser. If none can, a second snackbar offers an
    // install action through OpenMarketListener. Any error shows a short snackbar whose action
    // dismisses it.
    addDisposable(ApkExtractor.extractApk(app)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(
            onNext = { path ->
              Snackbar.
                  make(findViewById(R.id.root), R.string.apk_extracted_message, Snackbar.LENGTH_LONG)
                  .setAction(R.string.show) {
                    val showIntent = Intent(Intent.ACTION_VIEW)
                    showIntent.setDataAndType(Uri.Builder().scheme("file").path(path).build(),
                        "resource/folder")
                    if (showIntent.resolveActivityInfo(activity.getPackageManager(), 0) !== null) {
                      activity.startActivity(Intent.createChooser(showIntent,
                          activity.getString(R.string.show_apk_file)))
                    } else {
                      Snackbar.make(findViewById(R.id.root), R.string.no_file_manager_found, Snackbar.LENGTH_LONG)
                          .setAction(R.string.install, OpenMarketListener(activity))
                          .show()
                    }
                  }
                  .show()
            },
            onError = { _ ->
              val snackbar = Snackbar
                  .make(findViewById(R.id.root), R.string.failed_to_extract, Snackbar.LENGTH_SHORT)
              snackbar.setAction(R.string.dismiss) { snackbar.dismiss() }
              snackbar.show()
            }))
  }

  private fun shareApk(app: AppInfo) {
    // The APK at app.path is copied to ApkExtractor.destinationFile(app) off the main thread.
    // Kotlin's copyTo does not overwrite by default, so an existing destination file raises an
    // error that ends in the failed-to-share snackbar. The copy is shared through a FileProvider
    // content URI with the authority packageName + ".provider", and the read-grant flag lets the
    // chosen app open it.
    addDisposable(Flowable
        .fromCallable { File(app.path).copyTo(ApkExtractor.destinationFile(app)) }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(
            onNext = { destinationFile ->
              val sharingIntent = Intent()
              sharingIntent.setAction(Intent.ACTION_SEND)
              sharingIntent.setType("application/vnd.android.package-archive")
              sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

              val uri = FileProvider.
                  getUriForFile(activity, activity.applicationContext.packageName + ".provider", destinationFile)
              sharingIntent.putExtra(Intent.EXTRA_STREAM, uri)
              startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)))
            },
            onError = { _ ->
              Snackbar
                  .make(findViewById(R.id.root), R.string.failed_to_share, Snackbar.LENGTH_SHORT)
                  .show()
            }))
  }

  private fun extractApps(apps: List<AppInfo>) {
    // The modal progress dialog is indeterminate and cannot be cancelled.
    progressDialog = ProgressDialog.show(activity, null, "Extracting ...", true, false)
    // ApkExtractor.extractApps emits the apps that failed. For example, if 5 are selected and 2
    // fail, the message is some_apks_extracted formatted with 2; an empty list gives
    // all_apks_extracted. Success also clears the selection and restores the search icon.
    addDisposable(ApkExtractor.extractApps(apps)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(
            onNext = { failedApps ->
              progressDialog?.let {
                it.dismiss()
              }

              adapter.selectedApps = emptyList()
              adapter.notifyDataSetChanged()

              supportActionBar?.let {
                it.setHomeAsUpIndicator(R.drawable.ic_search)
              }

              AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                  .setTitle(getString(R.string.extraction_complete))
                  .setMessage(if (failedApps.isEmpty())
                    getString(R.string.all_apks_extracted)
                  else
                    getString(
                        R.string.some_apks_extracted,
                        failedApps.size))
                  .setPositiveButton(android.R.string.ok, null)
                  .show()
            }))
  }

  /**
   * invalidateOptionsMenu makes the framework rebuild the options menu through onCreateOptionsMenu
   * after every mode change.
   */
  private fun onModeChange(mode: AppListAdapter.Mode) {
    val fab = findViewById(R.id.fab) as FloatingActionButton
    if (mode === AppListAdapter.Mode.Select) {
      fab.show()
      supportActionBar?.let {
        it.setHomeAsUpIndicator(null)
      }
    } else {
      fab.hide()
      supportActionBar?.let {
        it.setHomeAsUpIndicator(R.drawable.ic_search)
      }
    }
    invalidateOptionsMenu()
  }

  private fun loadApps() {
    addDisposable(
        Flowable
            .fromCallable(InstalledAppsLoader(packageManager))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { adapter.apps = it },
                onError = {
                  Snackbar.make(findViewById(R.id.root), R.string.failed_to_load_apps, Snackbar.LENGTH_LONG).show()
                }
            ))
  }

  private fun clearCache() {
    progressDialog = ProgressDialog.show(activity, null, "Clearing Cache ...", true, false)

    addDisposable(
        Flowable
            .fromCallable {
              // Reflection searches the declared methods of the PackageManager's runtime class and
              // takes the first one named freeStorage; if none exists, the elvis operator makes
              // the result false.
              packageManager.javaClass.getDeclaredMethods().
                  firstOrNull({ method -> method.name == "freeStorage" })
                  ?.let({ method ->
                    try {
                      // The first argument is 32 × 1024 × 1024 × 1024 = 34,359,738,368 and the
                      // second is null. Reaching true means the invocation returned without
                      // throwing.
                      method.invoke(packageManager, 32L * 1024 * 1024 * 1024, null)
                      true
                    } catch(e: java.lang.Exception) {
                      // Any exception from invoke, including an access or argument mismatch, is
                      // turned into false.
                      false
                    }
                  }) ?: false
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { _ ->
                  progressDialog?.let {
                    // Checks isShowing before calling dismiss on the dialog held in the field.
                    if (it.isShowing) {
                      it.dismiss()
                    }
                  }

                  adapter.selectedApps = ArrayList<AppInfo>()
                  adapter.notifyDataSetChanged()

                  supportActionBar?.let {
                    it.setHomeAsUpIndicator(R.drawable.ic_search)
                  }

                  AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                      .setTitle(getString(R.string.cache_clean_complete))
                      .setMessage(getString(R.string.cache_clean_complete_message))
                      .setPositiveButton(android.R.string.ok, null)
                      .show()
                }
            ))
  }

  companion object {
    /**
     * This is the only request code onRequestPermissionsResult handles itself; every other code
     * goes to the default handling.
     */
    private const val PERMISSION_REQUEST_WRITE = 1000
  }
}
