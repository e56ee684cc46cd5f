package com.dorvito.screen.recorder.a;

import android.content.Context;

import com.dorvito.screen.recorder.config.DebugConfig;

import java.util.HashMap;
import java.util.Map;

public class ServerConfig {
    /**
     * Fixed once at class load from DebugConfig.IS_PRODUCTION, as "prod" or "test".
     */
    private static String ENV;

    static {
        if(DebugConfig.IS_PRODUCTION) {
            ENV = "prod";
        } else {
            ENV = "test";
        }
    }

    public static void init(Context context) {
        // The endpoint map, environment and context are handed to d_2 in this order on each init
        // call.
        final Map<String, String> servers = new HashMap<>();
        servers.put("feedback", "http://server.example/feedback");
        servers.put("appInfo", "http://server.example/api/tokens");
        servers.put("data", "http://server.example/api/data");
        servers.put("token", "http://server.example/api/tokens");
        com.dianxinos.dxservice.core.d_2.a(servers);
        com.dianxinos.dxservice.core.d_2.a(ENV);
        com.dianxinos.dxservice.core.d_2.a(context, false);
    }
}
