/*
 * Turns a Volley request failure into one integer code for a TamagoApi error listener: 1 for a
 * timeout, the HTTP status for server or auth failures, 2 for connection failures and 3 for
 * anything else. Each error is logged first, even when no listener is given.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.util;

import appstacks.message.R;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dorvito.screen.recorder.main.live.platforms.tamago.TamagoApi;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;

public class ErrorHandler {

    public static void handle(VolleyError error,
                              TamagoApi.ErrorListener listener) {
        Logger.log("tamerrhandler", "error = " + error);
        // Without a listener nothing else happens after the log line.
        if (listener == null) {
            return ;
        }
        if(error instanceof TimeoutError) {
            listener.onError(1, error);
        } else if(isHttpError(error)) {
            NetworkResponse networkResponse = error.networkResponse;
            // The listener is called only when a response is attached, so an HTTP error without
            // one gets no callback; an auth failure with status 403 reaches the listener as code
            // 403.
            if (networkResponse != null) {
                int code = networkResponse.statusCode;
                // A 400 status also shows a toast before the code is passed on.
                if (code == 400){
                    ToastUtils.show(R.string.Widget_MaterialComponents_Button_TextButton);
                }
                Logger.log("tamerrhandler", "server error, status code = " + code);
                listener.onError(code, error);
            }
        } else if(isConnectionError(error)) {
            listener.onError(2, error);
        } else {
            listener.onError(3, error);
        }
    }

    private static boolean isHttpError(Object error) {
        return error instanceof ServerError ||
                error instanceof com.android.volley.AuthFailureError;
    }

    private static boolean isConnectionError(Object error) {
        return error instanceof NoConnectionError ||
                error instanceof NetworkError;
    }


}
