package com.elverio.asobo.billing;

/**
 * 
 * Result of an in-app billing operation: a response code (Play's 0..8, or the helper's own
 * -1001..-1010) and a message.
 *
 */
public class BillingResult {

	int response;
	String message;

	public BillingResult(int response, String message) {
		this.response = response;
		if (message == null || message.trim().length() == 0) {
			this.message = describe(response);
		} else {
			this.message = message + " (response: " + describe(response) + ")";
		}
	}

	// 応答コードの説明 (ResultMessages)
	static String describe(int code) {
		if (code >= 0 && code < ResultMessages.RESULT_MESSAGES.length) {
			return ResultMessages.RESULT_MESSAGES[code];
		}
		int index = -1000 - code;
		if (index > 0 && index < ResultMessages.ERROR_MESSAGES.length) {
			return ResultMessages.ERROR_MESSAGES[index];
		}
		return code + ":Unknown";
	}

	public int getResponse() { return response; }
	public String getMessage() { return message; }
	public boolean isSuccess() { return response == 0; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() {
		return "BillingResult: " + getMessage();
	}
}
