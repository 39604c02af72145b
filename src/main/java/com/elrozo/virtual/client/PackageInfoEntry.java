/*
 * Groups a package's name, version name, data directory and native library directory. The fields
 * stay public and can be reassigned after construction, and the constructor checks none of them
 * for null.
 */
package com.elrozo.virtual.client;

public class PackageInfoEntry {
    public PackageInfoEntry(String packageName, String versionName, String dataDir, String libDir) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.dataDir = dataDir;
        this.libDir = libDir;
    }

    public String dataDir;
    public String libDir;
    public String packageName;
    public String versionName;
}
