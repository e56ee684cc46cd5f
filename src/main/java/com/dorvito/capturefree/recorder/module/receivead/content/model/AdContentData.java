/*
 * Plain holder for one selected promotion, whose fields CurrentAdContentHelper copies into
 * ReceiveAdConfig.
 */
package com.dorvito.capturefree.recorder.module.receivead.content.model;

public class AdContentData {
    public long id;
    public String type;
    public String title;
    public String imageUrl;

    public long startTime;
    public long endTime;
    public boolean enabled;
}
