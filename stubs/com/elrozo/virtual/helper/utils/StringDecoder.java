// Stand-in for the virtual-app sandbox's string decoder (not served here): decodes nothing and
// returns its argument as given.
package com.elrozo.virtual.helper.utils;

public class StringDecoder {
    public static String decode(String s) {
        return s;
    }
}
