/*
 * Account reply whose getters return an empty string when the account object is absent, so callers
 * need no null check on account; isValid pairs a 200 code with a present account.
 */
package com.dorvito.capturefree.recorder.api.model.donate;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;

public class AccountResponse extends ApiResponse {

    public AccountInfo account;

    public String getId() {
        // An account that is present but has no id still returns null here, not "".
        return this.account!=null?this.account.id:"";
    }

    public String getEmail() {
        return this.account!=null?this.account.email:"";
    }

    public String getAvatarUrl() {
        return this.account!=null?this.account.avatarUrl:"";
    }

    public boolean isValid() {
        return isSuccess() && account != null;
    }

    public static final class AccountInfo extends ApiResponse.Payload {
        public String id;
        public String email;
        public String avatarUrl;
    }

}
