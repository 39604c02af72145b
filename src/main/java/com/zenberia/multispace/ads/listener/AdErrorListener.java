package com.zenberia.multispace.ads.listener;

/**
 * Reports failures as a text message rather than a numeric code.
 */
public interface AdErrorListener {
    void onError(String errorMessage);
}
