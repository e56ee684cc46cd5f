/*
 * Checks that TwitchResponseParser.parseChatMessages turns a raw chat line into a sender name and
 * a text without cutting the text at its later colons.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.util;

import static org.junit.Assert.assertEquals;

import com.dorvito.screen.recorder.main.live.platforms.twitch.chat.ChatMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TwitchResponseParserTest {

    /** A viewer's chat line keeps the colons of its text. */
    @Test
    public void chatMessageKeepsItsColons() throws Exception {
        // The line has tags, then a prefix, then "PRIVMSG #c :" before the text. The text itself
        // contains "10:30", the colon this test is about.
        JSONObject response = new JSONObject().put("messages", new JSONArray()
                .put("@badges=;display-name=Bob;sent-ts=1500;x :bob!bob@bob PRIVMSG #c :see you at 10:30"));
        List<ChatMessage> messages = TwitchResponseParser.parseChatMessages(response);
        // "Bob" matches the display-name tag, not the lower-case "bob" in the prefix.
        assertEquals("Bob", messages.get(0).name);
        assertEquals("see you at 10:30", messages.get(0).message);
    }
}
