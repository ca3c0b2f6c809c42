/*
 * Checks the first load of the main screen. With storage granted, the list binds one row per
 * package, the app's own included, and hides the empty view. With no other packages and the app's
 * own removed, the empty view ends with its placeholder shown and its progress bar hidden.
 */
package me.cysario.apkextractor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import me.cysario.apkextractor.ui.EmptyView;
import me.cysario.apkextractor.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void listsTheInstalledApps() throws Exception {
        Device.install("Notes", "com.example.notes", false, 2048);
        Device.install("Phone", "com.android.phone", true, 100);
        Device.grantStorage();
        MainActivity activity = Device.start();
        RecyclerView list = activity.findViewById(R.id.appsRecyclerView);
        // Three rows: the app's own package plus the two installed ones.
        Device.await(() -> list.getChildCount() == 3);
        // Index 1 is Notes because APK Extractor sorts first by name.
        View notes = list.getChildAt(1);
        assertEquals("Notes", Device.text(notes, R.id.name));
        assertEquals("com.example.notes", Device.text(notes, R.id.packageName));
        // 2048 bytes is exactly 2 KB, shown with two decimals.
        assertEquals("2.00 KB", Device.text(notes, R.id.data));
        assertEquals("Phone", Device.text(list.getChildAt(2), R.id.name));
        assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void withNoAppsTheEmptyViewShowsItsPlaceholder() {
        Device.grantStorage();
        // The controller is built but not yet set up, so the package can be removed before
        // onCreate starts loading.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The app itself is the one package left; the activity is already attached.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("me.cysario.apkextractor");
        MainActivity activity = controller.setup().get();
        EmptyView empty = activity.findViewById(R.id.emptyView);
        // Polled, because the mode changes only after loading has finished.
        Device.await(() -> empty.getMode() == EmptyView.Mode.Placeholder);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.placeholder).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.progressbar).getVisibility());
    }
}
