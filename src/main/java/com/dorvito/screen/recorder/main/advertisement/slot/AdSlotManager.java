/*
 * Gives one shared AdSlot per placement. The first getInstance builds the manager, which creates
 * all six slots into static fields. getSlot returns the slot for a placement, or null for NULL.
 * Because the slots are shared, a cursor advanced by one caller stays advanced for every later
 * caller of getSlot.
 */
package com.dorvito.screen.recorder.main.advertisement.slot;

public class AdSlotManager {

    private static AdSlotManager instance;

    private static RecordResultAdSlot recordResultSlot;
    private static WatermarkRemoveAdSlot watermarkSlot;
    private static VideoEditResultAdSlot videoEditResultSlot;
    private static ScreenVideoEditAdSlot screenVideoEditSlot;
    private static ScreenVideoPlayAdSlot screenVideoPlaySlot;
    private static ScreenVideoRecordAdSlot screenVideoRecordSlot;

    public static AdSlotManager getInstance() {
        if (instance == null) {
            instance = new AdSlotManager();
        }
        return instance;
    }

    private AdSlotManager() {
        initSlots();
    }

    private void initSlots() {
        recordResultSlot = new RecordResultAdSlot();
        watermarkSlot = new WatermarkRemoveAdSlot();
        videoEditResultSlot = new VideoEditResultAdSlot();
        screenVideoEditSlot = new ScreenVideoEditAdSlot();
        screenVideoPlaySlot = new ScreenVideoPlayAdSlot();
        screenVideoRecordSlot = new ScreenVideoRecordAdSlot();
    }

    /**
     * Every enum value except NULL has its own case. A null placement throws NullPointerException.
     */
    public AdSlot getSlot(AdPlacement placement) {
        switch (placement) {
            case RECORD_RESULT_NATIVE_AD:
                return recordResultSlot;
            case RECORD_WATERMARK_REMOVE_VIDEO_AD:
                return watermarkSlot;
            case VIDEO_EDIT_RESULT_NATIVE_AD:
                return videoEditResultSlot;
            case SCREEN_VIDEO_EDIT_AD:
                return screenVideoEditSlot;
            case SCREEN_VIDEO_PLAY_AD:
                return screenVideoPlaySlot;
            case SCREEN_VIDEO_RECORD_AD:
                return screenVideoRecordSlot;
            default:
                return null;
        }
    }
}
