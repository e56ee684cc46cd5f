/*
 * Mutable model for one comment row. CommentOperations builds these from server results, and the
 * adapter's list holds them. The type field picks the view holder through CommentAdapter. The
 * expanded, lookUpExist and loadingReplies fields hold UI state on the same object, and holders
 * read them again on each bind. publishedAt and totalReplyCount have setters but no getters, and
 * they show up outside the object only through toString.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.comment;

public class CommentInfo {
    private String id;
    private String authorDisplayName;
    private String authorProfileImageUrl;
    private String authorChannelId;
    private String textDisplay;
    private String parentId;
    /**
     * CommentOperations sets this from the snippet's published time in milliseconds.
     */
    private long publishedAt;
    private int totalReplyCount;
    /**
     * Must hold one of the CommentAdapter item constants, because the adapter uses it directly as
     * this row's view type.
     */
    private int type;
    /**
     * Stays false unless set; insertReply sets it to true for a newly posted reply, while
     * insertComment leaves it false.
     */
    private boolean expanded = false;
    private boolean lookUpExist;
    /**
     * LookUpViewHolder.bind reads this to swap the look-up text for a loading view, so the row
     * must be rebound before a change shows.
     */
    private boolean loadingReplies = false;

    public CommentInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public void setAuthorDisplayName(String authorDisplayName) {
        this.authorDisplayName = authorDisplayName;
    }

    public String getAuthorProfileImageUrl() {
        return authorProfileImageUrl;
    }

    public void setAuthorProfileImageUrl(String authorProfileImageUrl) {
        this.authorProfileImageUrl = authorProfileImageUrl;
    }

    public String getAuthorChannelId() {
        return authorChannelId;
    }

    public void setAuthorChannelId(String authorChannelId) {
        this.authorChannelId = authorChannelId;
    }

    public String getTextDisplay() {
        return textDisplay;
    }

    public void setTextDisplay(String textDisplay) {
        this.textDisplay = textDisplay;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setPublishedAt(long publishedAt) {
        this.publishedAt = publishedAt;
    }

    public void setTotalReplyCount(int totalReplyCount) {
        this.totalReplyCount = totalReplyCount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isLookUpExist() {
        return lookUpExist;
    }

    public void setLookUpExist(boolean lookUpExit) {
        this.lookUpExist = lookUpExit;
    }

    public boolean isLoadingReplies() {
        return loadingReplies;
    }

    public void setLoadingReplies(boolean loadingReplies) {
        this.loadingReplies = loadingReplies;
    }

    /**
     * Writes every field on one line, each prefixed with its name and with null fields appended as
     * "null", then adds a dashed separator line. The insert methods use it for debug logging.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(" - id: ").append(id);
        builder.append(" - authorDisplayName: ").append(authorDisplayName);
        builder.append(" - authorProfileImageUrl: :").append(authorProfileImageUrl);
        builder.append(" - authorChannelId: ").append(authorChannelId);
        builder.append(" - textDisplay: ").append(textDisplay);
        builder.append(" - parentId: ").append(parentId);
        builder.append(" - publishedAt: ").append(publishedAt);
        builder.append(" - totalReplyCount: ").append(totalReplyCount);
        builder.append(" - type: ").append(type);
        builder.append(" - isExpanded: ").append(expanded);
        builder.append(" - isLookUpExist: ").append(lookUpExist);
        builder.append(" - isLoadingReplies: ").append(loadingReplies);
        builder.append("\n-------------------------------------------------------------\n");
        return builder.toString();
    }
}
