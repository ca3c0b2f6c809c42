/*
 * Runs MainActivity against three fake packages plus the app's own package, which is why every
 * full list includes "APK Extractor". It checks browsing by what the RecyclerView actually shows:
 * the storage permission flow, search, the sort and visibility popups, select mode, clearing the
 * cache, and the rate and about items. Rows are read only after Device.await has idled the main
 * looper, because loading finishes asynchronously. The helpers pick, rows and find turn menu
 * popups and row overlays into plain label lists for the asserts.
 */
package me.cysario.apkextractor;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import me.cysario.apkextractor.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * All four labels in case-insensitive name order, the order the screen uses by default.
     */
    private static final List<String> ALL = asList("APK Extractor", "maps", "Notes", "Phone");

    private MainActivity activity;

    @Before
    public void installApps() throws Exception {
        Device.install("Notes", "com.example.notes", false, 2048);
        Device.install("maps", "com.example.maps", false, 4096);
        Device.install("Phone", "com.android.phone", true, 100);
    }

    @Test
    public void asksForStorageAndLoadsTheListOnceGranted() throws Exception {
        // Storage is not yet granted, so starting must request WRITE and leave the list empty.
        activity = Device.start();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE}, request.requestedPermissions);
        assertEquals(asList(), shown());

        Device.grantStorage();
        // The permission is granted, then the result callback is delivered with the request's own
        // code, as the system would deliver it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Waiting for Phone, the last label in name order, makes sure loading has finished before
        // the rows are compared.
        Device.row(activity, "Phone");
        assertEquals(ALL, shown());
    }

    @Test
    public void aDeniedPermissionIsExplainedOnlyWhenARationaleIsDue() throws Exception {
        activity = Device.start();
        // When a rationale is due, a denial must open the explanation dialog, whose positive
        // button leads to the app's settings page.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        deny();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Write permission denied", Device.text(dialog.getWindow().getDecorView(), R.id.alertTitle));
        assertEquals("Ignore", dialog.getButton(Dialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Enable permission", dialog.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        // Clears any activities started during setup, so the peek below sees only the one started
        // by the button.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The settings intent is started only after the click has been processed on the main
        // looper, so the test polls for it.
        Device.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The package URI names the app's own package, so settings opens on its details page.
        assertEquals("package:me.cysario.apkextractor", settings.getDataString());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, false);
        // Counting the dialogs shown, rather than checking the latest one, proves that a denial
        // with no rationale due shows nothing new.
        int dialogs = ShadowDialog.getShownDialogs().size();
        deny();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(asList(), shown());
    }

    @Test
    public void searchKeepsAppsWhoseLabelOrPackageHoldsTheText() throws Exception {
        start();
        EditText search = activity.findViewById(R.id.search);
        // Matching ignores case on the label, so NOTES finds Notes.
        search.setText("NOTES");
        assertEquals(asList("Notes"), shown());
        // The query also matches inside package names, and an empty query restores the whole list.
        search.setText("com.android");
        assertEquals(asList("Phone"), shown());
        search.setText("");
        assertEquals(ALL, shown());

        // Outside select mode the home button is the toolbar's search icon: it focuses the search
        // field and opens the keyboard.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(search.hasFocus());
        assertTrue(shadowOf(keyboard()).isSoftInputVisible());
    }

    @Test
    public void theSortPopupOrdersTheList() throws Exception {
        start();
        // Size order is ascending from the 100-byte Phone; the app's own APK sorts after the
        // 4096-byte maps.
        pick(R.id.action_sort, R.id.action_sort_size);
        assertEquals(asList("Phone", "Notes", "maps", "APK Extractor"), shown());
        pick(R.id.action_sort, R.id.action_sort_size_reverse);
        assertEquals(asList("APK Extractor", "maps", "Notes", "Phone"), shown());
        pick(R.id.action_sort, R.id.action_sort_alphabetically_reverse);
        assertEquals(asList("Phone", "Notes", "maps", "APK Extractor"), shown());
        pick(R.id.action_sort, R.id.action_sort_alphabetically);
        assertEquals(ALL, shown());
    }

    @Test
    public void theVisibilityPopupShowsAllUserOrSystemApps() throws Exception {
        start();
        // Phone is the only package installed with FLAG_SYSTEM.
        pick(R.id.action_visibility, R.id.action_show_system_apps);
        assertEquals(asList("Phone"), shown());
        pick(R.id.action_visibility, R.id.action_show_user_apps);
        // The app's own package shows among the user apps.
        assertEquals(asList("APK Extractor", "maps", "Notes"), shown());
        pick(R.id.action_visibility, R.id.action_show_all_apps);
        assertEquals(ALL, shown());
    }

    @Test
    public void longPressSelectsAndTapsToggleInSelectMode() throws Exception {
        start();
        FloatingActionButton fab = activity.findViewById(R.id.fab);
        // A long press enters select mode with that row selected, shows the fab and replaces the
        // search icon.
        Device.row(activity, "Notes").performLongClick();
        assertEquals(asList("Notes"), selected());
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertFalse(searchIconShown());

        // In select mode a plain tap toggles the row. selected() reports rows in list order, so
        // maps comes before Notes.
        Device.row(activity, "maps").performClick();
        assertEquals(asList("maps", "Notes"), selected());
        Device.row(activity, "maps").performClick();
        Device.row(activity, "Notes").performClick();
        // Unselecting the last row leaves select mode by itself: the fab hides and the search icon
        // returns.
        assertEquals(asList(), selected());
        assertEquals(View.GONE, fab.getVisibility());
        assertTrue(searchIconShown());

        // Select all takes every app, the system one included, and re-enters select mode from an
        // empty selection.
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        assertEquals(ALL, selected());
        assertEquals(View.VISIBLE, fab.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_select_none);
        assertEquals(asList(), selected());
        assertEquals(View.GONE, fab.getVisibility());
    }

    @Test
    public void backAndHomeInSelectModeClearTheSelection() throws Exception {
        start();
        Device.row(activity, "Notes").performLongClick();
        // In select mode back is spent clearing the selection, and the activity must not finish.
        activity.onBackPressed();
        assertEquals(asList(), selected());
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());

        Device.row(activity, "Notes").performLongClick();
        // Home clears the selection here without opening search, so the keyboard stays hidden.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(asList(), selected());
        assertTrue(searchIconShown());
        assertFalse(shadowOf(keyboard()).isSoftInputVisible());
    }

    @Test
    public void clearCacheReportsWhenDoneAndClearsTheSelection() throws Exception {
        start();
        Device.row(activity, "Notes").performLongClick();
        // Clearing the cache first shows a progress dialog; Device.dialog waits until the result
        // dialog takes its place.
        shadowOf(activity).clickMenuItem(R.id.action_clear_cache);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog done = Device.dialog();
        assertEquals("Cache clean complete", Device.text(done.getWindow().getDecorView(), R.id.alertTitle));
        // When the task ends, select mode has ended too.
        assertEquals(asList(), selected());
    }

    @Test
    public void rateOpensTheStorePageAndAboutOnlyTakesTheTap() throws Exception {
        start();
        // The store intent uses the market scheme with the app's package as its id.
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=me.cysario.apkextractor", store.getDataString());

        // clickMenuItem returns true when the activity handled the item, yet about starts no
        // activity.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Grants storage before starting so the list loads at once, then waits for Phone, the last row
     * in name order.
     */
    private void start() throws Exception {
        Device.grantStorage();
        activity = Device.start();
        Device.row(activity, "Phone");
    }

    /**
     * Delivers a denial for the last request's code. Awaiting true still runs one idle pass, so
     * any dialog shows before the test looks for it.
     */
    private void deny() {
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});
        Device.await(() -> true);
    }

    /** Taps the action on the bar, then the item of the popup it opens. */
    private void pick(int action, int item) {
        // Asserting that the popup shows makes the test fail early when the action opened no
        // popup.
        shadowOf(activity).clickMenuItem(action);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView items = find(popup.getContentView());
        for (int i = 0; i < items.getCount(); i++) {
            // Each entry of the popup's list is a MenuItem, so items are matched by id rather than
            // by position.
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == item) {
                items.performItemClick(null, i, i);
            }
        }
        // The popup closes once the click has been handled, which marks that the new order or
        // filter has been applied.
        Device.await(() -> !popup.isShowing());
    }

    /**
     * Depth-first search for the first ListView in the popup's view tree. Views that are not
     * groups are skipped, and null means none was found.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (!(group.getChildAt(i) instanceof ViewGroup)) {
                continue;
            }
            ListView list = find(group.getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** The labels of the rows on screen, in order. */
    private List<String> shown() {
        return rows(false);
    }

    /** The labels of the rows whose selection overlay shows. */
    private List<String> selected() {
        return rows(true);
    }

    private List<String> rows(boolean selectedOnly) {
        // Idles the main looper once so that pending binds and animations settle before the rows
        // are read.
        Device.await(() -> true);
        RecyclerView list = activity.findViewById(R.id.appsRecyclerView);
        List<String> labels = new ArrayList<>();
        // Only rows laid out as children count, so with many apps this reads the visible part, not
        // the whole list.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The overlay is what marks a row as selected on screen.
            if (!selectedOnly || row.findViewById(R.id.itemOverlay).getVisibility() == View.VISIBLE) {
                labels.add(Device.text(row, R.id.name));
            }
        }
        return labels;
    }

    private InputMethodManager keyboard() {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * The navigation icon changes with select mode, and its source resource id tells whether the
     * search icon is the one showing.
     */
    private boolean searchIconShown() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId() == R.drawable.ic_search;
    }
}
