/*
 * Keeps one eagerly created instance that listens to chat messages. Messages of type "donation"
 * are parsed as JSON into a GoalInfo and passed to every registered listener if valid. Messages
 * that fail to parse or are not valid are logged and dropped. The listener set is static and
 * backed by a ConcurrentHashMap, so adding or removing listeners during a dispatch does not throw.
 */
package com.dorvito.screen.recorder.main.donation.goal;

import android.text.TextUtils;

import com.dorvito.screen.recorder.main.live.tools.chat.ChatMessage;
import com.dorvito.screen.recorder.main.live.tools.chat.ChatServiceManager;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GoalInfoSource {
    /**
     * Set semantics: registering the same listener twice keeps a single entry.
     */
    private static final Set<GoalInfoListener> listeners
            = Collections.newSetFromMap(new ConcurrentHashMap<GoalInfoListener, Boolean>());

    /**
     * Creating the instance at class load runs the constructor, which registers the chat listener
     * at that moment.
     */
    public static volatile GoalInfoSource instance = new GoalInfoSource();

    public static GoalInfoSource getInstance() {
        return instance;
    }

    private GoalInfoSource() {
        ChatServiceManager.MessageListener listener = message -> {
            if (message != null && TextUtils.equals(message.getType(), "donation")) {
                GoalInfo info = parseGoalInfo(message);
                if (info != null && info.isValid()) {
                    Logger.log("LiveGoalInfoSource", "donation type:" + info.getType());
                    dispatchGoalInfo(info);
                } else {
                    Logger.log(message.getContent());
                }
            }
        };
        ChatServiceManager.getInstance().addListener(listener);
    }

    /**
     * Dispatch is synchronous on the calling thread. An exception from one listener propagates and
     * skips the listeners after it.
     */
    public void dispatchGoalInfo(GoalInfo info) {
        for (GoalInfoListener listener : listeners) {
            if(listener==null){
                continue;
            }
            Logger.log("LiveGoalInfoSource", info.toString()+"will dispatch to listener"+listener.toString());
            listener.onGoalInfoChanged(info);
        }
    }

    private GoalInfo parseGoalInfo(ChatMessage message) {
        String info = message.getContent();
        if (TextUtils.isEmpty(info)) {
            return null;
        }
        try {
            // getString, getDouble and getInt throw JSONException for missing keys, so all three
            // keys are required, as in {"name":"x","amount":5,"type":0}.
            JSONObject jsonObject = new JSONObject(info);
            GoalInfo res = new GoalInfo();
            res.setName(jsonObject.getString("name"));
            res.setAmount((float) jsonObject.getDouble("amount"));
            res.setType(jsonObject.getInt("type"));
            return res;
        } catch (JSONException e) {
            Logger.logError("LiveGoalInfoSource", info, e);
            return null;
        }
    }

    /**
     * listener.toString() runs before the add, so the argument must be non-null.
     */
    public void addListener(GoalInfoListener listener) {
        Logger.log("LiveGoalInfoSource", "will add listener"+listener.toString());
        listeners.add(listener);
    }

    public void removeListener(GoalInfoListener listener) {
        Logger.log("LiveGoalInfoSource", "will remove listener"+listener.toString());
        listeners.remove(listener);
    }
}
