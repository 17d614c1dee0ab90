package com.valrenex.gps.banner.model;

import java.util.ArrayList;

/**
 * This overrides equals without hashCode, so equal configs can hash differently in hash-based
 * collections.
 */
public class AdBannerConfig {

    public int rotateInterval;
    public ArrayList<AdBanner> banners;

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof AdBannerConfig) {
            try {
                AdBannerConfig that = (AdBannerConfig) obj;
                // The list comparison relies on AdBanner.equals, so banners match by URL pair and
                // order.
                result = this.rotateInterval == that.rotateInterval
                        && this.banners.equals(that.banners);
            } catch (Exception e) {
                // An exception is possible if a field is null.
                // The 'result' is already false, so just ignore this error
            }
        }
        return result;
    }
}
