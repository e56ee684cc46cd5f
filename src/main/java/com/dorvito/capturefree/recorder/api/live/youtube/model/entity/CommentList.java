/*
 * One page of comments: the items, a total count under pageInfo, and the token for asking for the
 * next page.
 */
package com.dorvito.capturefree.recorder.api.live.youtube.model.entity;

import java.util.List;

public class CommentList {

    public String nextPageToken;

    public PageInfo pageInfo;
    public List<Comment> items;

    public static final class PageInfo {
        public int totalResults;
    }

}
