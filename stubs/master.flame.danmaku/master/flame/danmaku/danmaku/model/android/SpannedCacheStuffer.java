/* Stand-in for DanmakuFlameMaster (not served by any registry): only what the app calls. */
package master.flame.danmaku.danmaku.model.android;

/** Draws spanned text (icons and colours in the comment). */
public class SpannedCacheStuffer extends BaseCacheStuffer {
}
