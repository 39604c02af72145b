/*
 * Connects AdMobAd items to the shared flow, mapping the banner, native and insert scenes to
 * default unit ids and caching one item per id.
 */
package com.zenberia.multispace.ads.proxy;

import com.zenberia.multispace.ads.admob.AdMobAd;
import com.zenberia.multispace.ads.admob.BaseAd;
import com.zenberia.multispace.ads.config.AdConfig;
import com.zenberia.multispace.ads.config.AdConfig.AdFormat;
import com.zenberia.multispace.ads.config.AdConfig.AdScenes;

public class AdMobAdProvider extends AbstractAdManager {

    /**
     * Serves banner, native and insert. The four insert scenes share one unit id and so one cached
     * AdMobAd.
     */
    public AdMobAdProvider() {
        defaultAdIds.put(AdScenes.MAIN_BANNER_SCENE, AdConfig.AdUnitIds.FIRST_UNIT_ID);
        defaultAdIds.put(AdScenes.MAIN_NATIVE_SCENE, AdConfig.AdUnitIds.THIRD_UNIT_ID);
        defaultAdIds.put(AdScenes.MAIN_INSERT_SCENE, AdConfig.AdUnitIds.SECOND_UNIT_ID);
        defaultAdIds.put(AdScenes.RESUME_INSERT_SCENE, AdConfig.AdUnitIds.SECOND_UNIT_ID);
        defaultAdIds.put(AdScenes.VAPP_SPLASH_INSERT_SCENE, AdConfig.AdUnitIds.SECOND_UNIT_ID);
        defaultAdIds.put(AdScenes.SHORTCUT_INSERT_SCENE, AdConfig.AdUnitIds.SECOND_UNIT_ID);
    }

    @Override
    protected String getProviderId() {
        return AdConfig.AdProviderCodes.ADMOB_SOURCE;
    }

    @Override
    public BaseAd createAd(AdFormat adFormat, String scene, String id) {
        // The cache is keyed only by id, so the first call fixes the format and scene for that id;
        // a later call with the same id but another format or scene gets the earlier item.
        BaseAd ad = itemCache.get(id);
        if (ad == null) {
            ad = new AdMobAd(adFormat, id, scene);
            itemCache.put(id, ad);
        }
        return ad;
    }

}
