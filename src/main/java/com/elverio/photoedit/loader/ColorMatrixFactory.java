/*
 * Builds colour-effect ColorMatrix objects; each call returns a new matrix.
 */
package com.elverio.photoedit.loader;

import android.graphics.ColorMatrix;

/**
 * 色エフェクト用のカラーマトリクスを作る
 *
 */
public class ColorMatrixFactory {

	public ColorMatrixFactory(){
	}

	/**
	 * 効果なし
	 */
	public ColorMatrix noEffect(){
		return new ColorMatrix();
	}

	/**
	 * モノクロ
	 */
	public ColorMatrix monochrome(){
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 gives each channel the same weighted luminance, so grey.
		cm.setSaturation(0f);
		return cm;
	}

	/**
	 * セピア
	 */
	public ColorMatrix sepia(){
		ColorMatrix cm = new ColorMatrix();
		cm.set(new float[] {
				0.393f, 0.769f, 0.189f, 0, 0,
				0.349f, 0.686f, 0.168f, 0, 0,
				0.272f, 0.534f, 0.131f, 0, 0,
				0, 0, 0, 1, 0 });
		return cm;
	}

	/**
	 * ネガ
	 */
	public ColorMatrix negative(){
		ColorMatrix cm = new ColorMatrix();
		// Each channel becomes 255 minus itself, alpha kept: red 40 becomes 215.
		cm.set(new float[] {
				-1, 0, 0, 0, 255,
				0, -1, 0, 0, 255,
				0, 0, -1, 0, 255,
				0, 0, 0, 1, 0 });
		return cm;
	}

	/**
	 * コントラスト (value: -0.4 .. 0.4、0で変化なし)
	 */
	public ColorMatrix contrast(float value){
		float scale = 1f + value;
		// Keeps mid-grey fixed: value 0.2 gives scale 1.2, translate -25.6, so 200 becomes 214.4.
		float translate = 128f * (1f - scale);
		ColorMatrix cm = new ColorMatrix();
		cm.set(new float[] {
				scale, 0, 0, 0, translate,
				0, scale, 0, 0, translate,
				0, 0, scale, 0, translate,
				0, 0, 0, 1, 0 });
		return cm;
	}

	/**
	 * 暖色 (value: 赤を足し青を引く量、0..255)
	 */
	public ColorMatrix warmTone(float value){
		ColorMatrix cm = new ColorMatrix();
		// Shifts whole channels: value 30 turns red 100 into 130, blue 100 into 70.
		cm.set(new float[] {
				1, 0, 0, 0, value,
				0, 1, 0, 0, 0,
				0, 0, 1, 0, -value,
				0, 0, 0, 1, 0 });
		return cm;
	}

	/**
	 * 寒色 (value: 青を足し赤を引く量、0..255)
	 */
	public ColorMatrix coolTone(float value){
		ColorMatrix cm = new ColorMatrix();
		// Mirror of warmTone: red loses value, blue gains it.
		cm.set(new float[] {
				1, 0, 0, 0, -value,
				0, 1, 0, 0, 0,
				0, 0, 1, 0, value,
				0, 0, 0, 1, 0 });
		return cm;
	}
}
