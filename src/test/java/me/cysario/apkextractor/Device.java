/*
 * Holds static state shared by every test in a run: one temporary folder that serves as external
 * storage, created once and emptied on each use. install writes a zero-filled APK of the requested
 * size and registers it with the shadow package manager, so the app sees real sizes and real files
 * to copy. start empties storage and runs the full activity lifecycle. row, snackbar and dialog
 * then poll through await, which advances the main looper in 50 ms steps until a condition holds
 * or five seconds pass.
 */
package me.cysario.apkextractor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import me.cysario.apkextractor.ui.MainActivity;

/**
 * Plays the device's part for the tests and the launcher: installed packages with APK files of
 * their own, the storage permission, and the main thread.
 */
public final class Device {

    /**
     * Created on first use and kept for all later calls.
     */
    private static File storage;

    private Device() {
    }

    /** Installs a package whose APK is a real file of the given size; returns that file. */
    public static File install(String label, String packageName, boolean system, int size) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Each APK lives under the app's files dir in "installed", named after its package, so
        // installing the same package again overwrites its file.
        File apk = new File(new File(app.getFilesDir(), "installed"), packageName + ".apk");
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // A zero-filled array of size bytes gives the APK its length; a size of 0 writes an
            // empty file.
            out.write(new byte[size]);
        }
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.sourceDir = apk.getPath();
        // The package manager returns nonLocalizedLabel as the label without any resource lookup.
        info.nonLocalizedLabel = label;
        // FLAG_SYSTEM alone is what separates system apps from user apps here.
        info.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName,
                new ColorDrawable(system ? Color.GRAY : Color.BLUE));
        return apk;
    }

    public static void grantStorage() {
        // Must run before start for the activity to find the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts the main screen on empty external storage. */
    public static MainActivity start() throws IOException {
        emptyStorage();
        // setup runs create, start, postCreate, resume and visible, so by the time it returns the
        // activity has asked for the permission or started loading.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Empties external storage. It stays one folder for the whole run, since ApkExtractor keeps
     * the first folder it sees.
     */
    public static void emptyStorage() throws IOException {
        if (storage == null) {
            storage = Files.createTempDirectory("storage").toFile();
        }
        // Set again on every call, so each test sees this same folder as external storage.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // listFiles returns null while Apks does not exist yet, which the loop condition guards
        // against. Only the entries directly inside Apks are deleted.
        File[] extracted = apks().listFiles();
        for (int i = 0; extracted != null && i < extracted.length; i++) {
            extracted[i].delete();
        }
    }

    /** The folder that extracted APKs go to. */
    public static File apks() {
        return new File(storage, "Apks");
    }

    /** The list's row that shows the given label, once the list shows it. */
    public static View row(MainActivity activity, String label) {
        RecyclerView list = activity.findViewById(R.id.appsRecyclerView);
        // A one-element array lets the lambda hand back the view it found, because a lambda cannot
        // assign a local variable.
        View[] found = new View[1];
        await(() -> (found[0] = find(list, R.id.name, label)) != null);
        return found[0];
    }

    /** The snackbar on screen that shows the given text, once it shows. */
    public static View snackbar(MainActivity activity, int text) {
        ViewGroup root = activity.findViewById(R.id.root);
        View[] found = new View[1];
        // The resource is resolved to its string so it can be compared with the snackbar's text.
        await(() -> (found[0] = find(root, R.id.snackbar_text, activity.getString(text))) != null);
        return found[0];
    }

    /** The dialog on screen once no progress dialog is the latest. */
    public static Dialog dialog() {
        // If no progress dialog is the latest, this returns after a single pass; otherwise it
        // waits for the result dialog to replace it.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The child of parent that holds a TextView with the given id and text. */
    static View find(ViewGroup parent, int id, String text) {
        // Searches from the last child back, so the last-added match wins when several children
        // match, and a match that is not shown is skipped.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            TextView view = child.findViewById(id);
            if (view != null && view.getText().toString().equals(text) && child.isShown()) {
                return child;
            }
        }
        return null;
    }

    /**
     * Runs the main thread's tasks, moving its clock on so that animations end, until the
     * condition holds; waits for the background threads at most five seconds.
     */
    public static void await(BooleanSupplier condition) {
        // The deadline uses wall-clock time, because background threads run in real time while the
        // looper's clock is virtual.
        long end = System.currentTimeMillis() + 5000;
        do {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass moves the looper clock on by 50 ms and runs whatever falls due, so delayed
            // posts and animations finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The short real sleep gives background threads time to post their results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (!condition.getAsBoolean());
    }
}
