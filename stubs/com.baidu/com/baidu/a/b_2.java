/* Stand-in for the crash and ANR reporting SDK com.baidu.a (not served by any registry). */
package com.baidu.a;

import java.util.Map;

/**
 * Stand-in for the crash SDK's listener (not served by any registry): told of crashes and ANRs.
 */
public abstract class b_2 {

    /** An uncaught exception on the thread. */
    public abstract void a(Thread thread, Throwable throwable);

    /** An ANR with its details (e.g. "errorLine"). */
    public abstract void a(Map<String, Object> infoMap);
}
