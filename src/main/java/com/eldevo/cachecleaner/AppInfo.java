/*
 * Holds one app's row in the cache list: the scan fills in the label, icon, cache folder path and
 * size, and the row's checkbox state is kept in selected. The class only stores values, so callers
 * must keep the path and size in step.
 */
package com.eldevo.cachecleaner;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

/**
 * One app with cached files: what the scan found and whether the user selected it.
 */
public class AppInfo {

    private ApplicationInfo applicationInfo;
    private String appName;
    private Drawable appIcon;
    /**
     * Counted in bytes and held as a long, since an int would stop near 2 GB.
     */
    private long dirSize;
    private String cacheDirPath;
    /**
     * Starts false, so a newly scanned app is unselected until something sets it.
     */
    private boolean selected;

    public void setApplicationInfo(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public long getDirSize() {
        return dirSize;
    }

    public void setDirSize(long dirSize) {
        this.dirSize = dirSize;
    }

    public String getCacheDirPath() {
        return cacheDirPath;
    }

    public void setCacheDirPath(String cacheDirPath) {
        this.cacheDirPath = cacheDirPath;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
