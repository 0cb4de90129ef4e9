package com.calverex.yoke.util.mediaInfo;

import android.media.MediaMetadataRetriever;

import com.calverex.yoke.util.time.Format;

public class Duration {

	/**
	 * Under 60 seconds this gives fractional seconds, e.g. 12.5秒. Over 60 it uses durationFormat
	 * plus 分. Exactly 60 returns the raw millisecond string.
	 */
	public static String getVideoDuration(String path) {

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(path);
		String videoDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		float videoSize = Float.valueOf(videoDuration) / 1000;

		if (videoSize < 60) {
			videoDuration = videoSize + "秒";

		} else if (videoSize > 60) {

			videoDuration = Format.durationFormat((int) videoSize) + "分";
		}

		return videoDuration;
	}

}
