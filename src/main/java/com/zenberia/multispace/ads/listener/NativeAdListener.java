package com.zenberia.multispace.ads.listener;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Failures arrive as an int code here, unlike AdLoadedListener's scene.
 */
public interface NativeAdListener {
    void onNativeAdLoaded(NativeAd nativeAd);
    void onAdFailed(int errorCode);
    void onAdClicked();
}
