/*
 * Sends device check-in and login/logoff status to a server as form-encoded HTTP POSTs. The
 * constructor fills one shared parameter map from device info. sendDeviceId adds the stored sed,
 * posts to the check-in URL and saves the returned id as userid, while sendLogin and sendLogoff
 * return early unless a userid is stored. postStatus and handleSendResult call each other to retry
 * a failed post, and failCount carries the attempt count between them.
 */
package com.elverio.asobo.staystatus;

import android.app.IntentService;
import android.content.Context;
import android.os.Build;

import com.elverio.asobo.acosys.text.TimeEncoder;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StayStatusSender {

    Context context;
    ServerEndpoints urls = new ServerEndpoints();
    /**
     * Form fields for every post; only initParams rebuilds this map, so sed, userid and status put
     * by earlier calls stay and are sent again, e.g. a logoff made after sendDeviceId also carries
     * sed.
     */
    private HashMap postParams = null;
    DeviceInfo deviceInfo;
    Prefs prefs;
    /**
     * Consecutive failed attempts in the current post chain; it is reset to 0 on success or on
     * reaching 3.
     */
    private int failCount = 0;
    IntentService service;

	/**
	 * Prefs and DeviceInfo use the service's application context, and initParams runs last and
	 * replaces the map created just above it.
	 */
	public StayStatusSender(IntentService svc){
		service = svc;
        context = service.getApplicationContext();
        prefs = null;
        prefs = new Prefs(context);
        deviceInfo = null;
        deviceInfo  = new DeviceInfo(context);
        postParams = new HashMap();
        initParams();
    }

    /**
     * Success resets the count and returns an empty string. A failure increments failCount and,
     * while the count is below 3, posts again and returns that post's response. Trace: the first
     * two failures raise the count to 1 and 2 and each retries, and the third resets it to 0 and
     * returns "", so a chain makes at most three attempts.
     */
    private String handleSendResult(boolean result, String sv_binder_url){
        AppLog.debug("@@@ステイタスリスナー：" + result + "カウント：" + failCount);
        if(result){
            failCount = 0;
            return "";
        }

        ++failCount;

        if( failCount >= 3 ){
            failCount = 0;
            return "";
        }

        logMessage("リトライ実行ステイタス：" + failCount + "回目");
        return postStatus(sv_binder_url);
    }

    /**
     * Posts postParams to the given URL and returns the body of a 200 response, or a successful
     * retry's response; otherwise it returns "".
     */
    private String postStatus(String sv_binder_url){
        boolean result = false;
        String response = "";
        OutputStream outStream = null;
        BufferedReader inReader = null;
        HttpURLConnection con = null;

        Map logParams = new HashMap();
        logParams.put("count", failCount);
        logParams.put("url", sv_binder_url);
        // A null or empty URL, like an empty map or a malformed URL below, counts as a failed
        // attempt and can start retries through handleSendResult, but this call still returns the
        // empty response.
        if (sv_binder_url == null || sv_binder_url.length() <= 0) {
            handleSendResult(false, sv_binder_url);
            AnalyticsLogger.logEvent("staystatus_send_sv", logParams);
            AnalyticsLogger.logUnexpected(logParams, 908);
            return (response);
        }

        if (postParams.isEmpty()) {
            handleSendResult(false, sv_binder_url);
            AnalyticsLogger.logEvent("staystatus_send_sv", logParams);
            AnalyticsLogger.logUnexpected(logParams, 909);
            return (response);
        }

        URL url = null;
        try {
            url = new URL(sv_binder_url);
        } catch (MalformedURLException ex) {
            handleSendResult(false, sv_binder_url);	// リトライ
            AppLog.errorWithThrowable(ex.toString(), ex);
            logParams.put("exception", ex.toString());
            AnalyticsLogger.logEvent("staystatus_send_sv", logParams);
            AnalyticsLogger.logUnexpected(logParams, 910);
            return (response);
        }

        byte postBytes[] = null;
        StringBuilder paramBuf = new StringBuilder();
        // Pairs are joined as key=value (the value URL-encoded as UTF-8) with '&' only between
        // them, for example "a=1&b=2". Every
        // key and value must be a String, or the casts throw ClassCastException. HashMap order
        // decides the field order.
        Iterator itr = postParams.entrySet().iterator();
        Map.Entry entry = null;
        while (itr.hasNext()) {
            entry = (Map.Entry) itr.next();
            paramBuf.append((String) entry.getKey()).append('=').append(formEncode(entry.getValue()));
            logParams.put((String)entry.getKey(), entry.getValue());
            AppLog.debug("Key:"+(String)entry.getKey()+" / VAL:"+(String)entry.getValue());
            if (itr.hasNext()) {
                paramBuf.append('&');
            }
        }
        // getBytes uses the platform default charset, and the fixed-length streaming mode is set
        // to this array's length, so exactly these bytes must be written.
        postBytes = paramBuf.toString().getBytes();

        Map logResponse = new HashMap();
        try {
            con = (HttpURLConnection) url.openConnection();
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setFixedLengthStreamingMode(postBytes.length);
            con.setRequestMethod("POST");
            // API 16 to 18 send Connection: close, and all other versions send Keep-Alive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                    Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {   // 4.1 ～ 4.3
                con.setRequestProperty("Connection", "close");
            } else {
                con.setRequestProperty("Connection", "Keep-Alive");
            }

            String content_type = "application/x-www-form-urlencoded;charset=" + "UTF-8";
            con.setRequestProperty("Content-Type", content_type);

            // At this point logParams holds the URL, the count and every posted field, and it is
            // logged before the request body is written.
            AnalyticsLogger.logEvent("staystatus_send_sv", logParams);

            outStream = con.getOutputStream();
            outStream.write(postBytes);
            outStream.close();

            // getResponseCode waits for the server's reply; any code but 200 is logged as 911 and
            // thrown as an IOException, which the catch below also logs as 912.
            int resCode = con.getResponseCode();
            logResponse.put("response_code", resCode);
            if (resCode == HttpURLConnection.HTTP_OK) {
                StringBuilder buf = new StringBuilder();
                String line = null;
                inReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                while ((line = inReader.readLine()) != null) {
                    // readLine drops line endings and each line gets CRLF appended, so a body
                    // "a\nb" comes back as "a\r\nb\r\n".
                    buf.append(String.format("%s%s",line,"\r\n"));
                }
                AppLog.debug("______受信生データ:"+buf.toString());
                response = buf.toString();
                logResponse.put("result", response);
                result = true;
                logMessage("ステイタス送信成功"+logResponse.toString());
            } else {
                AnalyticsLogger.logEvent("staystatus_sv_response", logResponse);
                AnalyticsLogger.logUnexpected(logResponse, 911);
                throw (new IOException("POST送信に失敗した --> ERROR CODE: " + resCode));
            }
        } catch (IOException e) {
            logMessage("エクセプションステイタス"+e.toString());
            AppLog.errorWithThrowable(e.toString(), e);
            logResponse.put("exception", e.toString());
            AnalyticsLogger.logUnexpected(logResponse, 912);
        } finally {
            AppLog.debug("@@@ステイタスファイナリー"+result);
            // The retry runs here, before this attempt's reader, stream and connection are closed.
            // On failure the caller receives the retry's response.
            String retried = handleSendResult(result, sv_binder_url);
            if (!result) {
                response = retried;
            }
            try {
                if (inReader != null) {
                    inReader.close();
                }
                if (outStream != null) {
                    outStream.flush();
                    outStream.close();
                }
                if (con != null) {
                    con.disconnect();
                }
            } catch (IOException ex) {
                AppLog.errorWithThrowable(ex.getMessage(), ex);
                logResponse.put("exception", ex.toString());
                AnalyticsLogger.logUnexpected(logResponse, 913);
            }
            logResponse.put("message", "送受信完了");
            AnalyticsLogger.logEvent("staystatus_sv_response", logResponse);
        }
        return response;
    }

    // フォーム値をUTF-8でURLエンコードする (null は "null")
    private static String formEncode(Object value) {
        // Every Java platform must support UTF-8, so this checked exception is wrapped in an
        // unchecked one.
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void logMessage(String message) {
    }

    /**
     * Runs only when a sed is stored, and the sed stays in postParams for this post and every
     * later one. A JSON reply with mode "1" and a non-empty id stores that id as userid. An empty
     * response, another mode, an empty id, a missing key or unparsable JSON leaves prefs
     * unchanged.
     */
    public void sendDeviceId() {
        if (!hasSed()) {
            return;
        }
        AppLog.debug("****** SEDをSVへ送信しSVからIDを取得 ******");
        postParams.put("sed", prefs.getValue("sed"));
        String result = postStatus( urls.getCheckinUrl());
        if (result != null && result.length() > 0) {
            try {
                JSONObject jObj = new JSONObject(result);
                String modeString = String.valueOf(jObj.getString("mode"));
                // mode: 1=正常登録
                if (modeString.equals("1") == false) {
                    return;
                }
                String serverIdString = jObj.getString("id");
                if (serverIdString == null || serverIdString.length() <= 0) {
                    return;
                }
                prefs.putValue("userid", serverIdString);
                return;
            } catch (JSONException ex) {
                AppLog.error("JSONパース時にエラーが発生: " + ex.getMessage());
                return;
            }
        }
    }

    /**
     * Status "1" sends a login and "2" a logoff; any other value sends nothing.
     */
    public void handleStatus(String status) {
        if (status == null || status.length() < 1) {
            return;
        }
        if (status.equals(String.valueOf("1"))) {
            sendLogin();
        }
        if (status.equals("2")) {
            sendLogoff();
        }
    }

    protected boolean hasSed() {
        String tmp = prefs.getValue("sed");
        if (tmp != null && tmp.length() > 0) {
            return true;
        }
        return false;
    }

    protected boolean hasUserId() {
        String tmp = prefs.getValue("userid");
        if (tmp != null && tmp.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing without a stored userid, e.g. before sendDeviceId has saved one, and the post's
     * response is ignored.
     */
    protected void sendLogin() {
        if (!hasUserId()) {
            return;
        }
        AppLog.debug("******* Send: LOGIN");

        postParams.put("userid", prefs.getValue("userid"));
        // ステイタスコード　1=login  2=logoff
        postParams.put("status", "1");
        postStatus(urls.getCheckinNoticeUrl());
    }

    /**
     * Same as sendLogin but with status "2"; the status key overwrites the earlier value in the
     * shared map.
     */
    protected void sendLogoff() {
        if (!hasUserId()) {
            return;
        }
        AppLog.debug("******* Send: LOGOFF");
        postParams.put("userid", prefs.getValue("userid"));
        // ステイタスコード　1=login  2=logoff
        postParams.put("status", "2");
        postStatus(urls.getCheckinNoticeUrl());
    }

    /**
     * Device values are read only here, so t_str and its encoded form t_enc keep their
     * construction-time values for every post this instance makes.
     */
    protected void initParams() {
        postParams = new HashMap();
        postParams.put("a_id", deviceInfo.getAndroidId());
        postParams.put("d_id", deviceInfo.getDeviceId());
        postParams.put("ds_id", deviceInfo.getSerial());
        postParams.put("dateadd", deviceInfo.getEncodedSerial());
        postParams.put("timeadd", deviceInfo.getEncodedMacAddress());
        postParams.put("device", "android");
        postParams.put("ad_model", deviceInfo.getModel());
        postParams.put("pform", deviceInfo.getScreenSize());
        postParams.put("osversion", deviceInfo.getOsVersion(false));
        postParams.put("appversion", deviceInfo.getAppVersion(false));
        postParams.put("carrier", deviceInfo.getCarrierCode());
        postParams.put("countrycode", deviceInfo.getCountryCode());
        postParams.put("timezone", deviceInfo.getTimeZoneOffset());
        String t1 = deviceInfo.getDateTime();
        postParams.put("t_str", t1);
        String t2 = TimeEncoder.encode(t1);
        postParams.put("t_enc", t2);
    }
}
