package com.elrozo.virtual.client;

public class PackageInfoEntry {
    public PackageInfoEntry(String n, String v, String d, String l) {
        packageName = n;
        versionName = v;
        dataDir = d;
        libDir = l;
    }

    public String dataDir;
    public String libDir;
    public String packageName;
    public String versionName;
}
