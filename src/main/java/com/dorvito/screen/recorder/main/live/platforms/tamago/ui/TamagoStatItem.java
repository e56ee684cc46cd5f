/*
 * Viewer-poll task for a Tamago session whose getPlatformName returns currentValue formatted by
 * FormatUtils as a float; both counters start at -1.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.ui;

import com.dorvito.screen.recorder.main.live.common.analytics.poll.ViewerPollTask;
import com.dorvito.screen.recorder.main.live.platforms.tamago.request.TamagoParams;
import com.dorvito.screen.recorder.utils.FormatUtils;

public class TamagoStatItem extends ViewerPollTask {
    protected int lastValue = -1;
    protected int currentValue = -1;
    private TamagoParams session;
    public TamagoStatItem(TamagoParams session) {
        super();
        this.session = session;
    }

    @Override
    public String getPlatformName() {
        return FormatUtils.format((float) currentValue);
    }

}
