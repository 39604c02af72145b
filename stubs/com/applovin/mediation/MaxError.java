// Stand-in for the AppLovin MAX SDK (not served here): only the members the app calls.
package com.applovin.mediation;

public class MaxError {
    public int getCode() {
        return 0;
    }

    public String getMessage() {
        return "";
    }
}
