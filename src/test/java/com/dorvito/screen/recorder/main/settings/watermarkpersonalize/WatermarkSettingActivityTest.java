/*
 * Robolectric walkthrough of the watermark settings screen and the activities it launches for
 * results. Every hop is driven by hand: the next started-for-result intent is pulled from the
 * settings activity, the child activity is built from it, and the child's result is fed back
 * through receiveResult. Feeding a result back is what makes the settings screen start the next
 * activity in the chain. The text item goes through text edit, then style edit, and must be stored
 * with a changed position. The image item goes through the picker, then the image editor, and must
 * be stored with a larger scale. A second test checks that the live-stream entry toggles its own
 * flag.
 */
package com.dorvito.screen.recorder.main.settings.watermarkpersonalize;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.touch;
import static com.dorvito.screen.recorder.main.settings.SettingsTab.await;
import static com.dorvito.screen.recorder.main.settings.SettingsTab.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.picture.picker.MediaPickerActivity;
import com.dorvito.screen.recorder.main.picture.picker.loader.ImageItem;
import com.dorvito.screen.recorder.main.recorder.watermark.WatermarkPrefs;
import com.dorvito.screen.recorder.main.settings.SettingsTab;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.ImageItemInfo;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.TextItemInfo;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.WatermarkItem;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.text.WatermarkStyleEditActivity;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.text.WatermarkTextEditActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Settings -> Recording watermark: switch it on, add a text (typed, then styled and dragged on the preview) and an
 * image (picked, then scaled); both are stored as WatermarkItems through WatermarkPrefs.
 */
@RunWith(RobolectricTestRunner.class)
public class WatermarkSettingActivityTest {

    /**
     * The shared Robolectric application, used for shadow lookups and as the context for
     * WatermarkPrefs.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static ShadowActivity.IntentForResult next(Activity from) {
        // Each call consumes one entry from the activity's started-for-result queue, so calls must
        // follow the order in which the screen launches activities.
        return shadowOf(from).getNextStartedActivityForResult();
    }

    /** The first item view on the preview (PersonalizedWaterMarkView > WatermarkPersonalizeView > items). */
    private static View firstItemView(Activity activity) {
        ViewGroup preview = activity.findViewById(R.id.wartermark_previewer);
        return ((ViewGroup) preview.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void textAndImageWatermarksAreStored() throws Exception {
        SettingsTab tab = SettingsTab.open();
        tab.click("Recording watermark");
        // The settings tab starts this activity through the application context, so its intent is
        // read from the application's shadow rather than from an activity.
        WatermarkSettingActivity settings = Robolectric.buildActivity(WatermarkSettingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Toggling the switch must leave isRemoveWatermarkEnabled true, which the next assertion
        // checks.
        settings.findViewById(R.id.switch_button).performClick();
        WatermarkPrefs prefs = WatermarkPrefs.getInstance(app);
        assertTrue(prefs.isRemoveWatermarkEnabled());

        // Text: typed in the text editor, then placed and dragged in the style editor.
        settings.findViewById(R.id.add_text_watermark).performClick();
        ShadowActivity.IntentForResult typing = next(settings);
        WatermarkTextEditActivity textEdit = Robolectric.buildActivity(WatermarkTextEditActivity.class, typing.intent).setup().get();
        ((EditText) textEdit.findViewById(R.id.textInputView)).setText("My mark");
        textEdit.findViewById(R.id.durec_save).performClick();
        // Passing the text editor's own result code and data back into settings is what makes
        // settings start the style editor, read next on the following line.
        shadowOf(settings).receiveResult(typing.intent, shadowOf(textEdit).getResultCode(), shadowOf(textEdit).getResultIntent());
        ShadowActivity.IntentForResult styling = next(settings);
        WatermarkStyleEditActivity style = Robolectric.buildActivity(WatermarkStyleEditActivity.class, styling.intent).setup().get();
        // The preview adds its item views asynchronously, so the test waits until the first item
        // exists.
        await(() -> firstItemView(style) != null);
        // The extra 100 ms of idling lets layout finish before the item's position is read and it
        // is touched.
        idle(100);
        View mark = firstItemView(style);
        WatermarkItem placed = style.previewView.getItemInfos().get(0);
        // The starting position is copied out now, because the later comparison needs the value
        // from before the drag.
        float[] before = {placed.landscapeX, placed.landscapeY};
        // A press at (5, 5), a move to (45, 25) and a release there drag the item 40 by 20. The
        // test only requires that the stored position differs afterwards.
        touch(mark, MotionEvent.ACTION_DOWN, 5, 5);
        touch(mark, MotionEvent.ACTION_MOVE, 45, 25);
        touch(mark, MotionEvent.ACTION_UP, 45, 25);
        style.findViewById(R.id.durec_save).performClick();
        shadowOf(settings).receiveResult(styling.intent, shadowOf(style).getResultCode(), shadowOf(style).getResultIntent());

        // Only the style editor's result has reached settings here, and exactly one item is
        // expected under getRightWatermarks.
        List<WatermarkItem> stored = prefs.getRightWatermarks();
        assertEquals(1, stored.size());
        TextItemInfo text = (TextItemInfo) stored.get(0);
        assertEquals("My mark", text.text);
        assertFalse(Arrays.equals(before, new float[]{text.landscapeX, text.landscapeY}));

        // Image: picked, then scaled with the size bar.
        File png = new File(app.getFilesDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 200x100 PNG is written to disk so the path the picker returns points at an
            // existing file.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Robolectric does not decode real pixels, so this hint makes any decode of the path
        // report 200x100.
        ShadowBitmapFactory.provideWidthAndHeightHints(png.getPath(), 200, 100);
        settings.findViewById(R.id.add_image_watermark).performClick();
        ShadowActivity.IntentForResult picking = next(settings);
        assertEquals(MediaPickerActivity.class.getName(), picking.intent.getComponent().getClassName());
        ImageItem picked = new ImageItem();
        picked.setName(png.getPath());
        ArrayList<ImageItem> pickedList = new ArrayList<>();
        pickedList.add(picked);
        // This stands in for the picker's reply: one ImageItem, under the "SELECTED_MEDIAS" extra,
        // that holds only the file path.
        shadowOf(settings).receiveResult(picking.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_MEDIAS", pickedList));
        ShadowActivity.IntentForResult imaging = next(settings);
        // This image editor shares its simple name with the text style editor imported above, so
        // it is written fully qualified.
        com.dorvito.screen.recorder.main.settings.watermarkpersonalize.image.WatermarkStyleEditActivity image =
                Robolectric.buildActivity(com.dorvito.screen.recorder.main.settings.watermarkpersonalize.image.WatermarkStyleEditActivity.class,
                        imaging.intent).setup().get();
        // The preview must hold two items, the text item from earlier and the new image, before
        // index 1 can be read as the image.
        await(() -> ((ViewGroup) image.<ViewGroup>findViewById(R.id.wartermark_previewer).getChildAt(0)).getChildCount() == 2);
        // The image's starting scale is recorded so the later assertion can require growth rather
        // than a fixed value.
        float addedScale = image.previewView.getItemInfos().get(1).scaleX;
        SeekBar size = image.findViewById(R.id.image_watermark_edit_size_seek_bar);
        // A press and release one pixel short of the bar's right end set the size bar near its
        // maximum.
        touch(size, MotionEvent.ACTION_DOWN, size.getWidth() - 1, size.getHeight() / 2f);
        touch(size, MotionEvent.ACTION_UP, size.getWidth() - 1, size.getHeight() / 2f);
        image.findViewById(R.id.durec_save).performClick();
        // Settings is sent a cancelled result with no data, yet two items are expected below. The
        // image item must therefore already be stored by the editor's save click.
        shadowOf(settings).receiveResult(imaging.intent, Activity.RESULT_CANCELED, null);

        stored = prefs.getRightWatermarks();
        assertEquals(2, stored.size());
        ImageItemInfo logo = (ImageItemInfo) stored.get(1);
        assertEquals(png.getPath(), logo.path);
        // The item must have grown from the scale it had when it was added.
        assertTrue(logo.scaleX > addedScale);
    }

    @Test
    public void liveModeSwitchesTheLiveWatermark() throws Exception {
        SettingsTab tab = SettingsTab.open();
        tab.click("Live stream watermark");
        WatermarkSettingActivity live = Robolectric.buildActivity(WatermarkSettingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        boolean before = WatermarkPrefs.getInstance(app).isLeftWatermarkEnabled();
        live.findViewById(R.id.switch_button).performClick();
        // Comparing against the value read just before the click makes the test hold whatever the
        // starting state of isLeftWatermarkEnabled.
        assertEquals(!before, WatermarkPrefs.getInstance(app).isLeftWatermarkEnabled());
    }
}
