/*
 * Holds one field of a multipart form: its name, content type and file name, with either a text or
 * a bitmap as the body, chosen by the constructor used and read back through the getters.
 */
package com.elverio.asobo.acosys.http;

import android.graphics.Bitmap;

import java.io.InputStream;

/**
 * One part of a multipart form: a text or a bitmap under a field name.
 */
class FormPart {
	protected String name;
	protected String contentType;
	protected String fileName;
	protected String text;
	protected Bitmap bitmap;
	protected InputStream stream;

	/**
	 * Text part; bitmap stays null, so a reader can tell the body kind by which getter returns
	 * non-null.
	 */
	FormPart(String name, String contentType, String fileName, String text) {
		this.name = name;
		this.contentType = contentType;
		this.fileName = fileName;
		this.text = text;
	}

	/**
	 * Bitmap part; text stays null here.
	 */
	FormPart(String name, String contentType, String fileName, Bitmap bitmap) {
		this.name = name;
		this.contentType = contentType;
		this.fileName = fileName;
		this.bitmap = bitmap;
	}

	public String getName() {
		return this.name;
	}

	public String getContentType() {
		return this.contentType;
	}

	public String getFileName() {
		return this.fileName;
	}

	public String getText() {
		return this.text;
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}

	public InputStream getStream() {
		return this.stream;
	}
}
