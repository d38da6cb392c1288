/*
 * Plays a push message's named raw sound, or else a system default sound, and can vibrate in a
 * fixed pattern. The stored Context supplies system services and resources.
 */
package com.elverio.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.elverio.asobo.push.PushMessage;

public class NotificationAlerter {

	Context context = null;

	public NotificationAlerter(Context context) {
		this.context = context;
	}

	/**
	 * Falls back from the notification sound to the alarm sound, then to the ringtone; returns
	 * null if none is set.
	 */
	private Uri defaultSoundUri() {
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if (uri == null) {
			uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			if (uri == null) {
				uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			}
		}
		return uri;
	}

	public void vibrate2() {
		Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		// The pattern waits 200 ms, vibrates 200, pauses 200 and vibrates 200; -1 plays it once
		// without repeating.
		vibrator.vibrate(new long[] { 200, 200, 200, 200 }, -1);
	}

	//サウンド再生
	public void playSound(PushMessage message) {
		String sound = message.getSound();
		AppLog.debug("SOUND ---> " + sound);
		if (sound != null) {
			playRawSound(sound);
		}
		else {
			try {
				Uri uri = defaultSoundUri();
				//サウンド定義なし + システムのデフォルトサウンド定義なしの場合は鳴らさない
				if (uri != null) {
					// MediaPlayer.create returns null when it cannot prepare the URI, so start
					// would throw the NullPointerException caught below.
					MediaPlayer player = MediaPlayer.create(context, uri);
					player.start();                
				}
			}
			catch (NullPointerException e) {
				AppLog.errorWithThrowable("サウンド再生エラー: ", e);
			}
		}

	}

	//ローサウンド再生
	public void playRawSound(String soundFileName) {
		//ファイル名より拡張子を削除
		String [] fn = soundFileName.split("\\.");
		int soundId = context.getResources().getIdentifier(context.getPackageName() + ":raw/" + fn[0], null, null);
		if (soundId != 0) {
			MediaPlayer player = MediaPlayer.create(context, soundId);
			player.start();
		}
	}
}
