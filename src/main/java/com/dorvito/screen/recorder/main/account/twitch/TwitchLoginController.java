package com.dorvito.screen.recorder.main.account.twitch;

/**
 * Starts and cancels the Twitch login. Results come through LoginListener.
 */
public abstract class TwitchLoginController {
    /**
     * onLoginFailed may arrive several times with userClick false before a final call.
     */
    public interface LoginListener {
        /**
         * @param error     error code
         * @param errorDesc error description
         * @param userClick whether the login flow has ended
         */
        void onLoginFailed(int error, String errorDesc, boolean userClick);

        void onLoginSucceeded();
    }

    public abstract void start(LoginListener callback);

    public abstract void cancel();
}
