/*
 * Plain data with public fields only. Every string and both element lists start null, and nothing
 * here fills them.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.inoutro.model;

import java.util.List;

/**
 * An intro or outro template: a background for each orientation, downloaded from its URL to a
 * local path, with the texts laid over it (primary for horizontal, secondary for vertical).
 */
public class IntroOutroTemplate {
    public String name;
    public String horizontalUrl;
    public String verticalUrl;
    public String landscapeThumbnail;
    public String portraitThumbnail;
    /** Local files, set once downloaded. */
    public String horizontalPath;
    public String verticalPath;
    public List<TemplateElement> primaryElements;
    public List<TemplateElement> secondaryElements;
}
