package me.cysario.apkextractor;

import a.a.a.a.c;

import android.app.Application;

public class App extends Application {

    /**
     * Runs once per process, before any activity, service or receiver is created. super.onCreate()
     * stays first.
     */
    @Override public void onCreate() {
        super.onCreate();
        c.a(this, new com.a.a.a_2());
    }

}
