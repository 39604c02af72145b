package com.unity3d.tools.device.analytics;

/**
 * Mutable holder for one ad impression's revenue and labels; currency defaults to USD.
 */
public class AdImpression {
    public double value = 0d;
    public String currency = "USD";
    public String adNetwork = "";
    public String adFormat = "";
    public String adPlatform = "";
    public String adUnitName = "";
}
