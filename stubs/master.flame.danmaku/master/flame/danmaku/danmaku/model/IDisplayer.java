/* Stand-in for DanmakuFlameMaster (not served by any registry): only what the app calls. */
package master.flame.danmaku.danmaku.model;

public interface IDisplayer {
    int DANMAKU_STYLE_STROKEN = 2;

    float getDensity();
}
