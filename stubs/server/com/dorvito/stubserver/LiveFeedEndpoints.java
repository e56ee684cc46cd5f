/* Stand-in for the app's live-feed portal (games and lives). */
package com.dorvito.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's live-feed portal on its API host (not the real service), as
 * videos.live.LiveFeedRepository calls it:
 * GET /v2/lvportal/listGames.do answers the JSON objects stored in state "lvportal:games"
 * (id, name, mark, order); GET /v2/lvportal/listLives.do?gameId=&amp;pageNumber=&amp;pageSize= answers
 * page pageNumber (from 1) of the lives in state "lvportal:lives" (JSON objects with videoId,
 * videoTitle, channelId, gameId, living, liveChatId...) whose gameId matches, or of all for gameId 0.
 */
public class LiveFeedEndpoints {

    public static void register(StubServer s) {
        s.on("GET /v2/lvportal/listGames.do", ex -> StubServer.reply(ex, 200, array(list(s, "lvportal:games"))));
        s.on("GET /v2/lvportal/listLives.do", ex -> {
            Map<String, String> p = StubServer.params(ex);
            String gameId = p.get("gameId");
            int page = Integer.parseInt(p.get("pageNumber"));
            int size = Integer.parseInt(p.get("pageSize"));
            List<String> lives = new ArrayList<>();
            for (String live : list(s, "lvportal:lives")) {
                JsonElement liveGame = new JsonParser().parse(live).getAsJsonObject().get("gameId");
                if ("0".equals(gameId) || (liveGame != null && gameId.equals(liveGame.getAsString()))) {
                    lives.add(live);
                }
            }
            int from = Math.min(Math.max(page - 1, 0) * size, lives.size());
            StubServer.reply(ex, 200, array(lives.subList(from, Math.min(from + size, lives.size()))));
        });
    }

    @SuppressWarnings("unchecked")
    private static List<String> list(StubServer s, String key) {
        Object value = s.state.get(key);
        return value != null ? (List<String>) value : Collections.<String>emptyList();
    }

    private static String array(List<String> items) {
        return "[" + String.join(",", items) + "]";
    }
}
