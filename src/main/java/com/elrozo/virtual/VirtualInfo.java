/*
 * Repeats the version label of VirtualConstants and offers -1 as an unset marker.
 */
package com.elrozo.virtual;

public class VirtualInfo {
    public static final String VERSION_NAME = "V3.2.0";
    public static final int UNDEFINED_VALUE = -1;
}
