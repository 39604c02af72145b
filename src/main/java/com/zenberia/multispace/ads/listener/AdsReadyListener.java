package com.zenberia.multispace.ads.listener;

/**
 * Signals that both ad SDKs are ready.
 */
public interface AdsReadyListener {
    void onAdsReady();
}
