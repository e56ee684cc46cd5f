/*
 * One page of videos, with the next-page token, a total result count and the page size under
 * pageInfo.
 */
package com.dorvito.capturefree.recorder.api.live.youtube.model.entity;

import java.util.List;

public class VideoPage {
    public PageInfo pageInfo;
    public String nextPageToken;

    public List<Video> items;
    public int totalResults;

    public static final class PageInfo {

        public int resultsPerPage;

    }
}
