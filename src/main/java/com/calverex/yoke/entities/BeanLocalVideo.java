package com.calverex.yoke.entities;

/**
 * A video file kept on the device, as shown in the local video list.
 */
public class BeanLocalVideo {

    /**
     * File name with its extension, e.g. "20160501_101010.mp4".
     */
    private String videoName;
    private String videoPath;
    private String videoCoverPath;
    /**
     * Last-modified time as "yyyy-MM-dd HH:mm:ss"; the list sorts on this text.
     */
    private String videoDate;
    private String videoId;

    public BeanLocalVideo(String videoName, String videoPath, String videoCoverPath, String videoDate, String videoId) {
        this.videoName = videoName;
        this.videoPath = videoPath;
        this.videoCoverPath = videoCoverPath;
        this.videoDate = videoDate;
        this.videoId = videoId;
    }

    public String getVideoName() {
        return videoName;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getvideoCoverPath() {
        return videoCoverPath;
    }

    public String getVideoDate() {
        return videoDate;
    }

    public String getVideoId() {
        return videoId;
    }
}
