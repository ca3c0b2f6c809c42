/*
 * Base activity that disposes every RxJava subscription added through addDisposable when the
 * activity stops, and remembers view lookups by id so subclasses avoid repeated findViewById
 * searches.
 */
package me.cysario.apkextractor.ui;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.HashMap;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Cleared rather than disposed in onStop, so the container still accepts new subscriptions
     * afterwards.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private HashMap<Integer, View> viewCache;

    protected final void addDisposable(Disposable disposable) {
        this.disposables.add(disposable);
    }

    // Looks up a view once and keeps it for later calls.
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        View cachedView = this.viewCache.get(id);
        // An id whose lookup gave null is stored but reads back as null, so it is searched again
        // on every call.
        if (cachedView == null) {
            cachedView = this.findViewById(id);
            this.viewCache.put(id, cachedView);
        }

        return cachedView;
    }

    @Override
    protected void onStop() {
        this.disposables.clear();
        super.onStop();
    }
}
