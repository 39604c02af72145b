/*
 * Lists thermal subdirectories under two sysfs directories as absolute paths. Both methods run the
 * same scan, each on its own directory, and return an empty list when that directory is missing or
 * cannot be listed.
 */
package com.unity3d.tools.device;

import java.io.File;
import java.util.ArrayList;

public class ThermalUtil {

    static String VIRTUAL_THERMAL_DIR = "/sys/devices/virtual/thermal/";
    static String THERMAL_DIR = "/sys/class/thermal/";

    public static ArrayList<String> listThermalZones() {
        ArrayList<String> candidateZones = new ArrayList<String>();
        File dir = new File(THERMAL_DIR);
        if (!dir.exists()) {
            return candidateZones;
        }
        // listFiles returns null when the path is not a directory or an I/O error occurs, so that
        // case leaves the list empty.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Keeps directories whose name contains "thermal", e.g. "thermal_zone0", in the
                // order listFiles returns them.
                if (file.isDirectory() && file.getName().contains("thermal")) {
                    candidateZones.add(file.getAbsolutePath());
                }
            }
        }
        return candidateZones;
    }



    /**
     * Same scan as listThermalZones, run on the virtual thermal directory.
     */
    public static ArrayList<String> listVirtualThermalZones() {
        ArrayList<String> candidateZones = new ArrayList<String>();
        File dir = new File(VIRTUAL_THERMAL_DIR);
        if (!dir.exists()) {
            return candidateZones;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && file.getName().contains("thermal")) {
                    candidateZones.add(file.getAbsolutePath());
                }
            }
        }
        return candidateZones;
    }
}
