/* Stand-in for DanmakuFlameMaster (not served by any registry): only what the app calls. */
package master.flame.danmaku.danmaku.model;

/** The danmakus a parser supplies before playing (the app's parser supplies none). */
public interface IDanmakus {
}
