/* Stand-in for the app's API host as the video editor's intro/outro file host. */
package com.dorvito.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's API host as a file host for the video editor (not the real service):
 * GET /introoutro/{file} answers the image stored under state "file:/introoutro/{file}", or 404.
 * register() stores a plain PNG (landscape for *_h, portrait for *_v) for every path that the
 * app's intro/outro template list (assets/introoutro/templates.json) names.
 */
public class EditorEndpoints {

    public static void register(StubServer s) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get("src/main/assets/introoutro/templates.json"), StandardCharsets.UTF_8)) {
            JsonObject catalog = new JsonParser().parse(reader).getAsJsonObject();
            for (String part : new String[]{"intro", "outro"}) {
                for (JsonElement template : catalog.getAsJsonArray(part)) {
                    for (String url : new String[]{"horizontalUrl", "verticalUrl", "landscapeThumbnail", "portraitThumbnail"}) {
                        String path = template.getAsJsonObject().get(url).getAsString();
                        boolean portrait = path.endsWith("_v.png");
                        s.state.put("file:" + path, png(portrait ? 180 : 320, portrait ? 320 : 180));
                    }
                }
            }
        }
        s.on("GET /introoutro/*", ex -> BackendEndpoints.serveFile(s, ex, "file:" + ex.getRequestURI().getPath()));
    }

    private static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(0x3F51B5));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
