package com.elverio.util;

public interface PermissionCallback {

	void onStatus(String status, int code);
	
}
