package com.dorvito.capturefree.recorder.api.model.reward;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import java.util.List;

public class ListingResponse extends ApiResponse {

    public ListingPage listing;

    /**
     * The validity check of the user's channel: whether it is in good standing, and the videos
     * found in violation.
     */
    public static class ListingPage {
        public List<ListingItem> violatedVideos;
        /**
         * Read as sent; nothing here ties it to violatedVideos.
         */
        public boolean valid;
    }

    public static class ListingItem {
        public String title;
        public String url;
    }
}
