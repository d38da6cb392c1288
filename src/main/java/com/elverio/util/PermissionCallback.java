/*
 * Callback that receives a permission name and its integer result.
 */
package com.elverio.util;

public interface PermissionCallback {

	void onPermissionResult(String permission, int result);
	
}
