/*
 * Adds Base64 transfer of bitmaps and a colour filter step to the BitmapHelper base, and gives the
 * screens several method names for the same base call. capture and captureBitmap both run
 * captureView, convert and trimRound both run makeRounded, and applyEffect just forwards to
 * applyFilter.
 */
package com.elverio.asobo.acosys.text;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;

import com.elverio.photoedit.loader.BitmapHelper;
import com.elverio.photoedit.loader.ColorMatrixFactory;

import java.io.ByteArrayOutputStream;

/**
 * The bitmap work of the acosys screens. Most of it is BitmapHelper under the names used here;
 * Base64 and the sepia, mono and nega filters are its own.
 */
public class BitmapDecoder extends BitmapHelper {

	public BitmapDecoder() {
		super();
	}

	public BitmapDecoder(Context context) {
		super(context);
	}

	/**
	 * ギャラリーから選ばれた画像を読み込む
	 */
	public Bitmap decode(Intent data) {
		return loadBitmapFromIntent(data);
	}

	/**
	 * Base64文字列からBitmapへ
	 */
	public Bitmap decode(String base64) {
		// Base64.DEFAULT accepts the line breaks that encode writes, so a string from encode
		// decodes back; BitmapFactory returns null when the bytes are not an image it can read.
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * BitmapをPNGにしてBase64文字列へ
	 */
	public String encode(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 does not change the pixels; the whole image is
		// held in memory before it is encoded.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	public Bitmap capture(View view) {
		return captureView(view);
	}

	public Bitmap captureBitmap(View view) {
		return captureView(view);
	}

	/**
	 * 1 で丸く、それ以外は角丸に切り抜く
	 */
	public Bitmap convert(Bitmap bitmap, int mode) {
		return makeRounded(bitmap, mode);
	}

	public Bitmap resize(Bitmap bitmap, int width, int height) {
		return scaleToFit(bitmap, width, height);
	}

	public Bitmap rotateBitmap(Bitmap bitmap, int angle) {
		return rotate(bitmap, angle);
	}

	public Bitmap trimRound(Bitmap bitmap, int isCircle) {
		return makeRounded(bitmap, isCircle);
	}

	/**
	 * フィルタを掛ける（1:セピア 2:モノクロ 3:ネガ）。bitmapは変更可能であること
	 */
	public void applyFilter(Bitmap bitmap, int type) {
		// A new factory is made on every call; any type other than 1, 2 or 3 leaves the bitmap
		// unchanged.
		ColorMatrixFactory factory = new ColorMatrixFactory();
		switch (type) {
		case 1:
			applyColorMatrix(bitmap, factory.sepia());
			break;
		case 2:
			applyColorMatrix(bitmap, factory.monochrome());
			break;
		case 3:
			applyColorMatrix(bitmap, factory.negative());
			break;
		default:
			break;
		}
	}

	public void applyEffect(Bitmap bitmap, int type) {
		applyFilter(bitmap, type);
	}
}
