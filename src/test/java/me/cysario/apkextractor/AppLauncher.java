/*
 * Drives the real MainActivity over Device's fake packages with storage already granted. It waits
 * until the list has bound rows, prints each row's three text views, and renders the decor view
 * into an ARGB bitmap that it writes as a PNG.
 */
package me.cysario.apkextractor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import me.cysario.apkextractor.ui.MainActivity;

/**
 * Not a test: starts the app inside Robolectric on a device with a few installed apps, prints the
 * rows its list shows and saves the main screen to target/main-screen.png. Run with
 * mvn test -Pstart (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Sizes span bytes, kilobytes and megabytes, and two packages are system apps, so the
        // printed data column shows every unit.
        Device.install("Camera", "com.example.camera", false, 3 * 1024 * 1024);
        Device.install("Notes", "com.example.notes", false, 48 * 1024);
        Device.install("Settings", "com.android.settings", true, 900);
        Device.install("Phone", "com.android.phone", true, 1536 * 1024);
        // Granted before start, so the activity loads the list instead of asking for the
        // permission.
        Device.grantStorage();
        MainActivity activity = Device.start();
        RecyclerView list = activity.findViewById(R.id.appsRecyclerView);
        // Only rows laid out on screen are children, so the printout lists what fits the window,
        // not necessarily every app.
        Device.await(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(Device.text(row, R.id.name) + " | " + Device.text(row, R.id.packageName) + " | " + Device.text(row, R.id.data));
        }
        View screen = activity.getWindow().getDecorView();
        // The decor view has a size only after setup's layout pass, and NATIVE graphics mode makes
        // draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/main-screen.png");
    }
}
