/*
 * Adapts the generic request loader to the JSON API: requests get the client-info headers and the
 * inherited timeout, and each response becomes a LoadResult whose status code decides whether its
 * JSON survives. A body of exactly "1" means success. Otherwise the first "errors" entry sets the
 * status and message, and a first "warning" entry only sets the error type. showError turns a
 * JSON-less result into a modal dialog, and the progress hooks choose their display by
 * displayMode.
 */
package com.elverio.asobo.acosys.http;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ProgressBar;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.acosys.core.ClientInfo;
import com.elverio.asobo.acosys.text.Utils;
import com.elverio.asobo.browser.R;
import com.elverio.asobo.browser.ServerEndpoints;
import com.elverio.util.AppLog;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiLoader extends RequestLoader
{
	protected AppGlobal		app			= null;

	/**
	 * Shows a non-cancelable dialog only when the result has no JSON. With an endpoint timeout
	 * value of 100, the text adds the response's error message in brackets. Otherwise it gives
	 * message and code, using a fixed network-failure message when none is set.
	 */
	public static void showError(Activity pActivity, LoadResult pResult)
	{
		if (pResult.getJson() == null)
		{
			String aText;
			int aCode = pResult.getStatusCode();
			String aMsg = pResult.getMessage();
			int aTimeout = new ServerEndpoints().getTimeout();
			if (aTimeout == 100)
			{
				String pUrl = pResult.getResponse().getErrorMessage();
				pUrl = String.format(Locale.getDefault(), "\n[%s]", pUrl);
				if (aMsg == null)
				{
					aText = pActivity.getString(R.string.error_unknown);
					aText = String.format(Locale.getDefault(), aText, aCode, pUrl);
				}
				else
				{
					aText = String.format(Locale.getDefault(), "%s(%d)%s", aMsg, aCode, pUrl);
					AppLog.debug("pMsg" + aMsg + "iCode" + aCode + "pUrl" + pUrl + "pText" + aText);
				}
			}
			else
			{
				if (aMsg == null)
					aMsg = "ネットワークに接続できませんでした。\n電波状況を確認し、もう一度接続して下さい。";
				aText = String.format(Locale.getDefault(), "%s(%d)", aMsg, aCode);
			}
			AlertDialog.Builder aBuilder = new AlertDialog.Builder(pActivity);
			aBuilder.setTitle(pActivity.getString(R.string.dlg_title_error));
			aBuilder.setMessage(aText);
			aBuilder.setCancelable(false);
			aBuilder.setPositiveButton(pActivity.getString(R.string.dlg_btn_ok), new DismissClickListener());
			aBuilder.show();
		}
	}

	/**
	 * True only for a "part" value equal to "iap"; createResult skips error and warning parsing
	 * for those responses.
	 */
	private boolean isIap(JSONObject pJson)
	{
		if (pJson.has("part"))
		{
			String value = Utils.optString(pJson, "part");
			if (value != null && value.equals("iap"))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	@Override
	protected LoadResult createResult(LoadResponse pResponse)
	{
		LoadResult aResult = super.createResult(pResponse);
		String aResponse = pResponse.getText();
		/*
		 レスポンスが１の場合にOK扱いにする
		 */
		if (aResponse != null && aResponse.equals("1"))
		{
			aResult.setStatusCode(1);
		}
		else
		{
			/*
			 errors, warning 解析
			 */
			String aMsg = null;
			JSONObject aErrorJson = null;
			JSONObject aJson = aResult.getJson();
			if (aJson != null && isIap(aJson) == false)
			{
				JSONArray aErrors = Utils.optJSONArray(aJson, "errors");
				if (aErrors != null && aErrors.length() > 0)
				{
					try
					{
						// A first element that is not a JSONObject throws ClassCastException,
						// which is logged, leaving aErrorJson null so status 9998 applies.
						aErrorJson = (JSONObject) aErrors.get(0);
					}
					catch (Exception e)
					{
						AppLog.error(e.getMessage());
					}
					if (aErrorJson != null)
					{
						// Example: {"errors":[{"code":"401","message":"x"}]} gives status 401 and
						// message x, and the JSON is then cleared; a code that is not an integer
						// makes parseInt throw out of this method.
						aResult.setStatusCode(Integer.parseInt(Utils.optString(aErrorJson, "code")));
						aMsg = Utils.optString(aErrorJson, "message");
					}
					else
					{
						aResult.setStatusCode(9998);
						aMsg = "正しい形式のデータではありませんでした。";
					}
				}
				else
				{
					JSONArray aWarnings = Utils.optJSONArray(aJson, "warning");
					if (aWarnings != null && aWarnings.length() > 0)
					{
						try
						{
							aErrorJson = (JSONObject) aWarnings.get(0);
						}
						catch (Exception e)
						{
							AppLog.error(e.getMessage());
						}
						if (aErrorJson != null)
						{
							// Warnings leave the status code as super.createResult set it, so the
							// JSON is kept when that status is 0.
							aResult.setErrorType(Integer.parseInt(Utils.optString(aErrorJson, "code")));
							aMsg = Utils.optString(aErrorJson, "message");
						}
						else
						{
							aMsg = "正しい形式のデータではありませんでした。";
						}
					}
				}
			}
			if (aMsg != null)
				aResult.setMessage(aMsg);
			// Any nonzero status drops the JSON, so a failed payload is not passed on in this
			// result.
			if (aResult.getStatusCode() != 0)
			{
				aResult.setJson(null);
			}
			// 正常ステータス
			else
			{
				aResult.setJson(aJson);
			}
		}

		return aResult;
	}

	@Override
	protected void onRequestReady(ResourceLoader pLoader)
	{

		// Set Timeout
		ClientInfo aClientInfo = app.getClientInfo();
		pLoader.setTimeouts(timeout, timeout);

		// Set headers
		Map aHeader = aClientInfo.buildParams();

		Set<String> aKeys = aHeader.keySet();

		for (String aKey : aKeys)
		{
			// Each buildParams value is cast to String before it becomes a request header.
			pLoader.addRequestHeader(aKey, (String) aHeader.get(aKey));
		}
	}

	public ApiLoader(AppGlobal pApp, int pFlags)
	{
		super(pApp);
		// Set before startRequest so overrides here reached from it see a non-null app.
		this.app = pApp;
		startRequest(pFlags, null);
	}

	@Override
	protected ProgressBar showProgress(String pGroup)
	{
		ProgressBar aProgress = null;
		// Only mode 512 returns a ProgressBar; every other mode returns null.
		if (displayMode == 256)
		{
			app.showOverlay(pGroup);
		}
		else if (displayMode == 512)
		{
			aProgress = app.showProgress(pGroup);
		}
		else if (displayMode == 768)
		{
			app.showNotice(pGroup);
		}

		return aProgress;
	}

	@Override
	protected void hideProgress(String pGroup)
	{
		// All nonzero modes, including 512 and 768, are hidden through hideOverlay.
		if (displayMode != 0)
			app.hideOverlay(pGroup);
	}
}
