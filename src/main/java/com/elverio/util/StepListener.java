package com.elverio.util;

/**
 * 
 * 広告登録の案内に対しCallBackするリスナ
 * 
 * @param stepCode
 * 1: サーバ登録完了
 * 2: ID取得失敗
 * 3: 広告トラッキング拒否
 * 4: サーバ登録失敗
 * 
 */
public interface StepListener {
	/**
	 * Codes 2 and 3 come from RegistrationCallback, 1 and 4 from ResponseHandler.
	 */
	void onStep(int stepCode);
}
