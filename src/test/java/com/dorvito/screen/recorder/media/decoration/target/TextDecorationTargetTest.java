/*
 * Builds a caption as VideoExporter does, selected and with only a line break as its text. It
 * hands the caption to TextDecorationTarget and draws it onto a 1080x1920 frame. It then checks
 * that drawing gave the caption a width and a height above zero.
 */
package com.dorvito.screen.recorder.media.decoration.target;

import static org.junit.Assert.assertTrue;

import com.dorvito.screen.recorder.media.overlay.item.TimelineItem;
import com.dorvito.screen.recorder.media.overlay.item.source.TextParams;
import com.dorvito.screen.recorder.media.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextDecorationTargetTest {

    @Test
    public void captionOfOnlyALineBreakIsLaidOut() {
        // As VideoExporter builds a caption; the caption dialog lets a lone line break through.
        TimelineItem<TextParams> caption = new TimelineItem<>();
        caption.selected = true;
        caption.source = new TextParams();
        caption.source.text = "\n";
        caption.source.size = 0.05f;
        caption.source.fitRatio = true;
        TextDecorationTarget target = new TextDecorationTarget();
        // setConfig takes the TimelineItem itself. The size checked below is therefore read back
        // from the same caption object that the target writes into.
        target.setConfig(caption);

        // The assertion reads caption.width and caption.height only after this draw, so the size
        // is expected to come from drawing, not from setConfig alone.
        target.drawTexture(0, new Size(1080, 1920));

        assertTrue(caption.width > 0 && caption.height > 0);
    }
}
