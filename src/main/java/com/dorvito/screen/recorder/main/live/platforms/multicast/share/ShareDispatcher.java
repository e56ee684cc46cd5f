/*
 * Hands a string callback to exactly one platform's provider, chosen from the platforms enabled in
 * the current MulticastState. The state must be set with setPlatformSelection before setCallback,
 * or the callback is dropped.
 */
package com.dorvito.screen.recorder.main.live.platforms.multicast.share;

import com.dorvito.screen.recorder.main.account.facebook.FacebookTokenProvider;
import com.dorvito.screen.recorder.main.account.twitch.TwitchAvatarManager;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeAvatarProvider;
import com.dorvito.screen.recorder.main.live.common.analytics.account.CallbackSource;
import com.dorvito.screen.recorder.main.live.common.analytics.account.StringCallback;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;

public class ShareDispatcher extends CallbackSource {

    private MulticastState platformSelection;

    public void setPlatformSelection(MulticastState platformSelection) {
        this.platformSelection = platformSelection;
    }

    @Override
    public void setCallback(StringCallback callback) {
        // Without a selection the callback is never registered and never called.
        if (platformSelection == null) {
            return;
        }
        // Platform flags: 1 YouTube, 2 Facebook, 4 Twitch
        if (platformSelection.isEnabled(1)) {
            YouTubeAvatarProvider.getInstance().requestAvatar(callback);
        } else if (platformSelection.isEnabled(2)) {
            FacebookTokenProvider.getInstance().setCallback(callback);
        } else if (platformSelection.isEnabled(4)) {
            TwitchAvatarManager.getInstance().loadAvatar(callback);
        }
    }
}
