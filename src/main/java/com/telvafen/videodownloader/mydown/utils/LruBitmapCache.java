/*
 * Size-bounded bitmap cache for Volley's ImageLoader, keyed by url, which evicts the least
 * recently used images once the byte total passes the limit.
 */
package com.telvafen.videodownloader.mydown.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's image cache, holding bitmaps up to an eighth of the memory that the app may use.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache() {
        // The limit is in bytes because sizeOf returns byte counts; a 256 MB heap limit gives a 32
        // MB cache.
        super((int) (Runtime.getRuntime().maxMemory() / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // This is width × height × bytes per pixel, so a 4×3 ARGB_8888 bitmap counts as 48.
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
