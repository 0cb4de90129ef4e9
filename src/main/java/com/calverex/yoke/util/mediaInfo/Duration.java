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

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(path);
		String videoDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
		float videoSize = Float.valueOf(videoDuration) / 1000;

		if (videoSize < 60) {
			videoDuration = videoSize + "秒";

		} else if (videoSize >= 60) {

			videoDuration = Format.durationFormat((int) videoSize) + "分";
		}

		return videoDuration;
	}

}
