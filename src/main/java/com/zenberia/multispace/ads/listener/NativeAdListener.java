package com.zenberia.multispace.ads.listener;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Failures arrive as an int code here, unlike AdErrorListener's text message.
 */
public interface NativeAdListener {
    void onNativeAdLoaded(NativeAd nativeAd);
    void onAdFailed(int errorCode);
    void onAdClicked();
}
