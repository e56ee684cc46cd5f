/*
 * Login reply whose payload bundles a bduss string, PayPal details in the PaypalInfo shape from
 * PaypalInfoResponse, and a boolean flag.
 */
package com.dorvito.capturefree.recorder.api.model.donate;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;

public class LoginResponse extends ApiResponse {

    public LoginInfo login;

    public static class LoginInfo extends ApiResponse.Payload {
        public String bduss;
        public PaypalInfoResponse.PaypalInfo userInfo;
        public boolean messageRobotEnabled;

        @Override
        public String toString() {
            // userInfo is rendered through PaypalInfo.toString, and a null userInfo prints as
            // null.
            return "LoginResponse{" + "bduss='" + bduss + ", userInfo=" + userInfo + ", messageRobotEnable" + messageRobotEnabled + '}';
        }

    }
}
