package com.melbetia.access.android.model;

/**
 * One row of the app catalog list, or a group header (header true, title in headerText).
 */
public class AppInfo {
    public boolean header;
    public String headerText;
    public String packageName;
    public String name;
    public String sourceType;
    public String url;
    public boolean installed;
    /** Marked for deletion by the server; the list offers an uninstall button. */
    public boolean uninstallable;
    public long size;
    public String version;
    public byte[] logo;
    public boolean blacklisted;
    public boolean whitelisted;
    public boolean compatible;
    public boolean updateAvailable;
    public String description;
    public String hash;
}
