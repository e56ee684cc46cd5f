/*
 * Ad types that identify providers in a slot sequence; AdMediator keeps at most one provider per
 * type.
 */
package com.dorvito.screen.recorder.main.advertisement;

/**
 * 广告类型
 */
public enum AdType {
    NULL,
    DAP_VIDEO,
    INNER_WATERMARK_VIDEO,
    INNER_RECORDER_RESULT,
    DAP_VIDEO_EDIT_RESULT_NATIVE,
    INNER_VIDEO_EDIT_RESULT,
    DAP_RECORD_RESULT_NATIVE,
    SCREEN_VIDEO_RECORD,
    SCREEN_VIDEO_PLAY,
    SCREEN_VIDEO_EDIT,
}
