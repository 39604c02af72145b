// Stand-in for the Google Mobile Ads SDK (not served here): only the members the app calls.
package com.google.android.gms.ads;

public class AdValue {
    public String getCurrencyCode() {
        return "USD";
    }

    public long getValueMicros() {
        return 0;
    }
}
