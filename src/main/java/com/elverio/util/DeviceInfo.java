/*
 * Collects device, SIM, network and app facts as strings from TelephonyManager, WifiManager,
 * Settings.Secure, Build, PackageManager and the resource Configuration. Most getters return the
 * platform value unchanged. A few normalize it: formatVersion makes a three-digit code,
 * getCarrierCode and getCarrierName map operators to fixed values, and getScreenSize classifies
 * phone versus tablet. The encoded getters pass the serial or MAC through TokenEncoder.encodeId.
 * The TelephonyManager is fetched once in the constructor; other services are fetched per call.
 */
package com.elverio.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class DeviceInfo {
	Context context = null;
	TelephonyManager telephony = null;

	public DeviceInfo(Context context) {
		this.context = context;
		telephony = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	//デバイスID getDeviceId
	public String getDeviceId() {
		return telephony.getDeviceId();
	}

	public String formatVersion(String orgVersion) {
		String ver = orgVersion;

		if (ver != null) {
			//ピリオドを削除
			ver = ver.replaceAll("\\.", "");

			//数字の長さを調整
			int num = 3 - (ver.length());
			if (num > 0) {
				for (int i = 0; i < num; ++i) {
					ver = ver + "0";
				}
			}
			else if (num < 0) {
				ver = ver.substring(0, 3);
			}
		}
		return ver;
	}

	//公開されているandroid プラットフォームのバージョン
	//フォーマットするかは引数で選択
	public String getOsVersion(boolean isFormat) {
		String osVersion = String.valueOf(android.os.Build.VERSION.RELEASE);

		if (isFormat) {
			return osVersion;
		}
		//フォーマット処理
		return formatVersion(osVersion);		
	}

	public String getAndroidId() {
		//androidID
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return androidId;
	}

	//アプリのバージョン取得
	//フォーマットするかは引数で選択
	public String getAppVersion(boolean isFormat) {
		String version = null;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			version = packageInfo.versionName;
			if (!isFormat) {
				version = formatVersion(version);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			AppLog.errorWithThrowable("!!! アプリのバージョンを取得する際に例外発生 !!!", e);
			version = null;
		}
		return version;
	}

	public String getSimSerialNumber() {
		//simserialnumber
		return telephony.getSimSerialNumber();
	}

	//端末シリアル
	public String getSerial() {
		return android.os.Build.SERIAL;
	}

	//シリアル値は暗号化済みを送る
	public String getEncodedSerial() {
		String serial = getSerial();
		// A null serial passes through as null instead of being encoded.
		return (serial == null) ? null: TokenEncoder.encodeId(serial);
	}
	
	public String getMacAddress2() {
		WifiManager wif =(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info =wif.getConnectionInfo();
		return info.getMacAddress();
	}

	//MacAddresは暗号化してからacosysに送信
	public String getEncodedMacAddress() {
		WifiManager wif =(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info =wif.getConnectionInfo();
		String macAddress = info.getMacAddress();
		return (macAddress == null) ? null : TokenEncoder.encodeId(macAddress);
	}

	//IMEI(SV) getDeviceSoftwareVersion
	public String getSoftwareVersion() {
		return telephony.getDeviceSoftwareVersion();
	}

	//IMSI
	public String getSubscriberId() {
		return telephony.getSubscriberId();
	}

	public String getSimOperator() {
		return telephony.getSimOperator();
	}

	//SIMオペレータからキャリアコードを判定
	public String getCarrierCode() {
		String emuOperator = getSimOperator();
		if (emuOperator == null) return "900";
		if (emuOperator.equals("44010")) {
			return "100";
		}
		else if (emuOperator.equals("44070")) {
			return "200";
		}
		else if (emuOperator.equals("44020")) {
			return "300";
		}
		return "900";
	}

	public String getCarrierName() {
		String carrier = telephony.getSimOperatorName();
		if (carrier == null || carrier.equals("")) {
			return null;
		}
		// With ^ and $ the whole name must use only the listed characters, so a name in another
		// script returns null. Valid names come back uppercased, e.g. "NTT docomo" becomes
		// "DOCOMO" and "Acme Mobile" becomes "ACME MOBILE".
		final String validCarrierRegex = "^[ a-zA-Z0-9-_.]+$";

		//英数字等以外を含むキャリア名の場合はnullを返す
		Pattern validCarrierPattern = Pattern.compile(validCarrierRegex);
		if (!validCarrierPattern.matcher(carrier).find()) {
			return null;
		}
		//KDDI, DOCOMO, SOFTBANKの統一
		else {
			carrier = carrier.toUpperCase();
			if (carrier.contains("DOCOMO")) {
				carrier = "DOCOMO";
			}
			else if (carrier.contains("KDDI")) {
				carrier = "KDDI";
			}
			else if (carrier.contains("SOFTBANK")) {
				carrier = "SOFTBANK";
			}
		}

		return carrier;
	}

	//国
	public String getCountryCode() {
		// An empty ISO code becomes "UNKNOWN"; otherwise the SIM's code is returned unchanged.
		String countryCode = telephony.getSimCountryIso();
		if (countryCode.equals("")) {
			countryCode = "UNKNOWN";
		}
		return countryCode;
	}

	//スマートフォンか，タブレットを判定する関数
	public String getScreenSize() {
		// Defaults to tablet ("102"). Below API 13 the screenLayout size bits must reach LARGE
		// (3); from API 13 on, smallestScreenWidthDp must reach 600. Otherwise the result is
		// "101", so a 360dp phone yields "101" and an 800dp tablet "102".
		final int SCREEN_LAYOUT_SIZE_LARGE = 0x00000003;

		final int DEVICE_SIZE_PHONE = 101;
		final int DEVICE_SIZE_TABLET = 102;

		Configuration config = context.getResources().getConfiguration();
		String pform = String.valueOf(DEVICE_SIZE_TABLET);//default 102 タブレットとする
		
		int sdKVersion = Build.VERSION.SDK_INT;
		
		// screenSize size は 13以前の場合、config.screenLayoutで判別
		if (sdKVersion < Build.VERSION_CODES.HONEYCOMB_MR2) {
            boolean isLargeDevice = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= SCREEN_LAYOUT_SIZE_LARGE;
            if (!isLargeDevice) {
            	pform = String.valueOf(DEVICE_SIZE_PHONE);
            }
        }
        // 13 以降の場合、SmallestScreenWidthDpで判断
        else if (sdKVersion >= Build.VERSION_CODES.HONEYCOMB_MR2){
            // SW600dp 以上を Tablet とする
            final int MINIMUM_TABLET_SMALLEST_WIDTH_DP = 600;
            int swdp = config.smallestScreenWidthDp; // like SW600dp is 600
            boolean isLargeDevice = swdp >= MINIMUM_TABLET_SMALLEST_WIDTH_DP;
            if (!isLargeDevice) {
            	pform = String.valueOf(DEVICE_SIZE_PHONE);
            }
        }
		return pform;
	}
	
	//端末情報
	public String getBrand() {
		return android.os.Build.BRAND;
	}
	
	public String getDevice() {
		return android.os.Build.DEVICE;
	}
	
	public String getModel() {
		return android.os.Build.MODEL;
	}
	
	public String getManufacturer() {
		return android.os.Build.MANUFACTURER;
	}
	
	public String getSdkVersion() {
		String sdkVersion = Integer.toString(android.os.Build.VERSION.SDK_INT);
		return sdkVersion;
	}
	
	/**
	 * Fields are unpadded, and MONTH gets +1 because Calendar months start at zero; 9:05:07.030
	 * prints as "9:5:7:30".
	 */
	public String getDateTime() {
		final Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.YEAR)+"-"+(cal.get(Calendar.MONTH)+1)+"-"+cal.get(Calendar.DAY_OF_MONTH)+
				" "+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE)+":"+cal.get(Calendar.SECOND)+":"+cal.get(Calendar.MILLISECOND);
	}

	/**
	 * Formats the current offset of the zone named by Time.getCurrentTimezone in RFC 822 form,
	 * e.g. "+0900".
	 */
	public String getTimeZoneOffset() {
		final TimeZone tz = TimeZone.getTimeZone(Time.getCurrentTimezone());
		final Date date = new Date();
		final SimpleDateFormat sdf = new SimpleDateFormat("Z");
		sdf.setTimeZone(tz);
		String zoneStr = sdf.format(date);
		return zoneStr;
	}
}
