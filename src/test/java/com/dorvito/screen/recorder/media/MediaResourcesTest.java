/*
 * Reads the two hexagon mosaic shaders through the literal ids in MediaResources.RawIds and the
 * app's Resources under Robolectric. For each id it checks two things: that the id maps back to
 * the expected raw entry name, and that the text holds the GLSL lines the mosaic needs.
 */
package com.dorvito.screen.recorder.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import java.io.InputStream;
import java.util.Scanner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The literal raw ids of MediaResources reach their shaders through the resource pipeline (aapt + public.xml). */
@RunWith(RobolectricTestRunner.class)
public class MediaResourcesTest {

    /**
     * Loads a whole raw resource as one string. The \A delimiter matches only at the start of
     * input, so next() returns everything, and an empty resource gives "" because hasNext() is
     * false. try-with-resources closes both the Scanner and the stream. An IOException becomes an
     * AssertionError, so callers need no throws clause.
     */
    private static String read(Resources res, int id) {
        try (InputStream in = res.openRawResource(id); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void literalRawIdsOpenTheHexagonShaders() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // getResourceEntryName turns the id back into its entry name. A literal id that points at
        // some other resource therefore fails here, before any content is read.
        assertEquals("hexagon_mosaic_frag", res.getResourceEntryName(MediaResources.RawIds.hexagon_mosaic_frag));
        assertEquals("hexagon_mosaic_vert", res.getResourceEntryName(MediaResources.RawIds.hexagon_mosaic_vert));
        String frag = read(res, MediaResources.RawIds.hexagon_mosaic_frag);
        // The fragment shader must declare both the len and s_alpha uniforms. The vertex shader
        // only has to mention gl_Position.
        assertTrue(frag.contains("uniform float len") && frag.contains("uniform float s_alpha"));
        assertTrue(read(res, MediaResources.RawIds.hexagon_mosaic_vert).contains("gl_Position"));
    }
}
