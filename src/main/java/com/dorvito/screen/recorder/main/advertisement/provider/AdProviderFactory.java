/*
 * Maps an ad type to the provider subclass that serves it and passes the context, type and
 * placement through unchanged. Each call builds a new provider. The three screen-video types share
 * ScreenVideoAdProvider, which reads the placement to choose its unit id. Any type not listed,
 * including AdType.NULL from an exhausted slot, gives null, so callers must check the result.
 */
package com.dorvito.screen.recorder.main.advertisement.provider;

import android.content.Context;

import com.dorvito.screen.recorder.main.advertisement.AdType;
import com.dorvito.screen.recorder.main.advertisement.slot.AdPlacement;

public class AdProviderFactory {
    public static AdProvider createProvider(final Context context, final AdPlacement placement, final AdType adType) {
        AdProvider provider = null;
        // Switching on a null enum throws NullPointerException.
        switch (adType) {
            case DAP_RECORD_RESULT_NATIVE:
                provider = new RecordResultNativeAdProvider(context, adType, placement);
                break;
            case INNER_RECORDER_RESULT:
                provider = new ResultDialogAdProvider(context, adType, placement);
                break;
            case DAP_VIDEO:
                provider = new WatermarkRemoveVideoAdProvider(context, adType, placement);
                break;
            case INNER_WATERMARK_VIDEO:
                provider = new InnerWatermarkAdProvider(context, adType, placement);
                break;
            case DAP_VIDEO_EDIT_RESULT_NATIVE:
                provider = new VideoEditResultNativeAdProvider(context, adType, placement);
                break;
            case INNER_VIDEO_EDIT_RESULT:
                provider = new VideoEditResultAdProvider(context, adType, placement);
                break;
            case SCREEN_VIDEO_EDIT:
            case SCREEN_VIDEO_PLAY:
            case SCREEN_VIDEO_RECORD:
                provider = new ScreenVideoAdProvider(context, adType, placement);
                break;
            default:
                break;
        }
        return provider;
    }
}
