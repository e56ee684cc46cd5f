/* Stand-in for DanmakuFlameMaster (not served by any registry): only what the app calls. */
package master.flame.danmaku.danmaku.model;

public interface IDanmakus {
    boolean addItem(BaseDanmaku item);

    int size();
}
