// Stand-in for the AppLovin MAX SDK (not served here): only the members the app calls.
package com.applovin.mediation;

public class MaxAd {
    public String getNetworkName() {
        return "";
    }

    public double getRevenue() {
        return 0;
    }
}
