package com.zenberia.multispace.ads.listener;

/**
 * Told the scene whose ad has loaded.
 */
public interface AdLoadedListener {
    void onAdLoaded(String scene);
}
