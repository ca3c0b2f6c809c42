/*
 * Checks ApkExtractor's static helpers against real files in the test's external storage.
 * destinationFile must pick a name not yet taken in the Apks folder, and extractApkRoot must copy
 * an APK whose label and source path hold quotes and a dollar sign. Each test empties storage
 * first, so files from earlier tests don't shift the name counter.
 */
package me.cysario.apkextractor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.cysario.apkextractor.model.AppInfo;
import me.cysario.apkextractor.task.ApkExtractor;

@RunWith(RobolectricTestRunner.class)
public class ApkExtractorTest {

    @Test
    public void uniqueNamesSplitAtTheLastDotAndCountFromZero() throws Exception {
        Device.emptyStorage();
        AppInfo app = app("Maps.v2", "/nowhere");
        // Each name is created before the next call, so that call must move on. The counter goes
        // before the final ".apk", keeping "Maps.v2" whole, and it starts at 0 after the bare
        // name.
        for (String name : new String[] {"Maps.v2.apk", "Maps.v2-0.apk", "Maps.v2-1.apk"}) {
            File file = ApkExtractor.destinationFile(app);
            assertEquals(new File(Device.apks(), name), file);
            file.createNewFile();
        }
    }

    @Test
    public void aSlashInTheLabelStaysInTheApksFolder() throws Exception {
        Device.emptyStorage();
        // The slash becomes an underscore, so the file lands directly in Apks and not in a
        // subfolder named AC.
        assertEquals(new File(Device.apks(), "AC_DC.apk"), ApkExtractor.destinationFile(app("AC/DC", "/nowhere")));
    }

    @Test
    public void theRootCopyQuotesPathsThatHoldAQuote() throws Exception {
        Device.emptyStorage();
        // The temp file's prefix puts an apostrophe in the source path, so the source side of the
        // copy needs quoting as well.
        File source = File.createTempFile("it's ", ".apk");
        source.deleteOnExit();
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        // The label brings a single quote, double quotes and $HOME, and the expected path keeps
        // all of them literally, with nothing expanded.
        String copy = ApkExtractor.extractApkRoot(app("Bob's \"$HOME\"", source.getPath()));
        assertEquals(new File(Device.apks(), "Bob's \"$HOME\".apk").getPath(), copy);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(copy).toPath()));
    }

    /**
     * Only the label and the source path matter to these tests; the icon, package, size and system
     * flag are fixed fillers.
     */
    private static AppInfo app(String name, String path) {
        return new AppInfo(new ColorDrawable(), name, path, "com.example", 3, false);
    }
}
