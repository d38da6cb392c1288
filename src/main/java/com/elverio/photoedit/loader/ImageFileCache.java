/*
 * Caches bitmaps in two layers: the shared in-memory ImageCache, keyed by prefix + type + key, and
 * PNG files named key in a folder named prefix + type. saveBitmap and isCached choose that folder
 * by storageMode: "local" uses Context.getDir, "external" the app's external files folder.
 * loadBitmap checks memory first, then reads and decodes the file from the getDir folder and keeps
 * the result in memory. listCacheNames and deleteStaleEntries list and remove those folders. The
 * constructor sets the context and memory cache that every method uses.
 */
package com.elverio.photoedit.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class ImageFileCache {

    /**
     * Starts as "local"; setUp falls back to "local" when external storage is not writable.
     */
    private String storageMode = "local";		// local or external
    private Context context = null;
    private BitmapHelper helper = null;
    public ImageCache memoryCache = null;

    /**
     * コンストラクタ
     */
    public ImageFileCache(Context ctx) {
        setUp(ctx);
    }

    /**
     * ストレージ指定
     */
    private File getStorageDir(String prefix, String type) {
        File f = null;
        if (storageMode.equals("local")) {
            // getDir creates the folder if needed and names it "app_" + name under the app's data
            // folder. The external branch only builds the path and does not create the folder.
            f = context.getDir(prefix + type, Context.MODE_PRIVATE);
        } else if (storageMode.equals("external")) {
            File ed = context.getExternalFilesDir(null);
            f = new File(ed.toString() + "/" + prefix + type);
        }
        return f;
    }


    // ----------------------------------------
    // set up
    // ----------------------------------------
    private void setUp(Context ctx) {
        context = ctx;
        helper = new BitmapHelper(context);
        memoryCache = ImageCache.getInstance();

        if ( (storageMode.equals("external")) && (isExternalMounted() == false) ) {
            storageMode = "local";
        }
    }

    // ----------------------------------------
    // check external storage
    // ----------------------------------------
    private boolean isExternalMounted() {

        boolean available = false;
        boolean writeable = false;
        String state = Environment.getExternalStorageState();

        // A read-only mount counts as unusable; only MEDIA_MOUNTED returns true.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            available = true;
            writeable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            available = true;
            writeable = false;
        } else {
            available = false;
            writeable = false;
        }

        if ((writeable == true) && (available == true)) {
            return true;
        } else {
            return false;
        }

    }

    // ----------------------------------------
    // get file for saving a photo
    // ----------------------------------------
    private File getCacheFile(String prefix, String type, String key) {
        File f = null;
        File md = null;
        if (storageMode.equals("local")) {
            f = context.getDir(prefix + type, Context.MODE_PRIVATE);
        } else if (storageMode.equals("external")) {
            // Unlike getStorageDir, this creates the external folder (one level) so the returned
            // file can be written.
            md = new File(context.getExternalFilesDir(null) + "/" + prefix + type);
            if (md.exists() == false) {
                md.mkdir();
            }
            f = md;
        }
        return new File(f, key);
    }

    /**
     * 画像読み込み（両キャッシュ用）
     */
    public Bitmap getFramePart(String prefix, String type, String key) {
        return loadBitmap(prefix, type, key);
    }

    public Bitmap loadBitmap(String prefix, String type, String key) {
        // The parts are joined without a separator, so prefix "ab" with type "c" and prefix "a"
        // with type "bc" share one entry.
        String memKey = prefix + type + key;

        Bitmap bitmap = memoryCache.get(memKey);

        if (bitmap == null) {		// no cache in memory

            FileInputStream in = null;
            BufferedInputStream buf = null;

            try {
                File f = context.getDir(prefix + type, Context.MODE_PRIVATE);
                in = new FileInputStream(new File(f, key));
                buf = new BufferedInputStream(in);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];

                int i;
                // Reads the whole file into memory in 1024-byte chunks, then decodes it in one
                // call.
                while ((i = buf.read(buffer)) >= 0) {
                    bout.write(buffer, 0, i);
                }
                byte[] blob = bout.toByteArray();
                bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                in.close();
                buf.close();
                bout.close();

                // before storing into memory
                if (bitmap == null) {
                    return bitmap;
                }

            } catch (FileNotFoundException e) {
                // Every failure, including Errors such as running out of memory, returns whatever
                // was decoded so far: null before decoding, or the image if only a later close
                // failed.
                return bitmap;
            } catch (IOException e) {
                return bitmap;
            } catch (Throwable e) {
                return bitmap;
            } finally {
                // 読み込めた画像はメモリにキャッシュ
                if (bitmap != null) {
                    // The finally block runs on the early returns as well, so an image decoded
                    // before a failed close is still cached.
                    cacheToMemory(bitmap, prefix, type, key);
                }
            }
        }
        return bitmap;
    }

    /**
     * get file list from cache
     */
    public ArrayList listCacheNames(String prefix, String type, int selected) {
        // selected 1 keeps names without "tab", 2 keeps names that contain it, and any other value
        // keeps all. For example, files "b", "a_tab" and "c" give [b, c] for 1 and [a_tab] for 2.
        ArrayList result = new ArrayList();
        File dir = getStorageDir(prefix, type);
        // In local mode getDir has created the folder, so list returns at least an empty array; in
        // external mode the folder must already exist.
        String[] fileList = dir.list();

        for (String name : fileList) {
            if (selected == 1) {
                if (name.contains("tab") == false) {
                    // list returns bare names, so splitting on "/" leaves each name as it is.
                    String[] nameSplit = name.split("/");
                    name = nameSplit[nameSplit.length - 1];
                    result.add(name);
                }
            } else if (selected == 2) {
                if (name.contains("tab") == true) {
                    String[] nameSplit = name.split("/");
                    name = nameSplit[nameSplit.length - 1];
                    result.add(name);
                }
            } else {
                String[] nameSplit = name.split("/");
                name = nameSplit[nameSplit.length - 1];
                result.add(name);
            }
        }

        Collections.sort(result);
        return result;
    }

    // ------------------------------------------------------
    // delete cached directories for stamps, frames, and light sources
    // ------------------------------------------------------

    public void clear() {
        deleteStaleEntries();
    }

    public void deleteStaleEntries () {

        File f = null;
        if (storageMode.equals("local")) {
            // getDir folders sit beside the files folder in the app's data folder, so the parent
            // of getFilesDir is scanned.
            f = new File(context.getFilesDir().getParent());

        } else if (storageMode.equals("external")) {
            File ed = context.getExternalFilesDir(null);
            f = new File(ed.toString());
        }

        File[] dirList = f.listFiles();

        for (File dir : dirList) {

            String dirName = dir.toString();
            if ((dirName.contains("app_stamp_")) || (dirName.contains("app_stp_l_")) || (dirName.contains("app_frame_")) || (dirName.contains("app_light_"))) {
                String[] splitDir = dirName.split("/");
                String delDirName = splitDir[splitDir.length - 1];
                // Removing every "app_" gives the name getDir expects, so it resolves to the same
                // folder: ".../app_frame_x" becomes "frame_x".
                delDirName = delDirName.replaceAll("app_", "");

                File dd = null;
                if (storageMode.equals("local")) {
                    dd = context.getDir(delDirName, Context.MODE_PRIVATE);
                } else if (storageMode.equals("external")) {
                    File ed = context.getExternalFilesDir(null);
                    dd = new File(ed.toString() + "/" + delDirName);
                }

                String[] dirListToDelete = dd.list();

                // Files are deleted first because File.delete removes only empty folders; a
                // subfolder inside would keep dd from being removed.
                for (String fn : dirListToDelete) {
                    File file = new File(dd, fn);
                    file.delete();
                }

                dd.delete();
            }
        }
    }

    // ----------------------------------------
    // cache bitmap to memory
    // ----------------------------------------
    protected void cacheToMemory(Bitmap bitmap, String prefix, String type, String key) {
        String memKey = prefix + type + key;
        Bitmap mBmp = memoryCache.get(memKey);
        // An existing memory entry is kept, not replaced by the new copy.
        if (mBmp == null) {
            memoryCache.cacheBitmap(memKey, bitmap, true);
        }
    }

    /**
     * 画像保存
     */
    public void saveBitmap(Bitmap bitmap, String prefix, String type, String key) {
        FileOutputStream out = null;
        File f = getCacheFile(prefix, type, key);
        try {
            out = new FileOutputStream(f);
            // PNG is lossless, so the quality of 100 is ignored; a file with the same key is
            // overwritten.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException e) {
            // If the file cannot be opened, nothing is written and only the stack trace is
            // printed.
            e.printStackTrace();
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * 画像保存を確認する
     */
    public boolean isCached(String prefix, String type, String key) {
        // Checks only the file, not the memory cache, and resolves it by storageMode the same way
        // saveBitmap does.
        File f = getCacheFile(prefix, type, key);
        return f.exists();
    }

}
