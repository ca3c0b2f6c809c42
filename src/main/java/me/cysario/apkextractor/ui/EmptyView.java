package me.cysario.apkextractor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.HashMap;

import me.cysario.apkextractor.R;
import me.cysario.apkextractor.ViewIds;

public final class EmptyView extends FrameLayout {

    private Mode mode = Mode.Progress;
    private HashMap<Integer, View> viewCache;

    public enum Mode {
        Progress,
        Placeholder
    }

    public EmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflation must come before setMode, because setMode looks up the inflated children by
        // id.
        inflate(context, R.layout.widget_empty_view, this);
        setMode(Mode.Progress);
    }

    // Looks up a child view once and keeps it for later calls.
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        View cachedView = this.viewCache.get(id);
        // An id whose lookup gave null reads back as null, so it is searched again on every call.
        if (cachedView == null) {
            cachedView = this.findViewById(id);
            this.viewCache.put(id, cachedView);
        }

        return cachedView;
    }

    public Mode getMode() {
        return this.mode;
    }

    public void setMode(Mode value) {
        this.mode = value;

        // A null mode throws NullPointerException here, after the field has already been set.
        switch (this.mode) {
            case Progress:
                ProgressBar progressbar = (ProgressBar) findCachedView(ViewIds.Id.progressbar);
                progressbar.setVisibility(View.VISIBLE);
                ImageView placeholder = (ImageView) findCachedView(ViewIds.Id.placeholder);
                // GONE rather than INVISIBLE, so the hidden child takes no layout space.
                placeholder.setVisibility(GONE);
                break;
            case Placeholder:
                progressbar = (ProgressBar) findCachedView(ViewIds.Id.progressbar);
                progressbar.setVisibility(GONE);
                placeholder = (ImageView) findCachedView(ViewIds.Id.placeholder);
                placeholder.setVisibility(View.VISIBLE);
                break;
        }
    }
}
