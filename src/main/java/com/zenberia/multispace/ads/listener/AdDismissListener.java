package com.zenberia.multispace.ads.listener;

/**
 * Signals that an ad was dismissed; no ad details are passed.
 */
public interface AdDismissListener {
    void onDismissed();
}
