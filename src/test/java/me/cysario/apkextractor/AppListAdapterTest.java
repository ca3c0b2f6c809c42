/*
 * Exercises AppListAdapter directly, with no activity. setApps loads a fixed list, setSortOrder
 * reorders what getFilteredApps returns, and binding a holder from onCreateViewHolder fills the
 * size text. The three constructor callbacks only return Unit, because these tests check only
 * ordering and formatting.
 */
package me.cysario.apkextractor;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.cysario.apkextractor.adapter.AppListAdapter;
import me.cysario.apkextractor.adapter.AppListAdapter.SortOrder;
import me.cysario.apkextractor.model.AppInfo;
import me.cysario.apkextractor.ui.EmptyView;

@RunWith(RobolectricTestRunner.class)
public class AppListAdapterTest {

    /**
     * Wrapped in AppTheme so that the views the adapter inflates can resolve the app's theme
     * attributes.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    private final AppListAdapter adapter = new AppListAdapter(context, new EmptyView(context, null),
            mode -> Unit.INSTANCE, app -> Unit.INSTANCE, app -> Unit.INSTANCE);

    @Test
    public void theOrdersIgnoreCaseAndKeepTiesInTheirOrder() {
        // Banana and apple tie at size 5. Apple is lower case, so in plain character order it
        // would come after Banana; this shows both the case-insensitive name order and how the
        // size orders treat ties.
        adapter.setApps(asList(app("Banana", "a", 5, false), app("apple", "b", 5, false), app("Cherry", "c", 1, false)));
        adapter.setSortOrder(SortOrder.Alpha);
        assertEquals(asList("apple", "Banana", "Cherry"), labels());
        adapter.setSortOrder(SortOrder.AlphaReverse);
        assertEquals(asList("Cherry", "Banana", "apple"), labels());
        adapter.setSortOrder(SortOrder.Size);
        // Size sorts ascending: Cherry at 1 comes first, then the tied pair in their input order.
        assertEquals(asList("Cherry", "Banana", "apple"), labels());
        adapter.setSortOrder(SortOrder.SizeReverse);
        // SizeReverse also keeps the tie in input order. It is therefore not the Size list read
        // backwards, which would put apple before Banana.
        assertEquals(asList("Banana", "apple", "Cherry"), labels());
    }

    @Test
    public void theSizeTextTakesTheUnitThatTheSizeHasReached() {
        // The values sit on either side of each unit boundary: 1023 stays in bytes, 1024 becomes
        // 1.00 KB, and so on up to exactly 1 GB.
        long[] sizes = {1023, 1024, 1024 * 1024 - 1, 1024 * 1024, 1024 * 1024 * 1024 - 1, 1024L * 1024 * 1024};
        List<AppInfo> apps = new ArrayList<>();
        for (long size : sizes) {
            apps.add(app("App " + apps.size(), "p", size, false));
        }
        adapter.setApps(apps);
        List<String> texts = new ArrayList<>();
        // One holder is rebound for every position, so each bind must overwrite the data text left
        // by the one before.
        AppListAdapter.AppViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        for (int i = 0; i < sizes.length; i++) {
            adapter.onBindViewHolder(holder, i);
            texts.add(Device.text(holder.itemView, R.id.data));
        }
        // One byte short of a boundary keeps the smaller unit. 1048575 B is 1023.999 KB, which
        // rounds to 1024.00 KB rather than 1.00 MB.
        assertEquals(asList("1023 B", "1.00 KB", "1024.00 KB", "1.00 MB", "1024.00 MB", "1.00 GB"), texts);
    }

    /**
     * Reads the order through getFilteredApps, the list the adapter shows after sorting.
     */
    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (AppInfo app : adapter.getFilteredApps()) {
            labels.add(app.getName());
        }
        return labels;
    }

    private static AppInfo app(String name, String packageName, long size, boolean system) {
        return new AppInfo(new ColorDrawable(), name, "/nowhere", packageName, size, system);
    }
}
