package me.cysario.apkextractor.ui;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.HashMap;

public abstract class BaseActivity extends AppCompatActivity {

    private final a.b.b.a_2 disposables = new a.b.b.a_2();
    private HashMap viewCache;

    protected final void addDisposable(a.b.b.b_2 disposable) {
        this.disposables.a(disposable);
    }

    // Looks up a view once and keeps it for later calls.
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // Lookups before setContentView find nothing and are retried on the next call.
        View cachedView = (View) this.viewCache.get(id);
        if (cachedView == null) {
            cachedView = this.findViewById(id);
            this.viewCache.put(id, cachedView);
        }

        return cachedView;
    }

    @Override
    protected void onStop() {
        // Runs on every stop, before the superclass's onStop.
        this.disposables.c();
        super.onStop();
    }
}
