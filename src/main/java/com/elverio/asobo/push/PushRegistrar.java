/*
 * Registers the device for push messages and reports its details to the app's server. register
 * checks Play services and the "push" preference, then starts a PushRegisterTask. sendToServer
 * form-encodes a parameter map, such as one from buildParams, and POSTs it to the
 * push-registration URL. It passes the outcome to onRegisterResult, which resends the same map
 * after a failure until three consecutive failures. retryCount is the state shared between sending
 * and retrying, and each stage reports to AnalyticsLogger.
 */
package com.elverio.asobo.push;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.asobo.browser.ServerEndpoints;
import com.elverio.util.AppLog;
import com.elverio.util.DeviceInfo;
import com.elverio.util.Prefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PushRegistrar {
    /**
     * Consecutive failed sends since the last success or give-up; onRegisterResult stops retrying
     * when it reaches 3 and resets it to 0.
     */
    private int retryCount = 0;

    Activity activity;                  // Activity
    AsyncTask registerTask;             // GCM非同期
    GoogleCloudMessaging gcm;           // GoogleCloudMessaging
    Context context;                    // GoogleCloudMessagingに渡すContext
    /**
     * Static, so every instance shares the Application of the most recently constructed registrar.
     */
    static Context appContext;          // Application
    Prefs prefs;
    AsyncTask sendTask;
    DeviceInfo deviceInfo;

    public PushRegistrar(Activity activity) {
        this.activity = activity;
        this.context = this.activity.getApplicationContext();
        this.appContext = this.activity.getApplication();

        this.gcm = null;

        //SharedPreferences生成
        this.prefs = null;
        this.prefs = new Prefs(context);
        this.deviceInfo = null;
        this.deviceInfo = new DeviceInfo(context);
        this.registerTask = null;
        this.sendTask = null;
    }

    /**
     * Closes the GoogleCloudMessaging instance only if isGcmReady created one.
     */
    public void release() {
        if(this.gcm != null) {
            this.gcm.close();
        }
    }

    // 登録済みか: TOKENがあり、登録時のアプリバージョンが今と同じ
    public boolean isRegistered() {
        // Registered means a non-empty stored regid and a stored app version equal to the running
        // one. An app update therefore makes this false until regappver is stored again.
        String regid = this.prefs.getValue("regid");
        String regAppVer = this.prefs.getValue("regappver");
        return regid.length() > 0 && regAppVer.equals(this.deviceInfo.getAppVersion(false));
    }

    /**
     * The argument only goes to PushRegisterTask; the retryCount field is not touched here. Each
     * of the three outcomes (GCM unavailable, push turned off, task started) logs
     * push_request_regist once. It carries gcm_check and, once past the first check, the push
     * status.
     */
    public void register(int retryCount) {
        boolean gcmEnabled;
        String gcmStatus;
        Map<String, Object> parameters = new HashMap<String, Object>();

        // GCMが使える状態にあるかを調べる。
        gcmEnabled = isGcmReady();
        parameters.put("gcm_check",gcmEnabled);

        if (!gcmEnabled) {
            AnalyticsLogger.logEventCycle30("push_request_regist", parameters);
            return;
        }

        AppLog.debug("______PLAY Service: 利用可能");

        // プッシュ通信設定をチェックする
        gcmStatus = this.prefs.getValue("push");
        AppLog.debug("______GCM利用可否:" + gcmStatus);

        parameters.put("status", gcmStatus);

        // A "push" of "200" means push is turned off. Every other value, "nodata" included, is
        // overwritten with "100" before registering.
        if(gcmStatus.equals("200")) {
            // 200なら、何もしない。
            AnalyticsLogger.logEventCycle30("push_request_regist", parameters);
            return;
        } else {
            // nodataなら100に
            if (gcmStatus.equals("nodata")) {
                // 取得してなかったので、100をセットする。
                this.prefs.putValue("push","100");
            } else {
                // 100でセットをする。
                this.prefs.putValue("push","100");
            }

            // 登録タスクを実行する。
            this.registerTask = new PushRegisterTask(this, retryCount);
            // Runs asynchronously, so register returns before registration finishes.
            this.registerTask.execute(new Void[0]);

            AnalyticsLogger.logEventCycle30("push_request_regist", parameters);
        }
    }

    /**
     * Called after each send attempt. Under repeated failure, the first failure sets retryCount to
     * 1 and resends, and the second sets it to 2 and resends. The third reaches 3, resets it to 0
     * and gives up, so one failing map is sent at most three times. Resends call sendToServer
     * directly, so they run on the same thread, nested inside the failed attempt.
     */
    private void onRegisterResult(boolean f,Map httpParam) {
        AppLog.debug("@@@GCMリスナー" + f + "カウント：" + this.retryCount);

        if(f) {
            retryCount = 0;
            // 正常に終了。
            return;
        }

        // 3回以上くりかえした場合にはそれ以上やらない。
        this.retryCount++;
        if(this.retryCount >= 3) {
            this.retryCount = 0;
            return;
        }

        //　GCM送信自動リトライ処理
        log("リトライ実行GCM：" + this.retryCount + "回目");

        // リトライ時には同じパラメータを渡す。
        sendToServer(httpParam);
    }

    // インテントのパラメータ構築
    final HashMap buildParams() {
        // Builds the form fields for sendToServer: fixed "100" status flags, the stored token,
        // device identifiers, and device details from DeviceInfo.
        HashMap params = new HashMap<String, String>();
        //------------------------ デバイス上でのオプション----------------------//
        params.put("status_gcm", "100");
        params.put("token", this.prefs.getValue("regid"));
        params.put("status", "100");
        //------ -----------------フルオプション-------------------------
        // ①ANDROIDID
        params.put("a_id", this.deviceInfo.getAndroidId());
        // ②DeviceID
        params.put("d_id", this.deviceInfo.getDeviceId());
        // ③Serial
        params.put("ds_id", this.deviceInfo.getSerial());
        params.put("dateadd", this.deviceInfo.getEncodedSerial());
        params.put("timeadd", this.deviceInfo.getEncodedMacAddress());

        //　デバイス追加情報
        params.put("ad_model", this.deviceInfo.getModel());
        params.put("device", "android");
        params.put("pform", this.deviceInfo.getScreenSize());
        params.put("osversion", this.deviceInfo.getOsVersion(false));
        params.put("appversion", this.deviceInfo.getAppVersion(false));
        params.put("carrier", this.deviceInfo.getCarrierCode());
        params.put("countrycode", this.deviceInfo.getCountryCode());
        params.put("timezone", this.deviceInfo.getTimeZoneOffset());
        return params;
    }


    // 現在日付を取得する。
    final String getToday() {
        // Formats today in the default time zone as eight digits: year, month, day.
        Calendar now = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(now.getTime());
    }

    // サーバーにパラメータを送信する
    public void sendToServer(Map gcmParams) {
        // Sends one form-encoded POST of gcmParams and reports the result to onRegisterResult,
        // either from the URL failure path or from the finally block. Example: {token="a b",
        // device="android"} becomes token=a+b&device=android, in HashMap iteration order. Only an
        // HTTP 200 with a fully read body counts as success.
        byte[] postData = null;
        URL url = null;
        StringBuilder sb = null;
        boolean ret = false; // trueなら送信成功

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("count",this.retryCount);

        try {
            ServerEndpoints serverEndpoints = new ServerEndpoints();
            url = new URL(serverEndpoints.getPushRegistUrl());
            parameters.put("url",url);
        } catch (MalformedURLException e) {
            AppLog.debug("@@@GCM URLエクセプション");
            // A malformed URL is a failed attempt too, so onRegisterResult may resend, rebuilding
            // the URL each time.
            onRegisterResult(ret, gcmParams);
            AppLog.errorWithThrowable("!!! URLが正しくない !!!", e);
            parameters.put("exception", e.toString());
            AnalyticsLogger.logEventCycle30("push_registid_send_sv", parameters);
            AnalyticsLogger.logUnexpectedPush(parameters, 903);
            return;
        }

        /*------------------------------------------------------
        　POSTパラメータ構築
        ---------------------------------------------------------*/
        sb = new StringBuilder();
        Iterator iterator = gcmParams.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry param = (Map.Entry) iterator.next();
            // Keys are appended as given; only values go through formEncode.
            sb.append((String) param.getKey()).append('=').append(formEncode(param.getValue()));
            // イベントログ
            AppLog.debug("Key:" + (String) param.getKey() + " / VAL:" + (String) param.getValue());
            parameters.put((String) param.getKey(), (String) param.getValue());
            if (iterator.hasNext()) {
                sb.append('&');
            }
        }
        // The values are URL-encoded as UTF-8, so the body is plain ASCII.
        postData = sb.toString().getBytes();

        /*---------------------------------------------------------
        * POST送信処理
        ---------------------------------------------------------*/
        HttpURLConnection urlConnection = null;
        BufferedReader br = null;
        OutputStream out = null;
        Map<String, Object> resp_params = new HashMap<String, Object>();

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);

            // Fixed-length mode needs the exact byte count, which is why the body is fully built
            // first.
            urlConnection.setFixedLengthStreamingMode(postData.length);
            urlConnection.setRequestMethod("POST");

            if ((Build.VERSION.SDK_INT >= 16) && Build.VERSION.SDK_INT <= 18) {
                urlConnection.setRequestProperty("Connection", "close");
            } else {
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
            }

            final String charset = "UTF-8";
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + charset);

            // The send event, with count, url and every form pair, is logged before any network
            // I/O.
            AnalyticsLogger.logEventCycle30("push_registid_send_sv", parameters);

            out = urlConnection.getOutputStream();
           /* コネクション*/
            out.write(postData);
            out.close();

            int responseCode = urlConnection.getResponseCode();

            // イベントログ
            resp_params.put("response_code",responseCode);

            // A non-200 status becomes an IOException so it shares the catch below. It is logged
            // as 904 here and as 905 there, and ret stays false.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                AnalyticsLogger.logEventCycle30("push_registid_sv_response", resp_params);
                AnalyticsLogger.logUnexpectedPush(resp_params, 904);
                throw new IOException("POST送信に失敗した --> ERROR CODE: " + responseCode);
            }

            StringBuilder rcv_data = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line = null;
            while ((line = br.readLine()) != null) {
                // Each line is stored with CRLF appended, since readLine strips line endings.
                rcv_data.append(String.format("%s%s", line, "\r\n"));
            }

            AppLog.debug("______受信生データ:" + rcv_data.toString());

            // イベントログ
            resp_params.put("result",rcv_data.toString());

            log("GCM送信成功" + resp_params.toString());

            // Set only after the status check and the full read both succeed.
            ret = true;

        } catch (IOException e) {
            log("エクセプションGCM" + e.toString());
            AppLog.errorWithThrowable("@@@エクセプション" + e.getMessage(),e);
            // イベントログ
            resp_params.put("exception", e.toString());
            AnalyticsLogger.logEventCycle30("push_registid_sv_response", resp_params);
            AnalyticsLogger.logUnexpectedPush(resp_params, 905);
        } finally {
            AppLog.debug("@@@GCMファイナリー" + ret);
            // Reporting here covers both success and any IOException in the try. A failure may
            // start the resend before this attempt's reader, stream and connection are closed
            // below.
            onRegisterResult(ret, gcmParams);// Listenerを呼び出す。
            try {
                if (null != br) {
                    br.close();
                }
                // out
                if (null != out) {
                    out.flush();
                    out.close();
                }
                // Connection
                if (null != urlConnection) {
                    urlConnection.disconnect();
                }
                AppLog.debug("===== 送受信完了 =====");
                // イベントログ
                parameters.put("message","送受信完了");
                // The response event is logged here on every attempt, so a failed attempt produces
                // two such events and a successful one produces one.
                AnalyticsLogger.logEventCycle30("push_registid_sv_response", resp_params);
            } catch (IOException e) {
                AppLog.errorWithThrowable(e.getMessage(), e);
                // イベントログ
                resp_params.put("exception", e.toString());
                AnalyticsLogger.logEventCycle30("push_registid_sv_response", resp_params);
                AnalyticsLogger.logUnexpectedPush(resp_params, 906);
                return;
            }
        }
    }


    // GoogleCloudMessagingサービスが利用可能な条件を満たしているかをチェックする
    public boolean isGcmReady() {
        // True when Play services are available and a GoogleCloudMessaging instance exists; the
        // instance is created once and cached in gcm for release.
        if (checkPlayServices()) {
            if (this.gcm == null) {
                this.gcm = GoogleCloudMessaging.getInstance(this.context);
                if (this.gcm == null) {
                    return (false);
                }
            }
            return (true);
        }
        return (false);
    }

    // GooglePlayサービスが使える状態にあるか？？を調べる
    public boolean checkPlayServices() {
        // Returns true only for ConnectionResult.SUCCESS. For a user-recoverable error it shows
        // the Play services error dialog on the activity with request code 1 and a
        // PlayCancelListener, and still returns false. Any other error only logs.
        // push_check_play_service is logged on every path, and play_status tells the two failure
        // kinds apart.
        final int resultCode;
        final Dialog dialog;

        Map<String, Object> parameters = new HashMap<String, Object>();

        resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context);

        AppLog.debug("****** GooglePLayServicesUtil:" + Integer.toString(resultCode));

        // イベントログ
        parameters.put("check_playservice", resultCode);

        if (resultCode == ConnectionResult.SUCCESS) {

            AppLog.error("****** isGooglePlayServicesAvailable : TRUE");

            // イベントログ
            AnalyticsLogger.logEvent("push_check_play_service", parameters);

            return (true);

        } else {
            // Play Serviceが使えない

            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                AppLog.debug("****** PASS");
                // イベントログ
                parameters.put("play_status", "user_recoverable");
                try {
                    dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this.activity, 1, new PlayCancelListener(this,parameters));
                    dialog.show();
                } catch (java.lang.NoClassDefFoundError e) {
                    // A Play services class missing at runtime is caught here, so the check still
                    // logs and returns false.
                    AppLog.errorWithThrowable("GooglePlayServicesUtil getErrorDialog: NoClassDefFoundError",e);
                    // イベントログ
                    parameters.put("exception", e.toString());
                } finally {
                    // イベントログ
                    AnalyticsLogger.logEvent("push_check_play_service", parameters);
                }
            } else {
                AppLog.error("****** Playがご利用出来ない状態");
                // イベントログ
                parameters.put("play_status", "user_uncoverable");
                //Playがご利用になれない状態
                AnalyticsLogger.logEvent("push_check_play_service", parameters);
            }
            return (false);
        }
    }

    // フォーム値をUTF-8でURLエンコードする (null は "null")
    static String formEncode(Object value) {
        // Example: "a&b c" encodes to a%26b+c. UTF-8 is a charset every Java runtime must support,
        // so the IllegalStateException is not expected in practice.
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // デバッグログを出力する
    static void log(String string) {
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
