/*
 * Chooses "prod" or "test" once at class load from the production flag. init then hands d_2 the
 * endpoint map built on BaseUrls.SERVER, then the environment name, then the context, in that
 * order.
 */
package com.dorvito.screen.recorder.config;

import android.content.Context;

import com.dorvito.capturefree.recorder.base.api.BaseUrls;

import java.util.HashMap;
import java.util.Map;

public class ServerConfig {
    private static String ENV;

    static {
        if(DebugConfig.IS_PRODUCTION) {
            ENV = "prod";
        } else {
            ENV = "test";
        }
    }

    public static void init(Context context) {
        final Map<String, String> servers = new HashMap<>();
        servers.put("feedback", BaseUrls.SERVER + "/feedback");
        // appInfo and token both point to the same /api/tokens path.
        servers.put("appInfo", BaseUrls.SERVER + "/api/tokens");
        servers.put("data", BaseUrls.SERVER + "/api/data");
        servers.put("token", BaseUrls.SERVER + "/api/tokens");
        com.dianxinos.dxservice.core.d_2.a(servers);
        com.dianxinos.dxservice.core.d_2.a(ENV);
        com.dianxinos.dxservice.core.d_2.a(context, false);
    }
}
