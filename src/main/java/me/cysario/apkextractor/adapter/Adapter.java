/*
 * Backs a RecyclerView list of installed apps, keeping the full list, a filtered and sorted
 * visible list, and the selected apps. Data enters through setAllApps. The filter-text,
 * filter-mode and sort setters only store state, and applyFilter rebuilds visibleApps from allApps
 * and refreshes the view. Rows are bound by position from visibleApps. Their clicks, long clicks
 * and share taps go to listener objects built with this adapter. showInFileManager opens a folder
 * view or offers a Snackbar action.
 */
package me.cysario.apkextractor.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import butterknife.Bind;
import butterknife.ButterKnife;

import me.cysario.apkextractor.R;
import me.cysario.apkextractor.model.AppInfo;
import me.cysario.apkextractor.ui.EmptyView;
import me.cysario.apkextractor.util.SizeFormatter;

public class Adapter extends RecyclerView.Adapter {
    /**
     * Always stored lower-cased by setFilterText. An empty string matches every app, since
     * contains("") is true.
     */
    private String filterText;
    private int filterMode;
    private ArrayList allApps;
    /**
     * Rebuilt from allApps by applyFilter, and indexed by the adapter positions that bindApp
     * receives.
     */
    ArrayList visibleApps;
    ArrayList selectedApps;
    int sortOrder;
    int selectionMode;
    Context context;
    AdapterCallback callback;
    EmptyView emptyView;
    public static final String TAG = Adapter.class.getSimpleName();

    public ArrayList getVisibleApps() {
        return visibleApps;
    }

    public int getFilterMode() {
        return filterMode;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getSelectionMode() {
        return selectionMode;
    }

    public String getFilterText() {
        return filterText;
    }

    // Filter mode 0 accepts every app, 1 only flagged apps, 2 only unflagged apps.
    private boolean matchesFilter(final AppInfo info) {
        // Only the app side is lowered here because filterText already is. For example, filter
        // "cam" matches package "com.android.Camera".
        boolean match1 = info.name.toLowerCase().contains(this.filterText) ||
                info.packageName.toLowerCase().contains(this.filterText);
        boolean match2 = (this.filterMode == 1 && info.isSystemApp) ||
                (this.filterMode == 2 && !info.isSystemApp) ||
                (this.filterMode == 0);
        return match1 && match2;
    }

    private void sortApps(ArrayList apps) {
        Collections.sort(apps, new AppComparator(this));
    }

    public void applyFilter() {
        // Clearing first keeps repeated calls from duplicating entries. The text, mode and sort
        // setters don't call this, so callers must call it to see their change.
        visibleApps.clear();
        for (AppInfo info : (ArrayList<AppInfo>) allApps) {
            if (matchesFilter(info)) {
                visibleApps.add(info);
            }
        }
        sortApps(visibleApps);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return visibleApps.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AppHolder appHolder = (AppHolder) holder;
        bindApp(appHolder, position);
    }

    public Adapter(final Context context, final EmptyView emptyView, final AdapterCallback callback) {
        this.context = context;
        this.emptyView = emptyView;
        this.callback = callback;
        this.allApps = new ArrayList();
        this.visibleApps = new ArrayList();
        this.selectedApps = new ArrayList();
        // Empty text with mode 0 lets every app through the filter until a setter changes them.
        this.filterText = "";
        this.filterMode = 0;
        this.sortOrder = 0;
        this.selectionMode = 0;
    }

    public void setFilterText(String filterText) {
        this.filterText = filterText.toLowerCase();
    }

    public void setAllApps(final ArrayList list) {
        this.allApps.clear();
        this.allApps.addAll(list);
        // The empty view follows allApps, not the filtered list. visibleApps stays unchanged until
        // applyFilter runs.
        this.emptyView.setVisibility(allApps.size() == 0 ? View.VISIBLE : View.GONE);
        this.emptyView.setMode(1);
    }

    public void bindApp(final AppHolder holder, final int position) {
        final AppInfo info = (AppInfo) this.visibleApps.get(position);
        holder.mIcon.setImageDrawable(info.icon);
        holder.mName.setText(info.name);
        holder.mPackageName.setText(info.packageName);
        holder.mData.setText(SizeFormatter.format(this.context, info.size));
        // The overlay depends on selectedApps.contains, so it relies on how AppInfo instances
        // compare.
        holder.mOverlay.setVisibility(this.selectedApps.contains(info) ? View.VISIBLE : View.GONE);
    }

    public void showInFileManager(final String src) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // Builds a file URI from the path. resolveActivityInfo returns null when no activity
        // handles this folder type, which sends control to the Snackbar branch.
        final Uri uri = new Uri.Builder().scheme("file").path(src).build();
        intent.setDataAndType(uri, "resource/folder");
        ActivityInfo info = intent.resolveActivityInfo(this.context.getPackageManager(), 0);

        if (info != null) {
            this.context.startActivity(Intent.createChooser(intent, this.context.getString(R.string.show_apk_file)));
        } else {
            Snackbar.make(this.emptyView, R.string.no_file_manager_found, Snackbar.LENGTH_LONG).
                    setAction(R.string.install, new InstallClickListener(this)).show();
        }
    }

    public void setSelectedApps(ArrayList apps) {
        this.selectedApps.clear();
        this.selectedApps.addAll(apps);
        // Any non-empty selection gives mode 1 and an empty one gives 0. No rows are redrawn here.
        selectionMode = selectedApps.size() == 0 ? 0 : 1;
    }

    public AppHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the row gets proper layout params.
        return new AppHolder(inflater.inflate(R.layout.list_item_app, parent, false));
    }

    public void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
    }

    public ArrayList getAllApps() {
        return allApps;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public ArrayList getSelectedApps() {
        return selectedApps;
    }

    public void setSelectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
        // Unlike the other setters, this refreshes the list at once, which also redraws the
        // overlays.
        applyFilter();
    }

    public class AppHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.name)
        public TextView mName;

        @Bind(R.id.overlay)
        public View mOverlay;

        @Bind(R.id.icon)
        public ImageView mIcon;

        @Bind(R.id.share)
        public ImageView mShare;

        @Bind(R.id.package_name)
        public TextView mPackageName;

        @Bind(R.id.data)
        public TextView mData;

        public AppHolder(final View itemView) {
            super(itemView);

            // Binding must come before the listeners below, because mShare is null until
            // ButterKnife fills it.
            ButterKnife.bind(this, itemView);

            this.mShare.setOnClickListener(new ShareClickListener(this, Adapter.this));
            itemView.setOnClickListener(new ItemClickListener(this, Adapter.this));
            itemView.setOnLongClickListener(new ItemLongClickListener(this, Adapter.this));
        }
    }
}
