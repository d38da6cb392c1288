/*
 * Makes and changes Bitmaps for the photo editor: it draws filled or outlined circles sized in dp,
 * and decodes a gallery pick shrunk to fit the screen and turned upright from its EXIF
 * orientation. It also mirrors, rotates, rounds, scales, recolors or captures images. Circle
 * drawing and gallery loading use the Context from the constructor, through a ScreenInfo built
 * from it. The other transforms use no fields, which is why loadBitmapFromIntent can rotate
 * through a helper made without a Context.
 */
package com.elverio.photoedit.loader;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.elverio.util.AppLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmapを操作するヘルパー
 */
public class BitmapHelper {

    /**
     * Stays null with the no-argument constructor, yet createCircle, createStrokedCircle and
     * loadBitmapFromIntent read it, so those need the Context constructor.
     */
    private Context context = null;

    public BitmapHelper() {
    }

    public BitmapHelper(Context c) {
        context = c;
    }

    /**
     * サイズと色を指定して円を作成
     * @param fg 構成色
     * @param bg 背景色
     * @param size バッグサイズ dp
     * @param dia 直径 dp
     */
    public Bitmap createCircle(int fg,int bg,int size,int dia) {
        Bitmap bmp = null;
        ScreenInfo s = new ScreenInfo(context);
        float d = s.getDensity();
        // Converts dp to pixels by screen density, truncating: size 40 at density 2.0 gives an 80
        // px square, and dia 30 gives (int)(60)/2 = a 30 px radius.
        int mySize = (int)(size * d);
        Paint p = new Paint();
        p.setColor(fg);

        // 書き込み設定
        bmp = Bitmap.createBitmap(mySize, mySize, Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bmp);
        canvas.drawColor(bg);

        // 円を書く
        canvas.drawCircle( mySize/2, mySize/2 , (int)(d * dia)/2,p);

        return bmp;
    }

    /**
     * サイズと色を指定して円を作成
     * @param fg 構成色
     * @param bg 背景色
     * @param size バッグサイズ dp
     * @param dia 直径 dp
     * @param thickness ラインの太さ(dp)
     * @return Bitmap
     */
    public Bitmap createStrokedCircle(int fg,int bg,int size,int dia,int thickness) {
        Bitmap bmp = null;
        ScreenInfo s = new ScreenInfo(context);
        float d = s.getDensity();
        int mySize = (int)(size * d);
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setAntiAlias(true);
        // The stroke width is converted to pixels too; a stroke is centred on the circle's path,
        // so half of it lies outside the radius and is clipped when dia is as large as size.
        p.setStrokeWidth((int)(thickness * d));
        p.setColor(fg);

        // 書き込み設定
        bmp = Bitmap.createBitmap(mySize, mySize, Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bmp);
        canvas.drawColor(bg);

        // 円を書く
        canvas.drawCircle( mySize/2, mySize/2 , (int)(dia * d)/2,p);
        return bmp;
    }

    /**
     * Galleryからの戻りを処理
     *
     */
    public Bitmap loadBitmapFromIntent(Intent data) {

        // Stays null when the intent, its URI or either stream is missing, or when decoding fails.
        Bitmap bmp = null;
        int angle = 0;

        if (data != null) {
            Uri uri = data.getData();
            if (uri != null) {

                // ギャラリーから画像取得してStreamに開く
                InputStream in = null;
                InputStream in2 = null;
                try {
                    in = context.getContentResolver().openInputStream(uri);
                } catch (FileNotFoundException e){
                    AppLog.errorWithThrowable("例外発生: ギャラリーから画像取得しStreamに開く時",e);
                    return bmp;
                }
                // 画像のパスを取得
                Cursor cursor = context.getContentResolver().query(uri,
                        null, null, null, null);
                // The path is read from the data column of the query result; it stays null when
                // there is no cursor or no row.
                String path = null;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // If the provider has no DATA column, getColumnIndexOrThrow throws
                        // IllegalArgumentException, which this method does not catch.
                        path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    }
                    cursor.close();
                }

                // exif情報取得
                ExifInterface exif = null;
                try {
                    // Without a file path there is no EXIF data, so orientation stays 0 and no
                    // rotation is applied.
                    exif = (path != null) ? new ExifInterface(path) : null;
                } catch (IOException e1) {
                    AppLog.debugWithThrowable("例外発生: ギャラリーから画像取得しStreamを開く時",e1);
                }
                int orientation = 0;
                if (exif != null){
                    orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED );
                }

                // オリジナルサイズ画像を取得
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, opt);
                //サイズ取得
                int imageWidth = Math.min(opt.outWidth, opt.outHeight);
                int imageHeight = Math.max(opt.outWidth, opt.outHeight);

                // 画面サイズからリサイズ量を割り出し
                ScreenInfo s = new ScreenInfo(context);
                int w = s.getScreenWidth();
                int h = s.getContentHeight();
                int sampling1 = 0;
                int sampling2 = 0;

                int scale;
                // Each ratio is an integer division floored at 1, and the larger one wins. For
                // example, a 3000x4000 photo with w 1080 and h 1845 gives 3000/1080 = 2 and
                // 4000/1845 = 2, so the image decodes at about 1500x2000. The decoder rounds sizes
                // that are not powers of two down, so 3 acts as 2.
                sampling1 = (imageWidth / w == 0) ? 1 : imageWidth / w;
                sampling2 = (imageHeight / h == 0) ? 1 : imageHeight / h;
                scale = Math.max(sampling1, sampling2);

                opt.inJustDecodeBounds = false;
                opt.inSampleSize = scale;

                //リサイズローード
                try {
                    // The bounds pass has used up the first stream, so it is closed and the URI is
                    // opened again for the real decode.
                    if (in != null) {
                        in.close();
                        in = null;
                    }
                } catch (IOException e) {
                }

                try {
                    in2 = context.getContentResolver().openInputStream(uri);
                } catch (FileNotFoundException e) {
                    AppLog.errorWithThrowable("例外発生: リサイズしてStreamを開いた時",e);
                    return bmp;
                }
                bmp = BitmapFactory.decodeStream(in2, null, opt);
                AppLog.debug("オリジナル画像w="+imageWidth+"オリジナル画像h="+imageHeight);
                AppLog.debug("画面w="+w+"画面h="+h+"縮小サイズ"+scale);
                if (bmp == null) {
                    AppLog.error("Bitmapが無い");
                } else {

                    //リサイズした画像を回転する
                    switch (orientation) {
                        // Only the three plain rotations set an angle; mirrored or undefined
                        // orientations leave the bitmap as decoded.
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            angle = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            angle = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            angle = 270;
                            break;
                        default:
                            break;
                    }
                    if (angle != 0) {
                        // rotate needs no Context; its copy replaces the decoded bitmap.
                        bmp = new BitmapHelper().rotate(bmp, angle);
                    }
                    if (in2 != null) {
                        try {
                            in2.close();
                            in2 = null;
                        } catch (IOException e) {
                        }
                    }
                }

            }
        }
        return bmp;
    }

    /**
     * 画像を左右反転
     */
    public Bitmap flip(Bitmap image) {
        return flipHorizontal(image);
    }

    public Bitmap flipHorizontal(Bitmap image) {

        Matrix imgMatrix = new Matrix();

        // An x scale of -1 mirrors about the left edge; createBitmap shifts the result back to
        // start at 0, so the size is unchanged.
        imgMatrix.preScale(-1, 1);

        Bitmap images = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image
                .getHeight(), imgMatrix, true);
        return images;
    }

    /**
     * 角丸変換
     */
    public Bitmap makeRounded(Bitmap b, int isCircle) {

        Bitmap bitmap = null;
        // 切り抜く矩形の寸法を指定
        int w = b.getWidth();
        int h = b.getHeight();
        // The output is a square with side l, the shorter side. A 400x300 image gives l = 300 and
        // a radius of 30, or 150 (a full circle) when isCircle is 1; any other isCircle value
        // keeps l/10.
        int l = Math.min(w, h);

        // 丸めレベルを指定
        int r = l / 10;
        if (isCircle == 1) {
            // 丸レベルを半径に指定
            r = l / 2;

        }

        // マスク画像を作成
        Bitmap                       maskBitmap;
        Canvas                       canvas;
        Paint                        paint;
        RectF                        rectF;

        maskBitmap = Bitmap.createBitmap(w, h,  Bitmap.Config.ARGB_8888);
        canvas = new Canvas(maskBitmap);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // 角丸矩形を作成
        rectF = new RectF(0f, 0f, l, l);
        canvas.drawRoundRect(rectF, r, r, paint);

        // マスクを使って画像を切り抜く
        bitmap = Bitmap.createBitmap(l, l, Bitmap.Config.ARGB_8888);
        canvas=new Canvas(bitmap);
        paint=new Paint();
        canvas.drawBitmap(maskBitmap, 0f, 0f, paint);
        // SRC_IN keeps source pixels only where the mask already drawn is opaque, so the corners
        // stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // 四角切る
        Rect src=new Rect(0,0,l,l);
        Rect dest=src;
        // src and dest are the same top-left square, so a non-square image is cropped from its
        // corner, not its centre; a 400x300 image loses its rightmost 100 columns.
        canvas.drawBitmap(b, src,dest,paint);

        return bitmap;
    }

    /**
     * bitmapをscaleする。
     */
    public Bitmap scaleToFit(Bitmap bitmap, int dstWidth, int dstHeight) {

        if(null==bitmap){
            return null;
        }

        float srcWidth = bitmap.getWidth();
        float srcHeight = bitmap.getHeight();
        Bitmap output = bitmap;
        // Shrinks only when some side reaches its target. A bitmap smaller on both sides comes
        // back as the same instance and is never enlarged.
        if (srcWidth >= dstWidth || srcHeight >= dstHeight) {

            float wScale = dstWidth / srcWidth;
            float hScale = dstHeight / srcHeight;
            // The smaller ratio fits both sides and keeps the aspect ratio: 2000x1000 into 500x500
            // gives min(0.25, 0.5) = 0.25, so the result is 500x250, drawn without filtering.
            float scale = Math.min(wScale, hScale);

            Matrix scaleMatrix = new Matrix();
            scaleMatrix.postScale(scale, scale);

            output = Bitmap.createBitmap(bitmap, 0, 0, (int) srcWidth, (int) srcHeight, scaleMatrix, false);
        }
        return output;

    }

    /**
     * viewを画像にキャプチャする
     *
     */
    public Bitmap captureView(View view) {

        Bitmap screen;

        // Turning the cache off first drops any earlier cache, so getDrawingCache builds an image
        // of the view as it is now. The bitmap belongs to the view's drawing cache and can be
        // null.
        view.setDrawingCacheEnabled(false);

        // スクリーンショットを取得
        view.setDrawingCacheEnabled(true);

        // スクリーンショット画像を取得
        screen = view.getDrawingCache();

        return screen;

    }

    /**
     * カラーマトリクスを画像に適用する
     */
    public void applyColorMatrix(Bitmap bitmap, ColorMatrix colorMatrix) {

        // エフェクト適用
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        Paint p = new Paint();
        // Drawing the bitmap onto itself through the filter changes it in place; a Canvas needs a
        // mutable bitmap, so an immutable one throws here.
        Canvas canvas=new Canvas(bitmap);
        p.setColorFilter(filter);
        canvas.drawBitmap(bitmap, 0, 0, p);

    }

    /**
     * 画像を回転する
     */
    public Bitmap rotate(Bitmap image, int x) {

        int width = image.getWidth();
        int height = image.getHeight();
        Matrix matrix = new Matrix();
        // createBitmap moves the rotated image back to the origin and sizes it to the rotated
        // bounds: 800x600 turned 90 degrees becomes 600x800.
        matrix.postRotate(x);
        Bitmap images = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
        return images;

    }

}
