/* Stand-in for the statistics, service and notify SDKs com.dianxinos (not served by any registry). */
package com.dianxinos.dxservice.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the service SDK's server settings (not served by any registry): the endpoints by
 * name ("feedback", "data", "token", "appInfo") and the environment.
 */
public class d_2 {
    private static final Map<String, String> servers = new HashMap<>();
    private static String environment = "prod";

    public static synchronized void a(Map<String, String> serverMap) {
        servers.putAll(serverMap);
    }

    public static void a(String env) {
        environment = env;
    }

    public static void a(Context context, boolean debug) {
    }

    static synchronized String server(String name) {
        return servers.get(name);
    }

    static String environment() {
        return environment;
    }
}
