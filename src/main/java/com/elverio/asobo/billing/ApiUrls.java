/*
 * Holds the vocabulary of the purchase server: base URLs, script names, request and response field
 * keys, and the numeric event, state and result codes. It also defines aliases named by role that
 * point at the generic constants. An instance picks a server from a mode number and builds a full
 * script URL by joining the chosen base URL, the purchase path and a script name. Every URL getter
 * compares mode with DEBUG_MODE on each call, so only mode 0 selects the test host and any other
 * value selects the production host.
 */
package com.elverio.asobo.billing;

import com.elverio.util.AppLog;

public final class ApiUrls {
	
	/**
	 * The constructor and the URL getters compare against these mode numbers. DEBUG and RELEASE
	 * carry the same values for callers outside the class.
	 */
	private static int DEBUG_MODE = 0;
	private static int RELEASE_MODE = 1;
	public static int DEBUG = 0;
	public static int RELEASE = 1;
	/**
	 * Both base URLs end with a slash and PURCHASE_PATH ends with one, so joining them with a
	 * script name gives a complete path without extra separators.
	 */
	private static String BASE_URL     = "http://shop.example/";
	private static String TEST_BASE_URL = "http://t2.shop.example/";
	private static String PURCHASE_PATH = "purchase/android/";
	private static String PKEY_SCRIPT  = "iab_pkey.php";
	private static String SEQUENCE_SCRIPT = "iab_sequence.php";
	private static String RECEIPT_SCRIPT  = "iab_receipt.php";
	private static String LOCKDATA_SCRIPT = "iab_lockdata.php";
	private static String UNLOCKED_SCRIPT = "iab_unlocked.php";
	private static String ERRORLOG_SCRIPT = "iab_errorlog.php";
	private static String TEST_LIST_SCRIPT = "test_list.php";	
	
	/**
	 * Keys sent in POST bodies. Several share their string with the *_FIELD keys below, and the
	 * aliases further down rely on that.
	 */
	public static String KEY_EVENT = "event";
	public static String KEY_PRODUCT_ID = "product_id";
	public static String KEY_SEQ_ID = "seq_id";
	public static String KEY_RECEIPT = "receipt";
	public static String KEY_LOCK_STATUS = "lock_status";
	public static String KEY_RECEIPT_TOKEN = "receipt_token";
	public static String KEY_PLAY_RESULT = "play_result";
	public static String KEY_USER_ACTION = "user_action";
	public static String KEY_PRODUCT_STATUS = "product_status";
	public static String KEY_ERROR_MSG = "error_msg";
	public static String KEY_SIGNATURE = "signature";
	public static String KEY_ERROR_CODE = "error_code";
	
	/**
	 * Generic numbers that the named event, state and type constants below are bound to. STEP_5 is
	 * the event PurchaseStateChecker sends when it asks for the public key.
	 */
	public static int STEP_0 = 0;
	public static int STEP_1 = 1;
	public static int STEP_2 = 2;
	public static int STEP_3 = 3;
	public static int STEP_4 = 4;
	public static int STEP_5 = 5;	// PublicKey
	public static int STEP_6 = 6;
	
	public static int TYPE_0 = 0;
	public static int TYPE_1 = 1;
	public static int TYPE_2 = 2;
	
	public static int STATE_0 = 0;
	public static int STATE_1 = 1;
	public static int STATE_2 = 2;
	
	public static String HISTORY_TYPE = "history";
	
	/**
	 * Keys read from server JSON. PurchaseStateChecker requires EVENT, PKEY, PHASH and RESULT_CODE
	 * in the public key response.
	 */
	public static String RECEIPT_FIELD = "receipt";
	public static String SIGNATURE_FIELD = "signature";
	public static String SKU_FIELD = "sku";
	public static String EVENT_FIELD = "event";
	public static String PKEY_FIELD = "pkey";
	public static String PHASH_FIELD = "phash";
	public static String SEQ_ID_FIELD = "seq_id";
	public static String PTOKEN_FIELD = "p_token";
	public static String PRODUCT_ID_FIELD = "product_id";
	public static String DIALOG_MSG_FIELD = "dialog_msg";
	public static String RESULT_CODE_FIELD = "result_code";
	
	public static String SIGNATURE_KEY = "signature";
	
	public static String LOGGER_TAG = "logger";

	public static String ERROR_FIELD = "error";
	public static String PRODUCT_ID_PARAM = "productid";

	public static String PRICE_FIELD = "price";
	public static String CURRENCY_CODE_FIELD = "currencycode";
	public static String CAMPAIGN_CODE_FIELD = "campaigncode";
	
	/**
	 * Server result codes. PublicKeyResponseHandler compares the response's result_code text with
	 * String.valueOf(CODE_100), which is "100".
	 */
	public static int CODE_100 = 100;	// SUCCESS
	public static int CODE_101 = 101;
	public static int CODE_102 = 102;
	public static int CODE_200 = 200;
	
	// 接続先の制限値 (ServerEndpoints.getLimit): 0 はテスト接続先
	public static int PURCHASE_TIMEOUT = RELEASE;
	public static int PURCHASE_TIMEOUT_DEBUG = DEBUG;
	
	// サーバー応答コード
	public static int CODE_OK = CODE_100;
	public static int CODE_CONSUME = CODE_101;			// iab_receipt.php: Playへ消費する
	public static int CONNECTION_OK = CODE_100;			// iab_receipt.php (履歴): 受信のみ
	public static int CONTINUATION_REQUEST = CODE_102;	// iab_receipt.php (履歴): 未処理分を消費する
	public static int PURCHASE_ALL_REPORT = CODE_200;	// 履歴送信時の play_result
	
	// 消費結果 (lock_status)
	public static int RESULT_TRY_DEFAULT = STATE_0;
	public static int RESULT_TRY_SUCCESS = STATE_1;
	public static int RESULT_TRY_FAILURE = STATE_2;
	
	// event の値
	public static int MODE_ERROR_LOG = STEP_0;					// iab_errorlog.php
	public static int UR_PARAM_DO_PURCHASE = STEP_1;			// iab_sequence.php / iab_receipt.php
	public static int UR_PARAM_PURCHASE_POST = STEP_2;			// iab_receipt.php (履歴)
	public static int UR_PARAM_DO_PURCHASE_CONSUME = STEP_3;	// iab_lockdata.php
	public static int MODE_UNLOCK = STEP_4;						// iab_unlocked.php
	public static int UR_PARAM_PURCHASE_REPORT = STEP_6;		// iab_unlocked.php (履歴分の報告)
	public static int ERROR_TYPE_SETUP = TYPE_1;				// iab_errorlog.php error_type
	
	// 送信キー
	public static String KEY_MODE = KEY_EVENT;
	public static String PARAM_MODE = KEY_EVENT;
	public static String KEY_SEQUENCE = KEY_SEQ_ID;
	public static String PARAM_SEQUENCE = KEY_SEQ_ID;
	public static String KEY_RESPONSE_CODE = KEY_PLAY_RESULT;
	public static String PARAM_RESPONSE_CODE = KEY_PLAY_RESULT;
	public static String KEY_RESULT_CODE = KEY_USER_ACTION;
	public static String KEY_STATUS = KEY_LOCK_STATUS;
	public static String PARAM_RESULT_TRY = KEY_LOCK_STATUS;
	public static String PARAM_TOKEN = PTOKEN_FIELD;
	public static String KEY_PURCHASE_INFO = PTOKEN_FIELD;
	public static String KEY_HISTORY = KEY_RECEIPT;
	public static String KEY_DATA = "data";
	public static String KEY_CODE = RESULT_CODE_FIELD;
	public static String PARAM_ERROR_CODE = KEY_ERROR_CODE;
	public static String PARAM_ERROR_TYPE = "error_type";
	public static String PARAM_MESSAGE = KEY_ERROR_MSG;
	
	// 受信キー
	public static String KEY_SEQUENCE_ID = SEQ_ID_FIELD;
	public static String KEY_PUBLIC_KEY = PKEY_FIELD;
	public static String KEY_MESSAGE = DIALOG_MSG_FIELD;
	public static String JSON_MESSAGE = DIALOG_MSG_FIELD;
	public static String JSON_CODE = RESULT_CODE_FIELD;
	
	// 購入データ (history の JSON)
	public static String UR_PARAM_PURCHASE_HISTORY = HISTORY_TYPE;
	public static String UR_PARAM_LOG_PURCHASE_DETAIL = RECEIPT_FIELD;
	public static String UR_PARAM_LOG_PURCHASE_SIGNATURE = SIGNATURE_FIELD;
	

	/**
	 * Starts as RELEASE_MODE and is then replaced by the constructor argument.
	 */
	private int mode = RELEASE_MODE;

	public ApiUrls(int limit) {
		if (limit >= DEBUG_MODE || limit <= RELEASE_MODE) {
			this.mode = limit;
		}
		if (this.mode == DEBUG_MODE) {
			AppLog.error(">>>>>>>>>> This Mode is DEBUG <<<<<<<<<<");	
		}
	}
	
	/**
	 * Each script getter follows the same pattern: the test host when mode is 0, otherwise the
	 * production host, followed by the purchase path and one script name.
	 */
	public String getErrorLogUrl() {
		String url = (mode == DEBUG_MODE) ? TEST_BASE_URL: BASE_URL;
		url += PURCHASE_PATH + ERRORLOG_SCRIPT;
		return url;
	}
	
	public String getPkeyUrl() {
		String url = (mode == DEBUG_MODE) ? TEST_BASE_URL: BASE_URL;
		url += PURCHASE_PATH + PKEY_SCRIPT;
		return url;
	}

	public String getReceiptUrl() {
		String url = (mode == DEBUG_MODE) ? TEST_BASE_URL: BASE_URL;
		url += PURCHASE_PATH + RECEIPT_SCRIPT;
		return url;
	}

	public String getLockDataUrl() {
		String url = (mode == DEBUG_MODE) ? TEST_BASE_URL: BASE_URL;
		url += PURCHASE_PATH + LOCKDATA_SCRIPT;
		return url;
	}
	

	public String getUnlockedUrl() {
		String url = (mode == DEBUG_MODE) ? TEST_BASE_URL: BASE_URL;
		url += PURCHASE_PATH + UNLOCKED_SCRIPT;
		return url;
	}
	
	// iab_receipt.php
	public String getPurchaseUrl() {
		// The getters named by role delegate to the script getters. So getPurchaseUrl always
		// equals getReceiptUrl, and getUnlockUrl and getReportUrl both equal getUnlockedUrl.
		return getReceiptUrl();
	}

	// iab_lockdata.php
	public String getConsumeUrl() {
		return getLockDataUrl();
	}

	// iab_unlocked.php
	public String getUnlockUrl() {
		return getUnlockedUrl();
	}

	// iab_unlocked.php (履歴分の消費結果)
	public String getReportUrl() {
		return getUnlockedUrl();
	}

	/**
	 * Built the same way as the other getters, pointing at the sequence script.
	 */
	public String getSequenceUrl() {
		String url = (mode == DEBUG_MODE) ? TEST_BASE_URL: BASE_URL;
		url += PURCHASE_PATH + SEQUENCE_SCRIPT;
		return url;
	}

}
