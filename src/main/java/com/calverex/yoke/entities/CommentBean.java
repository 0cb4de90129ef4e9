/*
 * Holds one feedback entry through plain setters and getters, with no checks, so each String field
 * and replyList stays null, and id stays 0, until set.
 */
package com.calverex.yoke.entities;

import java.util.List;

/**
 * One feedback entry with the replies made to it.
 */
public class CommentBean {

    /**
     * id and commnetAccount can only be written, since no getter exposes them.
     */
    private int id;
    /**
     * objectId of the cloud "feedback" record; replies point at it through their parentId.
     */
    private String objectId;
    /**
     * Url of the author's head image.
     */
    private String commentImgId;
    private String commentNickname;
    /**
     * The time is stored as text and never parsed, so the caller's format is kept as given.
     */
    private String commentTime;
    private String commnetAccount;
    private String commentContent;
    /**
     * setReplyList stores the caller's list itself rather than a copy, so later changes to that
     * list show through getReplyList.
     */
    private List<ReplyBean> replyList;

    public void setId(int id) {
        this.id = id;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getCommentImgId() {
        return commentImgId;
    }

    public void setCommentImgId(String commentImgId) {
        this.commentImgId = commentImgId;
    }

    public String getCommentNickname() {
        return commentNickname;
    }

    public void setCommentNickname(String commentNickname) {
        this.commentNickname = commentNickname;
    }

    public String getCommentTime() {
        return commentTime;
    }

    public void setCommentTime(String commentTime) {
        this.commentTime = commentTime;
    }

    public void setCommnetAccount(String commnetAccount) {
        this.commnetAccount = commnetAccount;
    }

    public String getCommentContent() {
        return commentContent;
    }

    public void setCommentContent(String commentContent) {
        this.commentContent = commentContent;
    }

    public List<ReplyBean> getReplyList() {
        return replyList;
    }

    public void setReplyList(List<ReplyBean> replyList) {
        this.replyList = replyList;
    }
}
