/*
 * Turns a Volley error into a numeric code for ErrorCallback.onError: 1 for TimeoutError, 2 for
 * NoConnectionError or NetworkError, and 3 for anything else. ServerError and AuthFailureError are
 * instead sorted by HTTP status in handleHttpStatus. A null callback means the error is only
 * logged.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.util;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dorvito.screen.recorder.main.live.platforms.twitch.TwitchApi.ErrorCallback;
import com.dorvito.screen.recorder.utils.Logger;

public class TwitchErrorHandler {
    public static void handleError(VolleyError error, ErrorCallback callback) {
        Logger.d("twierrhandler", "error = " + error);
        if(callback == null) {
            return;
        }
        if(error instanceof TimeoutError) {
            callback.onError(1, error);
        } else if(isTimeoutError(error)) {
            handleHttpStatus(error, callback);
        } else if(isNetworkError(error)) {
            callback.onError(2, error);
        } else {
            callback.onError(3, error);
        }
    }

    private static boolean isNetworkError(Object error) {
        return (error instanceof NoConnectionError) || (error instanceof NetworkError);
    }
    private static boolean isTimeoutError(Object error) {
        return (error instanceof ServerError) || (error instanceof AuthFailureError);
    }

    /**
     * Status 429 gives code 5, and 401 gives code 6 but only for an AuthFailureError. Status 403,
     * 422, 500 and up, and any other status give code 4. Example: a ServerError with status 503 is
     * logged and falls through to code 4, while a ServerError with 401 returns with no callback. A
     * missing networkResponse also leaves the callback uncalled.
     */
    private static void handleHttpStatus(VolleyError error, ErrorCallback callback) {
        NetworkResponse networkResponse = error.networkResponse;
        if(networkResponse != null) {
            if(networkResponse.statusCode == 403) {
                Logger.d("twierrhandler", "status code = 403");
            } else  if(networkResponse.statusCode == 422) {
                Logger.d("twierrhandler", "status code = 422");
            } else if(networkResponse.statusCode == 401) {
                Logger.d("twierrhandler", "status code = 401");
                if(error instanceof AuthFailureError) {
                    callback.onError(6, error);
                }
                return;
            } else if(networkResponse.statusCode >= 500) {
                Logger.d("twierrhandler", "status code = " + networkResponse.statusCode);
            } else if(networkResponse.statusCode == 429) {
                Logger.d("twierrhandler", "status code = 429");
                callback.onError(5, error);
                return;
            }
            callback.onError(4, error);
        }
    }
}
