/*
 * Static helpers shared by the videos tests; the class cannot be instantiated. mountRecordings
 * must run before any file work, because it mounts storage, grants permissions, registers free
 * space and creates the recordings folder. writeMp4 builds a minimal MP4 by nesting ISO base media
 * boxes through box and ints. The rest inspect Robolectric state: they install an app that accepts
 * shared videos, click a dialog's last visible button, count toasts by their text, and poll the
 * main looper until a condition holds.
 */
package com.dorvito.screen.recorder.main.videos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.storage.StorageVolumes;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Shared set-up of the videos tests: mounted storage with the app's folders, small MP4 files. */
public final class VideoTestFiles {

    private VideoTestFiles() {
    }

    /** Mounts external storage with free space, grants the storage permission and returns the recordings folder. */
    public static File mountRecordings() {
        // The global storage state and the state for the external directory are both set, because
        // they are queried separately.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StorageVolumes.resetCachedPaths();
        // 2 GB free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        File recordings = new File(Environment.getExternalStorageDirectory(), "ScreenRecorder");
        recordings.mkdirs();
        return recordings;
    }

    /**
     * A small MP4 as a recorder writes it: ftyp, mdat with two AVC samples (4-byte lengths) 200 ms
     * apart, and a moov whose one video track is 320x480 and 2 s long.
     */
    public static File writeMp4(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        // Each sample starts with a 4-byte length giving the bytes that follow: 6 then 5, for
        // sample sizes of 10 and 9.
        byte[][] samples = {{0, 0, 0, 6, 0x65, (byte) 0x88, (byte) 0x84, 0x00, 0x33, (byte) 0xFF},
                {0, 0, 0, 5, 0x41, (byte) 0x9A, 0x02, 0x04, 0x11}};
        // ftyp holds the major brand followed by a zero minor version, with no compatible brands.
        byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), new byte[4]);
        // mdat is written straight after ftyp, so its first sample starts after its own 8-byte
        // header. That offset is the only stco chunk offset.
        int mdatStart = ftyp.length + 8;
        // stsd is a full box: 4 bytes of version and flags, 4 bytes of entry count, then one
        // 86-byte sample entry.
        ByteBuffer stsd = ByteBuffer.allocate(8 + 86);
        stsd.putInt(0).putInt(1).putInt(86).put("avc1".getBytes(StandardCharsets.US_ASCII));
        // Skips the 8 bytes before the entry, the entry's 8-byte header and its 24 bytes of fixed
        // fields, landing on the 16-bit width and height.
        stsd.position(8 + 8 + 24);
        stsd.putShort((short) 320).putShort((short) 480);
        // The tables describe one chunk of both samples: stts gives 2 samples of 200 ticks each,
        // and stss marks sample 1 as a sync sample. stsz has size 0 followed by each size, and
        // stsc has one entry of 2 samples per chunk.
        byte[] stbl = box("stbl",
                box("stsd", stsd.array()),
                box("stts", ints(0, 1, 2, 200)),
                box("stss", ints(0, 1, 1)),
                box("stsz", ints(0, 0, 2, samples[0].length, samples[1].length)),
                box("stsc", ints(0, 1, 1, 2, 1)),
                box("stco", ints(0, 1, mdatStart)));
        // hdlr holds version and flags, a zero pre-defined field and the handler type, then 12
        // zero bytes.
        byte[] hdlr = ByteBuffer.allocate(24).putInt(0).putInt(0).put("vide".getBytes(StandardCharsets.US_ASCII)).array();
        // mvhd and mdhd both use timescale 1000 and duration 2000, that is 2 s, while the samples
        // themselves span 400 ticks.
        byte[] moov = box("moov",
                box("mvhd", ints(0, 0, 0, 1000, 2000)),
                box("trak", box("mdia", box("mdhd", ints(0, 0, 0, 1000, 2000)), box("hdlr", hdlr),
                        box("minf", stbl))));
        // Writes the boxes in the order ftyp, mdat, moov; mdatStart only holds because mdat
        // directly follows ftyp.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(ftyp);
            out.write(box("mdat", samples));
            out.write(moov);
        }
        return f;
    }

    /**
     * Packs the values as 4-byte big-endian integers, ByteBuffer's default order, as MP4 fields
     * require.
     */
    private static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4);
        for (int v : values) {
            b.putInt(v);
        }
        return b.array();
    }

    /**
     * Builds a box as a 4-byte size that counts the 8-byte header, the 4-byte ASCII type, then the
     * parts in order. For example, box("stss", ints(0, 1, 1)) is 8 + 12 = 20 bytes long.
     */
    private static byte[] box(String type, byte[]... parts) {
        int size = 8;
        for (byte[] p : parts) {
            size += p.length;
        }
        ByteBuffer b = ByteBuffer.allocate(size).putInt(size).put(type.getBytes(StandardCharsets.US_ASCII));
        for (byte[] p : parts) {
            b.put(p);
        }
        return b.array();
    }

    /** Installs one app that takes shared videos (ACTION_SEND video/*) and returns its activity. */
    public static ComponentName addVideoSharer() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName sharer = new ComponentName("org.example.sharer", "org.example.sharer.Send");
        // Registers the activity only if absent, so repeated calls in one test keep a single
        // sharer.
        shadowOf(pm).addActivityIfNotPresent(sharer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // The default category is needed because implicit activity intents carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("video/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The mime type is a fixed literal, so this rethrow only surfaces an impossible parse
            // failure as unchecked.
            throw new IllegalStateException(e);
        }
        shadowOf(pm).addIntentFilterForActivity(sharer, filter);
        return sharer;
    }

    /** The last shown button of the latest dialog: CustomDialog's positive button. */
    public static void clickPositive() {
        List<Button> buttons = new ArrayList<>();
        collectButtons(ShadowDialog.getLatestDialog().getWindow().getDecorView(), buttons);
        // Buttons are collected depth-first in child order and the last one is clicked; if the
        // dialog has no visible button, get(-1) throws IndexOutOfBoundsException.
        buttons.get(buttons.size() - 1).performClick();
        // Runs what the click posted before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collectButtons(View view, List<Button> out) {
        // Only the button's own visibility is checked, so a visible button inside a hidden parent
        // is still collected.
        if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
            out.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** How many toasts showed this text (ToastUtils shows its text in its own view). */
    public static int toastCount(String text) {
        int count = 0;
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // Toasts without a custom view, or whose view lacks durec_toast_msg, never count.
            TextView message = toast.getView() == null ? null : toast.getView().findViewById(R.id.durec_toast_msg);
            // contentEquals compares the text by characters, so any CharSequence type matches.
            if (message != null && text.contentEquals(message.getText())) {
                count++;
            }
        }
        return count;
    }

    /** Runs the main looper while background work goes on, until the condition holds (10 s at most); whether it held. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        boolean met = false;
        // Up to 1000 rounds of idling plus a 10 ms sleep give about 10 s. The assignment inside
        // the condition keeps the last result, and the loop stops as soon as it is true.
        for (int i = 0; i < 1000 && !(met = condition.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs whatever was posted during the final check, whether or not the
        // condition held.
        shadowOf(Looper.getMainLooper()).idle();
        return met;
    }
}
