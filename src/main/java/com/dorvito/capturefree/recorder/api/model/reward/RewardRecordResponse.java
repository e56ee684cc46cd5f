/*
 * Paged list of reward records. Two records are equal when all five fields match, and
 * TextUtils.equals lets a null id or note match another null. Each of the five status helpers
 * tests a single code, so any code outside 0 to 4 makes all of them false.
 */
package com.dorvito.capturefree.recorder.api.model.reward;

import android.text.TextUtils;
import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.api.model.base.ListResponse;

public class RewardRecordResponse extends ApiResponse {

    public ListResponse<RewardRecord> records;

    public static class RewardRecord {

        public String id;
        public int status;
        public long createTime;
        public long amount;
        public String note;

        @Override
        public boolean equals(Object o) {
            if (null == o) {
                return false;
            }

            if (this == o) {
                return true;
            }

            // Example: two records with a null id, status 1, the same createTime and amount, and
            // equal notes compare equal, even as separate objects.
            if (o instanceof RewardRecord) {
                RewardRecord target = (RewardRecord) o;
                return TextUtils.equals(this.id, target.id)
                    && this.status == target.status
                    && this.createTime == target.createTime
                    && this.amount == target.amount
                    && TextUtils.equals(this.note, target.note);
            }
            return false;
        }

        /**
         * Status codes: 0 draft, 1 pending, 2 approved, 3 rejected, 4 completed.
         */
        public boolean isDraft() {
            return this.status == 0;
        }

        public boolean isPending() {
            return this.status == 1;
        }

        public boolean isApproved() {
            return this.status == 2;
        }

        public boolean isRejected() {
            return this.status == 3;
        }

        public boolean isCompleted() {
            return this.status == 4;
        }
    }
}
