/*
 * A plain row holder with public fields. title, subtitle and profit are CharSequence, so they can
 * carry styled text. The rest are plain strings, flags and a creation time.
 */
package com.dorvito.capturefree.recorder.module.receivead.timeshow.model;

/**
 * One row of the time-show screen. previewType picks the row kind: 100 intro/outro, 101 logo,
 * 102 video on video, 103 live pause, 3 product video, 1 spacer, 2 product link.
 */
public class TimeShowItem {
    public long id;
    /**
     * "IMPRESSION" or "SALE".
     */
    public String type;
    public int previewType;
    public CharSequence title;
    public CharSequence subtitle;
    public CharSequence profit;
    public String benefit;
    public String imageUrl;
    public String logoUrl;
    public String logoName;
    public String videoUrl;
    public boolean videoPreviewEnabled;
    public long createTime;
    /**
     * Whether the row is switched on: the stored choice (on unless switched off), and the
     * adapter writes the user's choice back here.
     */
    public boolean checked;
    public boolean downloaded;
}
