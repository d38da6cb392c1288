/*
 * Supplies server URLs, timeout and purchase-limit values, and billing status texts. The private
 * mode field picks between production and test values. Because mode stays 0 here, every URL getter
 * returns its productionUrls entry, getTimeout returns 200 and getLimit returns
 * ApiUrls.PURCHASE_TIMEOUT. The status and error arrays are split on '/', so each entry starts
 * with its code followed by a colon.
 */
package com.elverio.asobo.browser;

import com.elverio.asobo.billing.ApiUrls;

/**
 * 接続先の設定を保持するクラス。
 *
 */
public class ServerEndpoints {

	/**
	 * Modes 1 and 3 select test URLs and the debug purchase limit; modes 2 and 3 select the
	 * shorter timeout.
	 */
	private int mode = 0;
	
	/** 接続先へのタイムアウト値 */
	public int getTimeout(){
		// Example: mode 0 or 1 gives 200, mode 2 or 3 gives 100.
		return (mode == 3 || mode == 2) ? 100 : 200;
	}
	
	/** 決済結果受信の制限値 */
	public int getLimit(){
		int limit = ApiUrls.PURCHASE_TIMEOUT;
		// Mode 2 keeps the normal limit even though it uses the short timeout, because the two
		// settings check different mode sets.
		if(mode == 1 || mode == 3){
			limit = ApiUrls.PURCHASE_TIMEOUT_DEBUG;
		}
		return limit;
	}
	
	/** APIベースURL */
	public String getBaseUrl()  { return ((mode==1||mode==3) ? testUrls[0] : productionUrls[0]); }
	public String getHostUrl()  { return ((mode==1||mode==3) ? testUrls[1] : productionUrls[1]); }
	/**
	 * Entry 2 is a fragment beginning with "; domain=", meant to be appended to a cookie string
	 * rather than used as a URL.
	 */
	public String getCookieDomain() { return ((mode==1||mode==3) ? testUrls[2] : productionUrls[2]); }
	public String getSupportUrl(){ return ((mode==1||mode==3) ? testUrls[3] : productionUrls[3]); }
	public String getPhotoUrl() { return ((mode==1||mode==3) ? testUrls[4] : productionUrls[4]); }
	public String getMovieUrl() { return ((mode==1||mode==3) ? testUrls[5] : productionUrls[5]); }
	public String getMemberTopUrl() { return ((mode==1||mode==3) ? testUrls[8] : productionUrls[8]); }
	public String getPushRegistUrl() { return ((mode==1||mode==3) ? testUrls[11] : productionUrls[11]); }
	public String getCheckinUrl() { return ((mode==1||mode==3) ? testUrls[12] : productionUrls[12]); }
	public String getCheckinNoticeUrl() { return ((mode==1||mode==3) ? testUrls[13] : productionUrls[13]); }
	public String getPostIdfaUrl() { return ((mode==1||mode==3) ? testUrls[14] : productionUrls[14]); }
	public String getResourcesUrl() { return ((mode==1||mode==3) ? testUrls[15] : productionUrls[15]); }
	
	/** 決済のステータス */
	final public static String[] statusMessages = ("0:OK/1:ユーザーキャンセル/2:原因不明/3:不可請求" +
			"/4:アイテム使用不可/5:開発者エラー/6:エラー/7:アイテムを既に所有している" +
			"/8:アイテムを所有していない")
				.split("/");
	
	/** 決済APIのエラーコード */
	final public static String[] errorMessages = ("0:OK/-1001:初期化時にRemote exceptionn発生/-1002:Bad response received" +
			"/-1003:Purchase signature の verification に失敗/-1004:Intentの送信に失敗した" +
			"/-1005:ユーザーキャンセル/-1006:不明な purchase response/-1007:tokenを失った" +
			"/-1008:不明なエラー/-1009:利用出来ないサブスクリプション/-1010:無効な消費の試み")
				.split("/");
	
	/** バージョン */
	public final int version = 1;
	
	/** Api base URLs for Debug/Production */
	final public static String[] productionUrls =
	{
		"http://portal.example/astart.php",
		"http://portal.example",
		"; domain=portal.example",
		"http://portal.example/appli_sup/android/support/top.html",
		"http://portal.example/app/photoj.php",
		"http://mch.portal.example/app/a_movie.php",
		"http://portal.example/purchase/android/json_ukeruz_v3.php",
		"http://portal.example/point/addpoint_google.php",
		"http://portal.example/member_top.php",
		"http://portal.example/purchase/android/ver3_userlog.php",
		"http://portal.example/purchase/android/ver3_consume.php",
		"http://portal.example/push_regist.php",
		"http://portal.example/checkin.php",
		"http://portal.example/checkin_notice.php",
		"http://portal.example/post_idfa.php",
		"http://portal.example/app/resources.json",
	};

	/**
	 * Must keep the same length and index order as productionUrls, because each getter reads the
	 * same index from whichever array mode picks. The getters here use indexes 0 to 5, 8 and 11 to
	 * 15.
	 */
	final public static String[] testUrls =
	{
		"http://t2.portal.example/astart.php",
		"http://t2.portal.example",
		"; domain=t2.portal.example",
		"http://t2.portal.example/appli_sup/android/support/top.html",
		"http://t2.portal.example/app/photoj.php",
		"http://mch.portal.example/app/a_movie.php",
		"http://t2.portal.example/purchase/android/json_ukeruz_v3.php",
		"http://t2.portal.example/point/addpoint_google.php",
		"http://t2.portal.example/member_top.php",
		"http://t2.portal.example/purchase/android/ver3_userlog.php",
		"http://t2.portal.example/purchase/android/ver3_consume.php",
		"http://t2.portal.example/push_regist.php",
		"http://t2.portal.example/checkin.php",
		"http://t2.portal.example/checkin_notice.php",
		"http://t2.portal.example/post_idfa.php",
		"http://t2.portal.example/app/resources.json",
	};
}
