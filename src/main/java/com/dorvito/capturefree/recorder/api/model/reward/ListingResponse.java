package com.dorvito.capturefree.recorder.api.model.reward;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import java.util.List;

public class ListingResponse extends ApiResponse {

    public ListingPage listing;

    public static class ListingPage {
        public List<ListingItem> items;
        /**
         * Read as sent; nothing here ties it to the size of items.
         */
        public boolean hasMore;
    }

    public static class ListingItem {
        public String title;
        public String url;
    }
}
