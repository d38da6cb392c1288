package com.elverio.photoedit.loader;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * The memory level of ImageCache: bitmaps by hashed URL, the size counted in bytes.
 */
class MemoryCache extends LruCache<String, Bitmap> {

    final ImageCache cache;

    MemoryCache(ImageCache ic, int maxBytes) {
        // maxBytes is a byte count, matching the sizes sizeOf returns.
        super(maxBytes);
        cache = ic;
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // Bytes held by the pixels: 960 bytes per row times 320 rows gives 307200.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
