/*
 * Single-method callback for asynchronous results; AdIdFetcher delivers state 0 with a String
 * array through it.
 */
package com.elverio.asobo.acosys.text;

public interface ResultCallback {
    void onResult(int resultState, Object result);
}
