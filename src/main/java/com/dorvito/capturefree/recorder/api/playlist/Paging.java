/*
 * Response carrying paging info: a total result count and an expiry value held as a long.
 */
package com.dorvito.capturefree.recorder.api.playlist;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;

public class Paging extends ApiResponse {

    public PageInfo pageInfo;

    public static class PageInfo extends ApiResponse.Payload {
        public int totalResults;
        public long expiresAt;
    }

}
