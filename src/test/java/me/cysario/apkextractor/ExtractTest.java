/*
 * Covers extraction from the main screen with two installed user apps. A tap copies one APK into
 * Apks and offers to show it; the fab extracts a selection and reports failures; share sends the
 * APK through a content URI; and a missing APK fails with a snackbar. Tests wait on snackbars,
 * files or dialogs through Device, because the copy runs on RxJava's io scheduler. resetSchedulers
 * undoes any scheduler override, so a TestScheduler cannot leak into the next test.
 */
package me.cysario.apkextractor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.cysario.apkextractor.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ExtractTest {

    /**
     * Kept so that a test can delete the installed file and make that app's extraction fail.
     */
    private File notesApk;
    private File mapsApk;
    private MainActivity activity;

    @Before
    public void startWithTwoApps() throws Exception {
        notesApk = Device.install("Notes", "com.example.notes", false, 2048);
        mapsApk = Device.install("Maps", "com.example.maps", false, 4096);
        Device.grantStorage();
        activity = Device.start();
    }

    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
    }

    @Test
    public void tapExtractsTheApkAndShowsItInAFileManager() throws Exception {
        // Registers a file manager that handles ACTION_VIEW on file folders, so the show action
        // finds an app to open.
        ComponentName files = new ComponentName("com.example.files", "com.example.files.Browse");
        IntentFilter folders = new IntentFilter(Intent.ACTION_VIEW);
        folders.addCategory(Intent.CATEGORY_DEFAULT);
        folders.addDataScheme("file");
        folders.addDataType("resource/folder");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(files);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(files, folders);

        // The copy waits until the snackbar that tells of it shows.
        TestScheduler io = new TestScheduler();
        // Replacing io with a TestScheduler parks the copy until triggerActions, so the extracting
        // snackbar is found before any file exists.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        Device.row(activity, "Notes").performClick();
        Device.snackbar(activity, R.string.extracting);
        io.triggerActions();
        // The action of the done snackbar is what starts the show intent.
        Device.snackbar(activity, R.string.apk_extracted_message).findViewById(R.id.snackbar_action).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real view intent, which carries the file path of the extracted
        // APK.
        Intent show = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        File extracted = new File(Device.apks(), "Notes.apk");
        assertEquals("file", show.getData().getScheme());
        assertEquals(extracted.getPath(), show.getData().getPath());
        // 2048 bytes is the size installed for Notes, so the copy is complete.
        assertEquals(2048, extracted.length());
    }

    @Test
    public void extractingAgainNeverOverwrites() {
        // Each pass waits for the new file at full length before tapping again, so names are taken
        // in order: the bare name, then -0, then -1.
        for (String name : new String[] {"Notes.apk", "Notes-0.apk", "Notes-1.apk"}) {
            Device.row(activity, "Notes").performClick();
            Device.await(() -> new File(Device.apks(), name).length() == 2048);
        }
        String[] names = Device.apks().list();
        Arrays.sort(names);
        // String order puts '-' before '.', which is why Notes-0 and Notes-1 sort ahead of
        // Notes.apk.
        assertArrayEquals(new String[] {"Notes-0.apk", "Notes-1.apk", "Notes.apk"}, names);
    }

    @Test
    public void withoutAFileManagerShowOffersTheStoreSearch() {
        // No file manager is registered in this test, so the show action finds none and a second
        // snackbar offers the store.
        Device.row(activity, "Notes").performClick();
        Device.snackbar(activity, R.string.apk_extracted_message).findViewById(R.id.snackbar_action).performClick();
        TextView install = Device.snackbar(activity, R.string.no_file_manager_found).findViewById(R.id.snackbar_action);
        assertEquals("Install", install.getText().toString());
        install.performClick();

        Uri search = shadowOf(activity).getNextStartedActivity().getData();
        // The space in the query is encoded as %20.
        assertEquals("market://search?q=file%20manager", search.toString());
    }

    @Test
    public void aMissingApkFailsToExtract() {
        // Deleting the installed file makes the copy fail while the package stays in the list.
        notesApk.delete();
        Device.row(activity, "Notes").performClick();
        TextView dismiss = Device.snackbar(activity, R.string.failed_to_extract).findViewById(R.id.snackbar_action);
        assertEquals("Dismiss", dismiss.getText().toString());
        dismiss.performClick();
        // Dismiss must remove the failure snackbar, so the test waits until no shown child carries
        // its text.
        Device.await(() -> Device.find(activity.findViewById(R.id.root), R.id.snackbar_text,
                activity.getString(R.string.failed_to_extract)) == null);
    }

    @Test
    public void fabExtractsTheSelectedAppsAndSaysHowManyFailed() {
        FloatingActionButton fab = activity.findViewById(R.id.fab);
        // The fab is checked after polling, because it appears only once the main looper has run.
        Device.row(activity, "Notes").performLongClick();
        Device.await(() -> fab.getVisibility() == View.VISIBLE);
        fab.performClick();
        // The progress dialog shows at once, before the background copies end.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("All APKs were extracted.", awaitDialogMessage());
        assertTrue(new File(Device.apks(), "Notes.apk").exists());

        // With Maps' APK gone, one of the two selected copies fails, so the count reads 1.
        mapsApk.delete();
        Device.row(activity, "Notes").performLongClick();
        Device.row(activity, "Maps").performLongClick();
        fab.performClick();
        assertEquals("1 APKs could not be extracted.", awaitDialogMessage());
        // Notes.apk already exists from the first round, so this copy takes Notes-0.apk.
        assertTrue(new File(Device.apks(), "Notes-0.apk").exists());
        // After the report the selection is cleared: the fab hides and the row's overlay is gone.
        Device.await(() -> fab.getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, Device.row(activity, "Notes").findViewById(R.id.itemOverlay).getVisibility());
    }

    @Test
    public void shareSendsTheApkThroughTheFileProvider() {
        // With Maps' APK gone, sharing it must show the failure snackbar.
        mapsApk.delete();
        Device.row(activity, "Maps").findViewById(R.id.share).performClick();
        Device.snackbar(activity, R.string.failed_to_share);

        // The chooser is polled for, because it is started only after the copy made off the main
        // thread.
        Device.row(activity, "Notes").findViewById(R.id.share).performClick();
        Intent[] chooser = new Intent[1];
        Device.await(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.android.package-archive", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("me.cysario.apkextractor.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/Notes.apk"));
        // Sharing leaves a full copy in Apks, and the URI's path ends with that file's name.
        assertEquals(2048, new File(Device.apks(), "Notes.apk").length());
    }

    /**
     * Checks the result dialog's title, dismisses the dialog and returns its message, read from
     * the same window's views after dismissal.
     */
    private static String awaitDialogMessage() {
        Dialog dialog = Device.dialog();
        assertTrue(dialog.isShowing());
        assertEquals("Extraction complete", Device.text(dialog.getWindow().getDecorView(), R.id.alertTitle));
        dialog.dismiss();
        return Device.text(dialog.getWindow().getDecorView(), android.R.id.message);
    }
}
