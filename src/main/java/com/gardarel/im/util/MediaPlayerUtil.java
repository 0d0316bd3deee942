package com.gardarel.im.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * 语音播放工具，全局共用一个 MediaPlayer
 */
public class MediaPlayerUtil {

	private static MediaPlayer mediaPlayer;

	public static synchronized MediaPlayer getInstance() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		return mediaPlayer;
	}

	/**
	 * 当前是否有音乐（音频）在播放
	 */
	public static boolean isMusicActive(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isMusicActive();
	}

	/**
	 * 打开或关闭扬声器
	 */
	public static void setSpeakerphone(Context context, boolean on) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(on);
	}
}
