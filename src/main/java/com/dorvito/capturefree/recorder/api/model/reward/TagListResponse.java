/*
 * Reply holding a list of tag strings nested in tags; both tags and its items may be null when
 * unset.
 */
package com.dorvito.capturefree.recorder.api.model.reward;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import java.util.List;

public class TagListResponse extends ApiResponse {

    public TagList tags;

    public static class TagList {
        public List<String> items;
    }

}
