// Stand-in for the AppLovin MAX SDK (not served here): only the members the app calls.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
