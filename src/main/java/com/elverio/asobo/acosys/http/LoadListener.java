package com.elverio.asobo.acosys.http;

/**
 * Receives the result of a bitmap read, ApiLoader.load(url, listener); the bitmap is in
 * LoadResult.getBitmap().
 */
public interface LoadListener extends ResultListener {
}
