/*
 * Builds an AppInfo list from every application the given PackageManager reports, pairing each
 * one's icon and label with its APK path, package name, file size and system flag; call only
 * delegates, so any Callable runner can do the work.
 */
package me.cysario.apkextractor.task;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.cysario.apkextractor.model.AppInfo;

/**
 * 应用加载任务
 */
public final class InstalledAppsLoader implements Callable<List<AppInfo>> {
    public InstalledAppsLoader(PackageManager packageManager) {
        super();
        this.packageManager = packageManager;
    }

    final PackageManager packageManager;

    @Override
    public List<AppInfo> call() {
        return loadInstalledApps();
    }

    public final List<AppInfo> loadInstalledApps() {
        List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        List<AppInfo> destination = new ArrayList<>(installedApplications.size());

        for (ApplicationInfo application : installedApplications) {
            Drawable applicationIcon = packageManager.getApplicationIcon(application);
            String label = packageManager.getApplicationLabel(application).toString();
            // File.length gives 0 when sourceDir cannot be read as a file, so such an app shows a
            // size of zero.
            long length = new File(application.sourceDir).length();
            boolean isSystemApp = (application.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            AppInfo appInfo = new AppInfo(applicationIcon, label, application.sourceDir, application.packageName, length, isSystemApp);

            destination.add(appInfo);
        }

        return destination;
    }
}
