/*
 * Starts Crashlytics crash reporting through Fabric as soon as the application object is created.
 */
package me.cysario.apkextractor;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import android.app.Application;

public class App extends Application {

    @Override public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
    }

}
