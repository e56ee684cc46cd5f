/* Stand-in for DanmakuFlameMaster (not served by any registry): only what the app calls. */
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuFactory {
    public BaseDanmaku createDanmaku(int type) {
        // Only a right-to-left scrolling type gives a danmaku in this stub, and every other type
        // gives null; DanmakuFlameMaster's factory also builds its other types, such as danmakus
        // fixed at the top or bottom.
        return type == BaseDanmaku.TYPE_SCROLL_RL ? new BaseDanmaku(type) : null;
    }
}
