/*
 * Paged list of user rewards (id, name, avatar URL, level); hasReward needs a 200 code and a
 * present list, though that list may still be empty.
 */
package com.dorvito.capturefree.recorder.api.model.reward;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.api.model.base.ListResponse;

public class UserRewardResponse extends ApiResponse {

    public ListResponse<UserReward> reward;

    public boolean hasReward() {
        return isSuccess() && reward != null;
    }

    public static class UserReward {
        public long id;
        public String name;
        public String avatarUrl;
        public String level;
    }
}
