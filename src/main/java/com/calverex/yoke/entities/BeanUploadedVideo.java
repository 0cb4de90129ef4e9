package com.calverex.yoke.entities;

/**
 * A video the user has uploaded: the id of its cloud record, its title and the urls of its cover
 * and video files.
 */
public class BeanUploadedVideo {

    private String objectId;
    private String videoName;
    private String coverPath;
    private String videoUrl;

    public BeanUploadedVideo(String objectId, String videoName, String coverPath, String videoUrl) {
        this.objectId = objectId;
        this.videoName = videoName;
        this.coverPath = coverPath;
        this.videoUrl = videoUrl;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getVideoName() {
        return videoName;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
}
