/*
 * Routes outcomes of Facebook calls to a four-method callback: the private helpers log a sub-error
 * code and then report completion, or wrap a message in an Exception, and each checks for a null
 * callback first. EmptyFbCallback is a no-op implementation for callers that need no reaction.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.api;

import com.dorvito.screen.recorder.utils.Logger;

public class FbErrorHandler {

    /**
     * Each listed code logs a fixed label and any other code logs only its number. In every case
     * control falls through to notifyDone, so the callback sees onDone rather than onErrorCode.
     */
    private static void reportSubError(int subCode, FbCallback callback) {
        if (subCode == 458) {
            Logger.log("fbeh", "subError Code = 458, App Not Installed");
        } else if (subCode == 459) {
            Logger.log("fbeh", "subError Code = 459, User Check pointed");
        } else if (subCode == 460) {
            Logger.log("fbeh", "subError Code = 460, Password Changed");
        } else if (subCode == 463) {
            Logger.log("fbeh", "subError Code = 463, Expired");
        } else if (subCode == 464) {
            Logger.log("fbeh", "subError Code = 464, Unconfirmed User");
        } else if (subCode == 467) {
            Logger.log("fbeh", "subError Code = 467, Invalid access token");
        } else if (subCode == 490) {
            Logger.log("fbeh", "subError Code = 490");
        } else {
            Logger.log("fbeh", "subError Code = " + subCode);
        }
        notifyDone(callback);
    }

    private static void notifyDone(FbCallback callback) {
        if (callback != null) {
            callback.onDone();
        }
    }

    /**
     * The message becomes the text of a new Exception that is handed to onException; nothing is
     * thrown here.
     */
    private static void failWithMessage(String message, FbCallback callback) {
        if (callback != null) {
            callback.onException(new Exception(message));
        }
    }

    public static class EmptyFbCallback implements FbCallback {
        @Override
        public void onDone() {

        }

        @Override
        public void onErrorCode(int errCode) {

        }

        @Override
        public void onException(Exception e) {


        }

        @Override
        public void onCancel() {

        }
    }

    public interface FbCallback {

        void onDone();

        void onErrorCode(int errCode);

        void onException(Exception e);

        void onCancel();
    }
}
