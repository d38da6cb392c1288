/*
 * FilenameFilter that accepts only names beginning with "cache_", case-sensitive, whatever the
 * directory.
 */
package com.elverio.photoedit.loader;

import java.io.File;
import java.io.FilenameFilter;

class CacheFileFilter implements FilenameFilter {

    final ImageCache cache;

    CacheFileFilter(ImageCache ic) {
        cache = ic;
    }

    public boolean accept(File dir, String name) {
        if (name.startsWith("cache_")) {
            return true;
        }
        return false;
    }

}
