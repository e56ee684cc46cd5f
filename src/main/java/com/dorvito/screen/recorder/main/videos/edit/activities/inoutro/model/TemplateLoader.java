package com.dorvito.screen.recorder.main.videos.edit.activities.inoutro.model;

import android.content.Context;

import com.dorvito.screen.recorder.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Reads the intro and outro templates shipped in assets/introoutro/templates.json; their
 * backgrounds are downloaded by IntroOutroManager.
 */
public class TemplateLoader {
    private static final String ASSET = "introoutro/templates.json";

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
            return new Gson().fromJson(reader, Templates.class);
        } catch (IOException | JsonSyntaxException e) {
            Logger.w("TemplateLoader", "no templates: " + e);
            return null;
        }
    }
}
