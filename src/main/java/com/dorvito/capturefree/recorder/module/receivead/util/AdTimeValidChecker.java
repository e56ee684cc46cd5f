/*
 * Checks whether the current wall-clock time lies inside the stored promotion window read from
 * ReceiveAdConfig.
 */
package com.dorvito.capturefree.recorder.module.receivead.util;

import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.utils.Logger;

public class AdTimeValidChecker {
    public static boolean isAdTimeValid() {
        long currentTime = System.currentTimeMillis();
        long startTime = ReceiveAdConfig.getInstance(DuRecorderApplication.getAppContext()).getRecvDescStartTime();
        long endTime = ReceiveAdConfig.getInstance(DuRecorderApplication.getAppContext()).getRecvDescEndTime();
        Logger.d("ReceiverAdUtil", "ReceiverAdUtil checkAdTimeValid \n" + "currentTime" + currentTime / 1000L + "\nstartTime:" + startTime / 1000L + "\nendTime" + endTime / 1000L);
        // Both ends are inclusive and in milliseconds. With start 1000 and end 2000, the result is
        // true at 1000 and at 2000 and false at 2001. After clearCurrent both ends are 0, so any
        // present-day time fails.
        return currentTime >= startTime && currentTime <= endTime;
    }
}
