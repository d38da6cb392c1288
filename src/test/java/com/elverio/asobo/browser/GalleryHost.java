package com.elverio.asobo.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The test's stand-in for the gallery app and Android's media store (host apps): the items the
 * gallery holds, handed out as content://media/external/images/media/<id> (a file in the
 * gallery's folder) or content://media/external/video/media/<id> (a video file), and the pick
 * answered as Android hands the result back. The provider, registered under the media store's
 * authority, answers a query with _id, then _data (the file path, the column the app reads), the
 * file's name and its type, as the media store does; an item it does not hold gets no cursor.
 */
public class GalleryHost extends ContentProvider
{
    /** The media store's authority. */
    public static final String AUTHORITY = "media";

    /** The gallery's items: their content URI, their file and their type. */
    private static final Map<Uri, File> files = new ConcurrentHashMap<>();
    /**
     * Static, because the provider instance that Robolectric creates is not the one the test
     * fills. Concurrent, because queries may arrive off the test thread.
     */
    private static final Map<Uri, String> types = new ConcurrentHashMap<>();
    /**
     * Never reset, so video ids keep rising across tests in one run; the first one handed out is
     * 1.
     */
    private static final AtomicLong videoIds = new AtomicLong();

    /** A picture in the gallery: a JPEG of the given size in one colour. */
    public static Uri image(long id, int width, int height, int color)
    {
        // A single-colour picture. JPEG quality 95 keeps decoded colours near the colour given,
        // though not always equal to it.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        return image(id, jpeg.toByteArray());
    }

    /**
     * An item the gallery lists as a JPEG picture, its file (IMG_<id>.jpg in the gallery's folder)
     * holding the given bytes, whether they make a picture or not.
     */
    public static Uri image(long id, byte[] content)
    {
        // Adding the same id again overwrites both the file and the map entries.
        File file = new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM"), "IMG_" + id + ".jpg");
        // An existing folder is fine; the result of mkdirs is not needed.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file))
        {
            out.write(content);
        }
        catch (IOException e)
        {
            // Rethrown unchecked, so the static builders keep a simple signature.
            throw new UncheckedIOException(e);
        }
        return add(Uri.parse("content://" + AUTHORITY + "/external/images/media/" + id), file, "image/jpeg");
    }

    /** A video in the gallery: the given file, under the next id. */
    public static Uri video(File file)
    {
        return add(Uri.parse("content://" + AUTHORITY + "/external/video/media/" + videoIds.incrementAndGet()), file, "video/mp4");
    }

    private static Uri add(Uri item, File file, String type)
    {
        files.put(item, file);
        types.put(item, type);
        return item;
    }

    /**
     * The gallery's answer to the app's pick: the provider registered, then RESULT_OK with the
     * picked item, as Android hands the result back to the activity that asked.
     */
    public static void answer(Activity activity, ShadowActivity.IntentForResult pick, Uri picked)
    {
        // Registered before the result arrives, so the app can resolve the picked URI while it
        // handles the result.
        Robolectric.setupContentProvider(GalleryHost.class, AUTHORITY);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
    {
        File file = files.get(uri);
        // A file deleted after it was added gets no cursor either.
        if (file == null || !file.isFile())
        {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data", "_display_name", "mime_type"});
        // The _id is the URI's last segment as a string, for example "7" for .../images/media/7.
        cursor.addRow(new Object[] {uri.getLastPathSegment(), file.getPath(), file.getName(), types.get(uri)});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        File file = files.get(uri);
        if (file == null)
        {
            throw new FileNotFoundException(uri.toString());
        }
        // Always opened read-only, whatever mode is asked for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri)
    {
        // An item not held gives a null type.
        return types.get(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args)
    {
        return 0;
    }
}
