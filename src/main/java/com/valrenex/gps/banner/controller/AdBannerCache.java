package com.valrenex.gps.banner.controller;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Keeps the most recently shown banner images by URL; the least recently used one goes when the
 * cache is full.
 */
public class AdBannerCache
{
    private final LruCache<String, Bitmap> images;

    public AdBannerCache(int maxEntries) {
        images = new LruCache<String, Bitmap>(maxEntries);
    }

    /**
     * Returns null when the banner is not cached.
     */
    public Bitmap get(String url) {
        return images.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        images.put(url, bitmap);
    }
}
