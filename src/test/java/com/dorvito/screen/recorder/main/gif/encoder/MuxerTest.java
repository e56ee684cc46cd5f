/*
 * Encodes two frames with Muxer into memory and reads the bytes back with the JDK's ImageIO GIF
 * reader, which checks the output independently of the app's code. Settings go in before start,
 * frames go in between start and finish, and the bytes are read only after finish.
 */
package com.dorvito.screen.recorder.main.gif.encoder;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The GIF encoder that GifConverter feeds with captured frames (the frames themselves need a real
 * codec and GL, which Robolectric lacks): what it writes must read back as the same animation.
 */
@RunWith(RobolectricTestRunner.class)
public class MuxerTest {

    @Test
    public void framesReadBackFromTheGif() throws Exception {
        Muxer muxer = new Muxer();
        muxer.setLoopCount(0);
        muxer.setFrameDelay(100);
        muxer.setQuality(10);
        muxer.setDimensions(40, 20);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        muxer.start(out);
        // Frames of another size are scaled to the GIF's dimensions.
        muxer.addFrame(frame(40, 20, Color.RED, Color.BLUE));
        // This 80 by 40 frame is twice the GIF's size, so it must come out as 40 by 20 with both
        // colour halves kept.
        muxer.addFrame(frame(80, 40, Color.GREEN, Color.WHITE));
        muxer.finish();

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            reader.setInput(in);
            // Passing true lets the reader scan the whole stream to count the frames.
            assertEquals(2, reader.getNumImages(true));
            assertEquals(40, reader.read(0).getWidth());
            assertEquals(20, reader.read(0).getHeight());
            assertEquals(Color.RED, reader.read(0).getRGB(0, 0));
            // The sampled corners sit far from the colour boundary at x = 20, so scaling or
            // quantising near that edge cannot move them. getRGB returns opaque ARGB, so the pure
            // colours must come back exactly, with alpha 0xFF included.
            assertEquals(Color.BLUE, reader.read(0).getRGB(39, 19));
            assertEquals(Color.GREEN, reader.read(1).getRGB(0, 0));
            assertEquals(Color.WHITE, reader.read(1).getRGB(39, 19));
        }
    }

    /** Left half one colour, right half the other. */
    private static Bitmap frame(int w, int h, int left, int right) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // For a 40-wide frame, columns 0 to 19 take left and columns 20 to 39 take right.
                // With an odd width, the middle column goes to right.
                b.setPixel(x, y, x < w / 2 ? left : right);
            }
        }
        return b;
    }
}
