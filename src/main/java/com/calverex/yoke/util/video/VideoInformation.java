/*
 * Builds a six-element string summary of a video file: base name, path, readable size, duration,
 * modification time and frame dimensions, in that fixed order, so callers read fields by array
 * index. Size comes from the file length, duration from Duration.extractDuration, and dimensions
 * from MediaMetadataRetriever.
 */
package com.calverex.yoke.util.video;

import android.media.MediaMetadataRetriever;

import com.calverex.yoke.util.mediaInfo.Duration;
import com.calverex.yoke.util.time.Format;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class VideoInformation {


    /**
     * 视频信息:名称、路径、大小、时长、修改时间、宽*高
     */
    public static String[] getVideoInformation(String sVideoPath){

        File mVideoFile = new File(sVideoPath);


        // The name is the text before the first dot, so "clip.v2.mp4" gives "clip".
        return new String[]{
                mVideoFile.getName().split("\\.")[0],
                sVideoPath,
                getVideoSize(mVideoFile),
                getVideoLength(mVideoFile),
                Format.getModifyTime(sVideoPath),
                getVideoWidthHeight(sVideoPath)
        };
    }



    /**
     * 视频文件的大小
     * @param      mVideoFile   视频文件
     * @return     视频的大小.单位为KB或MB
     */
    private static String getVideoSize(File mVideoFile) {
        float fSize = mVideoFile.length();
        DecimalFormat df = new DecimalFormat("0.##");
        String fileSizeString;
        // Below 1 MiB the size is shown in KB, so 524288 bytes gives "512KB". Otherwise it is
        // divided twice, so 3145728 bytes gives "3MB".
        if (fSize < 1024 * 1024) {
            fSize /= 1024;
            fileSizeString =df.format(fSize) + "KB";
        } else {
            fSize /= 1024;
            fSize /= 1024;
            fileSizeString = df.format(fSize) + "MB";
        }
        return fileSizeString;
    }

    /**
     * 视频文件的时长
     * @param      mVideoFile   视频
     * @return     格式化后的视频时长(按秒计算)
     */
    private static String getVideoLength(File mVideoFile){
        String time = Duration.extractDuration(mVideoFile.getAbsolutePath());

        // The duration text is read as milliseconds and divided using integer division, so 90500
        // becomes 90 seconds.
        return Format.durationFormat(Integer.valueOf(time)/1000);

    }



    public static String getVideoWidthHeight(String path){
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        retr.setDataSource(path);
        String video_width = retr
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String video_heigth = retr
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        try {
            retr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The result looks like "1920 * 1080".
        return video_width + " * " +video_heigth;
    }




}
