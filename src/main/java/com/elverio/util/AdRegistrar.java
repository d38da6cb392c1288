/*
 * Registers the device's advertising ID with a server. start stores a StepListener and asks Utils
 * for the ID. RegistrationCallback decides whether to post it; sendRequest fills an ApiLoader
 * through addDeviceParams and posts it to the ServerEndpoints IDFA URL; ResponseHandler reports
 * the outcome through the listener. The context must be an Activity, because sendRequest and
 * restartActivity cast it. A failed post shows a non-cancelable dialog whose button relaunches the
 * Activity.
 */
package com.elverio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.acosys.http.ApiLoader;
import com.elverio.asobo.acosys.text.Utils;
import com.elverio.asobo.browser.R;
import com.elverio.asobo.browser.ServerEndpoints;

public class AdRegistrar {
	private Context context = null;
	private AppGlobal app = null;

	StepListener listener = null;

	public AdRegistrar(Context context) {
		this.context = context;
	}

	/**
	 * Adds values both as POST parameters and through putString; a_id, d_id, timeadd, ds_id and
	 * dateadd go both ways, the rest only through putString. Returns the same loader.
	 */
	private ApiLoader addDeviceParams(ApiLoader loader, String adId) {
		DeviceInfo di = new DeviceInfo(context);
		loader.addPostParam("a_id", di.getAndroidId());
		loader.addPostParam("d_id", di.getDeviceId());
		loader.addPostParam("timeadd", di.getEncodedMacAddress());
		loader.addPostParam("macadrs", di.getMacAddress2());
		loader.addPostParam("ds_id", di.getSerial());
		loader.addPostParam("dateadd", di.getEncodedSerial());
		loader.addPostParam("idfa", adId);

		loader.putString("a_id", di.getAndroidId());
		loader.putString("d_id", di.getDeviceId());
		loader.putString("timeadd", di.getEncodedMacAddress());
		loader.putString("device", "android");
		loader.putString("ad_model", di.getModel());
		loader.putString("pform", di.getScreenSize());
		loader.putString("osversion", di.getOsVersion(false));
		loader.putString("appversion", di.getAppVersion(false));
		loader.putString("carrier", di.getCarrierCode());
		loader.putString("countrycode", di.getCountryCode());
		loader.putString("timezone", di.getTimeZoneOffset());

		// One getDateTime call feeds both t_str and t_enc, so the raw time and its TokenEncoder
		// form always describe the same instant.
		String time = di.getDateTime();
		loader.putString("t_str", time);
		String enc = TokenEncoder.encodeTime(time);
		loader.putString("t_enc", enc);
		loader.putString("ds_id", di.getSerial());
		loader.putString("dateadd", di.getEncodedSerial());

		return loader;
	}

	/**
	 * Package-level static entry so RegistrationCallback can reach the private sendRequest.
	 */
	static void sendRequestFor(AdRegistrar registrar, String adId) {
		registrar.sendRequest(adId);
	}

	private void sendRequest(String adId) {
		// The progress layer is attached to the application before the loader is built, and the
		// AppGlobal reference is kept in the field.
		app = (AppGlobal) ((Activity)context).getApplication();
		RelativeLayout layer =  (RelativeLayout)((Activity)context).findViewById(R.id.progress_layer);
		app.attachTo((Activity) context, layer);
		ApiLoader loader = new ApiLoader(app, 529);
		addDeviceParams(loader, adId);
		ServerEndpoints endpoints = new ServerEndpoints();
		String url = endpoints.getPostIdfaUrl();
		loader.close();
		loader.loadDefault(url, new ResponseHandler(this));
	}

	/**
	 * Because the dialog cannot be cancelled, its single button, which relaunches the Activity, is
	 * the only way out.
	 */
	final void showErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.cannot_sended_title))
			.setMessage(context.getResources().getString(R.string.cannot_sended_msg))
			.setCancelable(false)
			.setNegativeButton(context.getResources().getString(R.string.dlg_btn_ok), new RetryClickListener(this));
		builder.show();
	}

	public void requestAdId() {
		//IDFA取得
		Utils utils = new Utils();
		utils.fetchAdvertisingId(context, new RegistrationCallback(this));
	}

	/**
	 * The listener must be stored before requestAdId, because every callback path ends by calling
	 * registrar.listener.onStep.
	 */
	public void start(StepListener listener) {
		this.listener  = listener;
		requestAdId();
	}

	/**
	 * Relaunches the same Activity from its own Intent; the zero transitions and
	 * FLAG_ACTIVITY_NO_ANIMATION suppress animation around both finish and start.
	 */
	public void restartActivity() {
		Activity activity = (Activity)context;
		Intent intent = activity.getIntent();
		activity.overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.finish();
		activity.overridePendingTransition(0, 0);
		activity.startActivity(intent);
	}
}
