package com.dorvito.screen.recorder.main.live.platforms.tamago.util;

import appstacks.message.R;

import com.a.a.j;
import com.a.a.k;
import com.a.a.l;
import com.a.a.s;
import com.a.a.t;
import com.a.a.u;
import com.dorvito.screen.recorder.main.live.platforms.tamago.TamagoApi;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;

public class ErrorHandler {

    /**
     * With no listener the error is only logged. Codes 1, 2 and 3 are passed for the non-HTTP
     * branches. In the HTTP branch the listener is called only when error.a is non-null, and a 400
     * also shows a toast.
     */
    public static void handle(u error,
                              TamagoApi.ErrorListener listener) {
        Logger.log("tamerrhandler", "error = " + error);
        if (listener == null) {
            return ;
        }
        if(error instanceof t) {
            listener.onError(1, error);
        } else if(isHttpError(error)) {
            k networkResponse = error.a;
            if (networkResponse != null) {
                int code = networkResponse.a;
                if (code == 400){
                    ToastUtils.show(R.style.Widget_MaterialComponents_Button_TextButton);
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
        return error instanceof s ||
                error instanceof com.a.a.a_2;
    }

    private static boolean isConnectionError(Object error) {
        return error instanceof l ||
                error instanceof j;
    }


}
