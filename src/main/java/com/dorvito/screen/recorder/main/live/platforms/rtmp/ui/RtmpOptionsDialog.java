/*
 * RTMP subclass of LivePanelController that adds no members of its own.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.ui;

import com.dorvito.screen.recorder.main.live.common.ui.LivePanelController;

public class RtmpOptionsDialog extends LivePanelController {
}
