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

	/**
	 * message に応答コードの説明 (ResultMessages) を添える。message が空なら説明のみ
	 */
	public BillingResult(int response, String message) {
		this.response = response;
		// Codes from 0 up to the table length take their text from RESULT_MESSAGES. Negative or
		// larger codes go to errorText.
		String text = ResultMessages.RESULT_MESSAGES.length > response && response >= 0
				? ResultMessages.RESULT_MESSAGES[response]
				: errorText(response);
		boolean noMessage = message == null || message.trim().isEmpty();
		// Example: "購入画面を開けない" with code 7 becomes that message followed by its text in brackets.
		this.message = noMessage ? text : message + " [" + text + "]";
	}

	// -1001 以下はヘルパー側のエラー
	private static String errorText(int code) {
		// Example: -1003 gives index 3. -1000 gives 0 and positive codes give negatives, so both
		// fall to the unknown text.
		int i = -(code + 1000);
		return (i > 0 && i < ResultMessages.ERROR_MESSAGES.length) ? ResultMessages.ERROR_MESSAGES[i] : code + ":不明な応答コード";
	}

	public int getResponse() { return response; }
	public String getMessage() { return message; }
	public boolean isSuccess() { return response == 0; }
	public boolean isFailure() { return response != 0; }

	@Override
	public String toString() {
		return "課金結果 " + message;
	}
}
