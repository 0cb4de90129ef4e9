package com.calverex.yoke.entities;

/**
 * A reply to a feedback entry: who was answered, who answered and what was said.
 */
public class ReplyBean {

    private int id;
    /**
     * Nickname of the feedback author being answered.
     */
    private String commentNickname;
    private String replyNickname;
    private String replyContent;

    public void setId(int id) {
        this.id = id;
    }

    public String getCommentNickname() {
        return commentNickname;
    }

    public void setCommentNickname(String commentNickname) {
        this.commentNickname = commentNickname;
    }

    public String getReplyNickname() {
        return replyNickname;
    }

    public void setReplyNickname(String replyNickname) {
        this.replyNickname = replyNickname;
    }

    public String getReplyContent() {
        return replyContent;
    }

    public void setReplyContent(String replyContent) {
        this.replyContent = replyContent;
    }
}
