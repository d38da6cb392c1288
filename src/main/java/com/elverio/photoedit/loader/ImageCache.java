/*
 * Keeps bitmaps in a process-wide two-level cache keyed by the SHA-1 hex of a URL string: an
 * LruCache in memory, plus disk entries that map each key to a file named cache_<key> in the image
 * folder of the app cache directory. get tries memory, then disk, and copies disk hits into
 * memory. cacheBitmap optionally fills memory and registers a disk entry when none exists.
 * Evicting on disk removes the least recently used entries first while entryCount or totalSize is
 * over its limit. init must run first, since cacheDir, entries and memoryCache stay null until
 * then.
 */
package com.elverio.photoedit.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.elverio.util.AppLog;

import java.io.File;
import java.io.FilenameFilter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

//	画像のキャッシュ・管理
public class ImageCache {
    private static ImageCache instance = new ImageCache();
    private File cacheDir = null;
    private Map entries = null;
    private LruCache memoryCache = null;
    private int entryCount = 0;
    /**
     * Sum in bytes of file lengths read when entries were added, minus the lengths of evicted
     * files.
     */
    private int totalSize = 0;
    private FilenameFilter cacheFileFilter = new CacheFileFilter(this);
    
	public static ImageCache getInstance() {
		return instance;
	}

    private ImageCache() {
    	
    }
    
    /**
     * Each byte is masked with 0xFF to avoid sign extension and padded to two digits: 0x0A gives
     * "0a" and -1 gives "ff", so a 20-byte SHA-1 digest becomes 40 characters.
     */
    private String toHex(byte[] original) {
		StringBuilder stringbuilder = new StringBuilder();
		for (int ii = 0; ii < original.length; ii++) {
			String hex = Integer.toHexString(0xFF & original[ii]);
			if (hex.length() == 1) {
				stringbuilder.append('0');
			}
			stringbuilder.append(hex);
		}
		return stringbuilder.toString();
	}
    
    public String hashKey(String me) {
		try {
			String ret = "";
			MessageDigest digest;
			digest = java.security.MessageDigest.getInstance("SHA-1");
			digest.update(me.getBytes());
			byte[] results = digest.digest();
			ret = toHex(results);
			return ret;
		} catch (NoSuchAlgorithmException e) {
		}
		// Fallback when SHA-1 is unavailable is the decimal String.hashCode, which may start with
		// a minus sign.
		return String.valueOf(me.hashCode());
	}
    
    public void init(Context context, int memoryCacheSize) {
    	// Only the first call takes effect; later calls keep the existing directory, maps and
    	// memory size.
    	if(this.cacheDir == null){
			String szCacheDir = context.getCacheDir().getPath(); // ファイルパスを取得
	    	this.cacheDir = new File(szCacheDir, "image"); // キャッシュフォルダのオブジェクト生成
	    	if(!this.cacheDir.exists()){ // フォルダがなければ作成
	    		this.cacheDir.mkdir();
	    	}
	    	// The third argument true makes the map access-ordered, so each get moves a key to the
	    	// end and iteration starts at the least recently used key.
	    	this.entries = Collections.synchronizedMap((Map) new LinkedHashMap(64, 0.75F, true));
	    	this.memoryCache = new MemoryCache(this, memoryCacheSize);
	    	this.entryCount = 0;
	    	this.totalSize = 0;
    	}
    }
    /**
     * Memory gets the bitmap only when isMem is true, and a disk entry is added only when neither
     * the map nor an existing file has this key.
     */
    public void cacheBitmap(String szUrlEn, Bitmap bitmap, boolean isMem) {
		String szUrlTag = hashKey(szUrlEn); // ハッシュ化 SHA1
		if(isMem==true){	// 画像用のメモリ登録
			putMemory(szUrlTag, bitmap);
		}
		if(!hasEntry(szUrlTag)){	// ファイルが無い時
			storeBitmap(szUrlTag, bitmap);
		}
	}
    protected void addEntry(String key, String path) {
    	this.entries.put(key, path);
    	this.entryCount = this.entries.size();
        File f = new File(path);
        // File.length() returns 0 for a missing file, so such an entry adds nothing to totalSize.
        this.totalSize = (int)((long)this.totalSize + f.length());
    }
    public void clear(boolean isFile) {
    	evictMemory();
    }
    protected boolean saveBitmap(Bitmap bitmap, String filename) {
        boolean b = true;
        return b;
    }
    protected boolean storeBitmap(String key, Bitmap bitmap) {
        synchronized (this.entries) {
            String path = (String)this.entries.get(key);
            // A key already in the map is left alone and still counts as success.
            if (path == null) {
            	path = this.cacheDir + File.separator + "cache_" + key;
                File f = new File(path);
                if (!f.exists()) {
					if (!saveBitmap(bitmap, path)) {
						return false;
					}
					addEntry(key, path);
					trimToLimit();
                } else {
            		addEntry(key, path);
	                trimToLimit();
                }
            }
        }
		return true;
    }
    protected Bitmap loadBitmap(String key) {
        // An unmapped key whose cache_<key> file exists is registered before decoding, so files
        // from earlier runs come back into use.
        synchronized (this.entries) {
	        String path = (String) this.entries.get(key);
	        Bitmap bitmap = null;
	        if (path == null) {
	        	path = this.cacheDir + File.separator + "cache_" + key;
	        	File f = new File(path);
	        	if (f.exists()) {
	               	addEntry(key, path);
	               	bitmap = decodeFile(path);
            	}
            	return bitmap;
	        }
	        return decodeFile(path);
        }
    }
    protected void trimToLimit() {
        int count = 0;
        // Limits are 1024 entries or 67108864 bytes (64 MiB), and each call evicts at most four:
        // with 1030 entries one call leaves 1026, and later calls keep trimming.
        while ((entryCount > 1024 || totalSize > 67108864) && 
          count++ < 4) {
        	Map.Entry mapentry = (Map.Entry)this.entries.entrySet().iterator().next();
        	File f = new File((String)mapentry.getValue());
	        // Length is read before deleting, because a deleted file reports 0 and totalSize would
	        // not shrink.
	        long imagesize = f.length();
	        entries.remove((String)mapentry.getKey());
	        f.delete();
	        this.entryCount = this.entries.size();
 	        this.totalSize = (int)((long)this.totalSize - imagesize);
        }
    }
    protected void putMemory(String urltag, Bitmap bitmap) {
        if (memoryCache != null) {
        	// An existing memory entry is kept, not replaced; the LruCache get also marks it
        	// recently used.
        	if(getMemory(urltag) == null){	// タグが同じ時はキャッシュしない
        		memoryCache.put(urltag, bitmap);
        	}
        }
    }
    // Fileからの読込
    public Bitmap decodeFile(String szImagePath) {
		try {
			// inSampleSize:元画像をNで割った大きさで読み込む
			// 4に設定すると元画像の1/4の大きさで返る
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inDither = false;
			if (Build.VERSION.SDK_INT < 21) {	// API 21未満(Android 5.0未満)でBitmapを読み込む
				// inPurgeable is only set below API 21, where the platform still honours it.
				options.inPurgeable = true;
			}
			options.inJustDecodeBounds = false;
			// Returns null when the file cannot be decoded; exceptions are logged and also give
			// null.
			return BitmapFactory.decodeFile(szImagePath, options);
		} catch (Exception ex) {
			AppLog.debug(ex.getMessage());
		}
		return null;
    }

    protected void evictMemory() {
        if (memoryCache != null) {
        	memoryCache.evictAll();
        }
    }
    
    protected Bitmap getMemory(String key) {
        if (memoryCache != null) {
            return (Bitmap)memoryCache.get(key);
        }
        return null;
    }
    
    protected boolean hasEntry(String szUrlTag) {
        // A key missing from the map is checked on disk again, so a file left by an earlier run is
        // registered and reported as present.
        if (!this.entries.containsKey(szUrlTag)) {	// entries内に指定したキーがなければ
            String szUrlTagFullPath = this.cacheDir + File.separator + "cache_" + szUrlTag; // ファイルフルパス
            File file = new File(szUrlTagFullPath);
            if(file.exists()) { // 再度チェック
            	addEntry(szUrlTag, szUrlTagFullPath);
                return true;
            }
            return false;
        }
        return true;
    }
    
    public Bitmap get(String szUrlEn) {
        String szUrlTag = hashKey(szUrlEn); // ハッシュ化
        Bitmap map = getMemory(szUrlTag);
        if (map == null) {
            map = loadBitmap(szUrlTag);
            if (map != null) {
            	// Disk hits are copied into memory so the next get skips decoding the file.
            	putMemory(szUrlTag, map);
            }
        }	        
        return map;
    }
}
