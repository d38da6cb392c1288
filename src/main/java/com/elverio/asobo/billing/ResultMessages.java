/*
 * Two message tables, each built by splitting one string on the delimiter, with every entry in the
 * form code:text.
 */
package com.elverio.asobo.billing;

public class ResultMessages {

	private static final String mResultDelimiter = "/";
	
	/**
	 * The index equals the code, so RESULT_MESSAGES[7] is the entry for code 7.
	 */
	public static final String[] RESULT_MESSAGES = 
			("0:OK" + mResultDelimiter + 
			 "1:ユーザーキャンセル" + mResultDelimiter + 
			 "2:原因不明" + mResultDelimiter + 
			 "3:不可請求" + mResultDelimiter + 
			 "4:アイテム使用不可" + mResultDelimiter + 
			 "5:開発者エラー" + mResultDelimiter + 
			 "6:エラー" + mResultDelimiter + 
			 "7:アイテムを既に所有している" + mResultDelimiter +
			 "8:アイテムを所有していない").split(mResultDelimiter);
		
	/**
	 * Index 0 is OK, and index n holds code -(1000 + n), so code -1003 is at index 3. A delimiter
	 * inside any message text would split that message and shift every later index.
	 */
	public static final String[] ERROR_MESSAGES = 
			("0:OK" + mResultDelimiter + 
			 "-1001:初期化時にRemote exceptionn発生" + mResultDelimiter + 
			 "-1002:Bad response received" + mResultDelimiter + 
			 "-1003:Purchase signature の verification に失敗" + mResultDelimiter + 
			 "-1004:Intentの送信に失敗した" + mResultDelimiter + 
			 "-1005:ユーザーキャンセル" + mResultDelimiter + 
			 "-1006:不明な purchase response" + mResultDelimiter + 
			 "-1007:tokenを失った" + mResultDelimiter + 
			 "-1008:不明なエラー" + mResultDelimiter + 
			 "-1009:利用出来ないサブスクリプション" + mResultDelimiter +
			 "-1010:無効な消費の試み").split(mResultDelimiter);

}
