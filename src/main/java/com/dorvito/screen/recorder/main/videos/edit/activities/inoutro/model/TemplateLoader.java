/*
 * Parses a bundled JSON asset into intro and outro template lists, and turns each template's
 * background and thumbnail paths into full addresses on the API host. Both public loaders call
 * load, which opens and parses the whole asset again on every call, so fetching intros and outros
 * means two reads. A missing asset or malformed JSON is logged and yields null, so callers must
 * handle a null list.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.inoutro.model;

import android.content.Context;

import com.dorvito.capturefree.recorder.base.api.BaseUrls;
import com.dorvito.screen.recorder.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reads the intro and outro templates shipped in assets/introoutro/templates.json; their
 * backgrounds and thumbnails are paths on the app's API host (BaseUrls.API), downloaded by
 * IntroOutroManager.
 */
public class TemplateLoader {
    private static final String ASSET = "introoutro/templates.json";

    /**
     * Gson fills this holder by field name, so the JSON's top level needs keys named intro and
     * outro; a missing key leaves its list null.
     */
    private static class Templates {
        List<IntroOutroTemplate> intro;
        List<IntroOutroTemplate> outro;
    }

    public static List<IntroOutroTemplate> loadIntroTemplates(Context context) {
        Templates templates = load(context);
        return templates != null ? templates.intro : null;
    }

    public static List<IntroOutroTemplate> loadOutroTemplates(Context context) {
        Templates templates = load(context);
        return templates != null ? templates.outro : null;
    }

    private static Templates load(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open(ASSET), StandardCharsets.UTF_8)) {
            Templates templates = new Gson().fromJson(reader, Templates.class);
            for (List<IntroOutroTemplate> list : Arrays.asList(templates.intro, templates.outro)) {
                // A null list is replaced by an empty one, so a file with only intros or only
                // outros still loads.
                for (IntroOutroTemplate t : list != null ? list : Collections.<IntroOutroTemplate>emptyList()) {
                    // Paths in the file are relative to the API host; prefixing them once per
                    // parse gives every returned template a complete URL.
                    t.horizontalUrl = BaseUrls.API + t.horizontalUrl;
                    t.verticalUrl = BaseUrls.API + t.verticalUrl;
                    t.landscapeThumbnail = BaseUrls.API + t.landscapeThumbnail;
                    t.portraitThumbnail = BaseUrls.API + t.portraitThumbnail;
                }
            }
            return templates;
        } catch (IOException | JsonSyntaxException e) {
            Logger.w("TemplateLoader", "no templates: " + e);
            return null;
        }
    }
}
