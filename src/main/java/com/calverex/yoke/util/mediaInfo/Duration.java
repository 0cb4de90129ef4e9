package com.calverex.yoke.util.mediaInfo;

import android.media.MediaMetadataRetriever;

import com.calverex.yoke.util.time.Format;

import java.io.IOException;

public class Duration {

	/**
	 * Under 60 seconds this gives fractional seconds, e.g. 12.5秒. From 60 on it uses
	 * durationFormat plus 分.
	 */
	public static String getVideoDuration(String path) {

		String videoDuration = extractDuration(path);
		float videoSize = Float.valueOf(videoDuration) / 1000;

		if (videoSize < 60) {
			videoDuration = videoSize + "秒";

		} else if (videoSize >= 60) {

			videoDuration = Format.durationFormat((int) videoSize) + "分";
		}

		return videoDuration;
	}

	/**
	 * The duration metadata of the video at path: milliseconds, as text. The retriever is released
	 * before this returns.
	 */
	public static String extractDuration(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(path);
		String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return duration;
	}

}
