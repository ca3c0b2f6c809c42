package me.cysario.apkextractor.task;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.collections.CollectionsKt;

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

    /**
     * Builds one AppInfo per installed application, in the order PackageManager returns them.
     * Every icon and label is loaded, so the cost grows with the number of apps.
     */
    public final List<AppInfo> loadInstalledApps() {
        List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        Iterable<ApplicationInfo> applications = installedApplications;
        Collection<AppInfo> destination = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(applications, 10));
        Iterator iterator = applications.iterator();

        while (iterator.hasNext()) {
            ApplicationInfo it = (ApplicationInfo) iterator.next();

            Drawable applicationIcon = packageManager.getApplicationIcon(it);
            String string = packageManager.getApplicationLabel(it).toString();
            String str = it.sourceDir;
            String str2 = it.packageName;
            // File.length returns 0 for a missing or unreadable sourceDir, so the size falls back
            // to 0 instead of failing.
            long length = new File(it.sourceDir).length();
            // Bit 1 is ApplicationInfo.FLAG_SYSTEM.
            boolean isSystemApp = (it.flags & 1) != 0;
            AppInfo appInfo = new AppInfo(applicationIcon, string, str, str2, length, isSystemApp);

            destination.add(appInfo);
        }

        List<AppInfo> list = (List<AppInfo>) destination;

        return list;

    }
}
