/*
 * Collects device and app facts at construction and turns them into a string-keyed parameter map.
 * Model, app version, screen size and OS version come from DeviceInfo and stay fixed. The time
 * fields are computed in the constructor and recomputed on every buildParams call, so each map
 * carries the local time of that call. docUpaId starts null and is filled through setDocUpaId or
 * setHeader; getAccountId reads the same value.
 */
package com.elverio.asobo.acosys.core;

import android.content.Context;

import com.elverio.asobo.acosys.text.TimeEncoder;
import com.elverio.asobo.acosys.text.Utils;
import com.elverio.util.DeviceInfo;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ClientInfo {
    protected String device;
    protected String osModel;
    protected String osVersion;
    protected String timeString;
    protected String encodedTime;
    protected String version;
    protected String docUpaId;
    protected String appName;
    protected String tdid;
    protected int retryCount = 0;
    protected String pendingKey;
    protected String pendingValue;
    protected String pendingTag;
    protected String pendingExtra;
    protected boolean flagged = false;

    public ClientInfo(Context context, String tdid)
    {
        this.tdid = tdid;
        pendingKey = null;
        pendingValue = null;
        pendingTag = null;
        pendingExtra = null;
        DeviceInfo deviceInfo = new DeviceInfo(context);

        // device holds the model name, while osModel below is filled from the screen size.
        device = deviceInfo.getModel();
        appName = "";
        version = deviceInfo.getAppVersion(false);
        osModel = deviceInfo.getScreenSize();
        osVersion = deviceInfo.getOsVersion(false);
        {
            Calendar cal = Calendar.getInstance();
            String dateString = Utils.formatDate(cal.getTime(), "yyyy-MM-dd HH:mm:ss");

            // ZONE_OFFSET and DST_OFFSET are in milliseconds, and dividing by 1000 gives seconds
            // east of UTC. For example, UTC+1 with one hour of daylight saving gives 3600000 +
            // 3600000 = 7200000, so tz is 7200. timeString then has the form "yyyy-MM-dd HH:mm:ss
            // 7200".
            long ss = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
            int tz = (int) (ss / 1000);
            timeString = String.format(Locale.getDefault(), "%s %d", dateString, tz);
            encodedTime = TimeEncoder.encode(timeString);
        }
    }

    /**
     * Repeats the constructor's time step so that t_str and t_enc reflect the moment of this call,
     * overwriting the stored fields. "docupaid" is put even when it is null, while "tdid" is added
     * only when it is non-null.
     */
    public Map buildParams()
    {
        {
            Calendar cal = Calendar.getInstance();
            String dateString = Utils.formatDate(cal.getTime(), "yyyy-MM-dd HH:mm:ss");

            long ss = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
            int tz = (int) (ss / 1000);
            timeString = String.format(Locale.getDefault(), "%s %d", dateString, tz);
            encodedTime = TimeEncoder.encode(timeString);
        }

        Map m = new HashMap<String, String>();
        m.put("app_name", appName);
        m.put("os_model", osModel);
        m.put("device", device);
        m.put("os_version", osVersion);
        m.put("version", version);
        m.put("t_str", timeString);
        m.put("t_enc", encodedTime);
        if (tdid != null) {
            m.put("tdid", tdid);
        }
        m.put("docupaid", getDocUpaId());
        return m;
    }

    public void setDocUpaId(String docUpaId) {
        this.docUpaId = docUpaId;
    }

    public void setHeader(String header) {
        // Stores its argument as docUpaId, the same value getDocUpaId and getAccountId return.
        setDocUpaId(header);
    }

    public String getOsModel() {
        return osModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getVersion() {
        return version;
    }

    public String getDocUpaId() {
        return docUpaId;
    }

    public String getAccountId() {
        return getDocUpaId();
    }
}
