/* Stand-in for the stats server's feedback upload. */
package com.dorvito.stubserver;

import java.util.ArrayList;
import java.util.List;

/** The stats server's feedback upload: each posted feedback is kept in state "feedback". */
public class FeedbackEndpoints {

    @SuppressWarnings("unchecked")
    public static void register(StubServer s) {
        s.on("POST /feedback", ex -> {
            String body = StubServer.body(ex);
            ((List<String>) s.state.computeIfAbsent("feedback", k -> new ArrayList<String>())).add(body);
            StubServer.reply(ex, 200, "{\"ok\":true}");
        });
    }
}
