/*
 * Repairs one broken MP4 recording on a worker thread. start checks the path and reports start and
 * progress 0. The worker then lists reference recordings and loads the stored metadata. It either
 * copies a file whose track formats can still be read, or derives video and audio parameters and
 * hands them to a BrokenVideoRepairer. That repairer reports back through the RepairCallback
 * methods, which forward to the RepairListener. The metadata is written into the repaired file on
 * success and back into the broken file on error. The running flag is shared by start, stop, the
 * copy loop and the audio search.
 */
package com.dorvito.screen.recorder.main.videos.repair;

import android.content.Context;
import android.media.MediaFormat;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.storage.RecordingPaths.VideoEditPaths;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.media.BrokenVideoRepairer;
import com.dorvito.screen.recorder.media.BrokenVideoRepairer.RepairParams;
import com.dorvito.screen.recorder.media.MediaProfiles;
import com.dorvito.screen.recorder.media.metadata.MediaMetadataWriter;
import com.dorvito.screen.recorder.media.mp4.Mp4Recorder;
import com.dorvito.screen.recorder.media.mp4repair.Mp4Repairer;
import com.dorvito.screen.recorder.media.mp4repair.util.RepairException;
import com.dorvito.screen.recorder.media.util.MediaTrackUtil;
import com.dorvito.screen.recorder.media.util.Size;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Repairs a broken recording or copies it when it is still readable. Parameters come from the
 * path, the stored metadata, other recordings or current settings. Results are passed on to a
 * RepairListener.
 */
public class RecordingRepairer implements Mp4Repairer.RepairCallback {

    public enum Orientation {
        Horizontal,
        Vertical,
        NONE
    }

    public interface RepairListener {
        void onStarted(RecordingRepairer repairer);

        void onProgress(RecordingRepairer repairer, int progress);

        void onError(RecordingRepairer repairer, Exception e);

        void onRepaired(RecordingRepairer repairer, String path);

        void onFinished(RecordingRepairer repairer);
    }

    /**
     * Filled in place by the load and apply methods and then given to the writer; start does not
     * clear it, so values from an earlier run stay until overwritten.
     */
    private final RepairParams videoParams = new RepairParams();
    private BrokenVideoRepairer writer;
    /**
     * Read only by applyCurrentSettings, when no size is stored in the metadata.
     */
    private Orientation orientation = Orientation.NONE;

    /**
     * Set by start and cleared by stop; the copy loop and the audio search check it to end early,
     * and copyIfPlayable reads it to tell a finished copy from a stopped one.
     */
    private boolean running = false;
    private String brokenPath;
    private String repairedPath;
    /**
     * Holds the last percentage sent to the listener; start does not reset it.
     */
    private int lastProgress = -1;
    private RepairListener listener;
    /**
     * Loaded by the worker before any other step reads it; prepareParams and storeVideoSize change
     * it, and notifyRepaired or notifyError write it out.
     */
    private MediaMetadataWriter mp4Metadata;

    /**
     * Registers this object as the writer's callback, so the writer's progress and results come
     * back through the RepairCallback methods near the end of the class.
     */
    public RecordingRepairer(Context context) {
        writer = new BrokenVideoRepairer(context);
        writer.setListener(this);
    }

    public void setOrientation(Orientation o) {
        orientation = o;
    }

    public void setListener(RepairListener listener) {
        this.listener = listener;
    }

    public void setBrokenPath(String file) {
        brokenPath = file;
        // Forwarded to the writer at once; start reads the same field, so it must be set before
        // start.
        writer.setInputPath(brokenPath);
    }

    public void setRepairedPath(String file) {
        repairedPath = file;
        // Also the destination when copyIfPlayable copies a readable file.
        writer.setOutputPath(repairedPath);
    }

    /**
     * Throws when the broken path is empty or missing. Otherwise it works on a new thread, unless
     * a run is already in progress. With force_repair false, a readable file is only copied.
     */
    public void start(final boolean force_repair) {
        if (running) {
            return;
        }

        // The checks below and the worker thread both use this one validated path.
        final String path = brokenPath;
        // An empty or missing path throws on the caller's thread before running is set, so no
        // listener call happens.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            throw new IllegalArgumentException("The broken video <" + path + "> is not exists");
        }

        // Set before the worker starts so that a second start() returns at once.
        running = true;
        notifyStarted();

        // lastProgress starts at -1, so the listener always receives 0 here.
        updateProgress(0);

        // The worker thread is not kept, so stop can only reach it through the writer and the
        // running flag.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With true, only recordings whose metadata type agrees with the broken path's
                // _basic_ marker are passed, newest first.
                writer.addReferenceFiles(listRecordings(path, true));

                // Must run before copyIfPlayable and prepareParams, since both use mp4Metadata and
                // neither loads it.
                loadMp4Metadata(path);

                // A null array makes copyIfPlayable return false, so the repair path is taken.
                MediaFormat[] formats = MediaTrackUtil.getTrackFormats(path);
                if (!force_repair && copyIfPlayable(formats)) {
                    // The copy has already reported its outcome, so no repair runs.
                    return;
                }

                try {
                    prepareParams(path, formats, mp4Metadata);
                    writer.setRepairParams(videoParams);
                    // From here, progress and outcome are reported through the writer's callbacks,
                    // handled by the RepairCallback methods below.
                    writer.start();
                } catch (RepairException | IllegalArgumentException e) {
                    notifyError(e);
                }
            }
        }).start();
    }

    public void stop() {
        // Also ends a copy in progress and the audio search at their next check of running.
        writer.stop();
        running = false;
    }

    /**
     * Returns true when a copy was made, whether it finished or was stopped; false lets the caller
     * go on to repair, including when the copy itself failed.
     */
    private boolean copyIfPlayable(MediaFormat[] formats) {
        // Index 0 holds the audio format, as applyAudioFormat reads it. If either track format
        // could be read, the file is copied as it is instead of being repaired.
        if (formats != null && (formats[1] != null || formats[0] != null)) {
            // The broken file is the copy's source and the repaired path its destination.
            final String write_path = brokenPath;
            final String read_path = repairedPath;
            if (copyFile(write_path, read_path)) {
                Logger.log("vidrep", "The broken video <" + write_path + "> is a playable mp4.");
                // stop() may clear running during the copy, which ends the copy loop early. The
                // partial copy is then deleted and onFinished is reported instead of onRepaired.
                if (running) {
                    notifyRepaired(read_path);
                } else {
                    notifyCopied();
                    FileHelper.deleteFile(new File(read_path));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A read failure or missing metadata leaves an empty writer, so later steps never see null. An
     * empty stored file name is replaced by the broken file's own name, which prepareParams then
     * tries to parse.
     */
    private void loadMp4Metadata(String path) {
        try {
            mp4Metadata = MediaMetadataWriter.read(new File(path));
        } catch (IOException e) {}
        if (mp4Metadata == null) {
            mp4Metadata = new MediaMetadataWriter();
        }
        if (TextUtils.isEmpty(mp4Metadata.getFileName())) {
            mp4Metadata.setFileName(new File(path).getName());
        }
    }

    private void prepareParams(String path, MediaFormat[] formats, MediaMetadataWriter mp4Metadata) throws RepairException {
        // Parameters encoded in the broken path win, then those in the file name stored in the
        // metadata. Only after both fail are the attached sizes, the current settings and the
        // audio format used.
        if (loadParamsFromPath(path)) {
            return;
        }

        // The stored file name is tried second; loadMp4Metadata fills it with the broken file's
        // name when empty, so that case repeats the first attempt.
        if (loadParamsFromPath(mp4Metadata.getFileName())) {
            return;
        }

        // Video size and frame rate come from stored sizes or the current settings; audio comes
        // from the broken file, another recording or defaults.
        applyAttachInfo(mp4Metadata);
        applyAudioFormat(formats[0]);

        Logger.log("vidrep", videoParams.toString());

        // A RepairException thrown here is caught in start() and reported through onError.
        if (videoParams.width <= 0 || videoParams.height <= 0 || videoParams.frameRate <= 0) {
            throw new RepairException("prepare video params failed");
        }

        // Fills the frame rate only when the metadata has none, so an existing stored rate is
        // kept.
        if (mp4Metadata.getFrameRate() <= 0) {
            mp4Metadata.setFrameRate(videoParams.frameRate);
        }
    }

    /**
     * Uses the five values Mp4Recorder.readVideoParams parses from the path, passed to set in
     * order with only index 2 adjusted. An empty path or a null result returns false so the caller
     * tries its next source.
     */
    private boolean loadParamsFromPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            final int[] params = Mp4Recorder.readVideoParams(path);
            if (params != null) {
                Logger.log("vidrep", "prepare params from path:" + params[0] + " " + params[1] + " " + params[2] + " " + params[3] + " " + params[4]);

                // A frame rate that is not positive defaults to 25.
                videoParams.set(params[0], params[1], params[2] > 0? params[2] : 25, params[3], params[4]);
                return true;
            }
        }
        return false;
    }
    /**
     * Each attempt on the same file records the size it tries, so a repeated attempt picks a
     * different size. With no stored size the current settings are used instead.
     */
    private void applyAttachInfo(MediaMetadataWriter mp4Metadata) throws RepairException {
        final Size firstSize = mp4Metadata.getFirstSize();
        final Size lastSize = mp4Metadata.getLastSize();
        if (firstSize != null) {
            Logger.log("vidrep", "get video params from attach info");

            if (lastSize != null) {
                boolean isVertical = firstSize.getHeight() > firstSize.getWidth();
                // When the last size has the same orientation as the first and is not square, it
                // is reused with its width and height swapped. Otherwise a different preset
                // resolution is picked.
                if (lastSize.getHeight() > lastSize.getWidth() == isVertical && lastSize.getWidth() != lastSize.getHeight()) {
                    // For example, first 720x1280 and last 720x1280 are both vertical and not
                    // square, so this attempt uses width 1280 and height 720.
                    videoParams.width = lastSize.getHeight();
                    videoParams.height = lastSize.getWidth();
                } else {
                    Size nextSize = pickResolution(firstSize, lastSize);
                    if (nextSize == null) throw new RepairException("There is no resolution settings!");
                    Logger.log("vidrep", "firstSize:" + firstSize.toString() + " lastSize:" + lastSize.toString() + " nextSize:" + nextSize.toString());
                    // For example, a vertical video with next size 1280x720 gets width 720 and
                    // height 1280.
                    videoParams.width = isVertical ? nextSize.getHeight() : nextSize.getWidth();
                    videoParams.height = isVertical ? nextSize.getWidth() : nextSize.getHeight();
                }
            } else {
                // Only a first size is known, so it is used with its height as width and its width
                // as height.
                videoParams.width = firstSize.getHeight();
                videoParams.height = firstSize.getWidth();
            }

            videoParams.frameRate = MediaProfiles.getInstance(DuRecorderApplication.getAppContext()).getVideoFrameRate();
        } else {
            applyCurrentSettings();
        }

        // Runs on both branches, so a size taken from the current settings is remembered too.
        storeVideoSize(videoParams.width, videoParams.height);
        // A frame rate stored in the metadata overrides the one taken from the profile or the
        // current settings.
        int frameRate = mp4Metadata.getFrameRate();
        if (frameRate > 0) {
            videoParams.frameRate = frameRate;
        }
    }

    private static int indexOfResolution(Size size) {
        List<Pair<Integer, Integer>> profiles = MediaProfiles.getResolutions();
        if (profiles == null || profiles.isEmpty()) {
            return -1;
        }

        // Compares sizes regardless of orientation. Returns -1 when no preset matches.
        int major = Math.max(size.getWidth(), size.getHeight());
        int minor = Math.min(size.getWidth(), size.getHeight());
        for (int i = 0; i < profiles.size(); i++) {
            Pair<Integer, Integer> p = profiles.get(i);
            // For example, size 720x1280 matches a preset (1280, 720), since both give major 1280
            // and minor 720.
            if (major == Math.max(p.first, p.second) && minor == Math.min(p.first, p.second)) {
                return i;
            }
        }
        return -1;
    }

    private static Size pickResolution(Size first, Size last) {
        List<Pair<Integer, Integer>> profiles = MediaProfiles.getResolutions();

        if (profiles == null || profiles.isEmpty()) {
            return null;
        }

        // With a single preset there is nothing to switch to, so the first size is returned
        // unchanged.
        if (profiles.size() == 1) {
            return first;
        }

        final int count = profiles.size();
        // A size matching no preset gives -1, which nextResolutionIndex still turns into a valid
        // index where one fits.
        final int firstIndex = indexOfResolution(first);
        final int lastIndex = indexOfResolution(last);
        final int nextIndex = nextResolutionIndex(firstIndex, lastIndex, count);
        // Negative only when the first size matches no preset and neither side yields an index in
        // range; the caller then throws.
        if (nextIndex < 0) {
            return null;
        }

        Pair<Integer, Integer> p = profiles.get(nextIndex);
        // Returned in landscape order (major, minor). The caller swaps the values for vertical
        // video.
        return new Size(Math.max(p.first, p.second), Math.min(p.first, p.second));
    }

    private void storeVideoSize(int width, int height) {
        MediaMetadataWriter data = mp4Metadata;
        // The first call records the size as first size and any later call as last size. The
        // metadata is written back on both repair and error, so a later attempt on the same file
        // sees this size as lastSize and pickResolution moves away from it.
        if (data.getFirstSize() == null) {
            data.setFirstSize(width, height);
        } else {
            data.setLastSize(width, height);
        }
    }

    private void applyCurrentSettings() {
        Logger.log("vidrep", "get video params from current setting");

        Pair<Integer, Integer> profile = MediaProfiles.getInstance(DuRecorderApplication.getAppContext()).getVideoResolution();
        int major = Math.max(profile.first, profile.second);
        int minor = Math.min(profile.first, profile.second);
        // For example, a profile of (1280, 720) gives width 720 and height 1280 for Vertical and
        // width 1280 and height 720 for Horizontal.
        if (orientation == Orientation.Vertical) {
            videoParams.width  = minor;
            videoParams.height = major;
        } else if (orientation == Orientation.Horizontal) {
            videoParams.width  = major;
            videoParams.height = minor;
        } else {
            // Without a set orientation, the profile's own order is kept.
            videoParams.width  = profile.first;
            videoParams.height = profile.second;
        }
        videoParams.frameRate = MediaProfiles.getInstance(DuRecorderApplication.getAppContext()).getVideoFrameRate();
    }

    /**
     * Reached only when neither path held parameters. Both keys are checked first because
     * MediaFormat.getInteger fails on a missing key.
     */
    private void applyAudioFormat(MediaFormat audioFormat) {
        if (audioFormat != null && audioFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) && audioFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            Logger.log("vidrep", "get audio params from broken file");

            videoParams.sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            videoParams.channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        } else if (recoverAudioFromRecordings()) {
            // success
        } else {
            // Used when neither the broken file nor any recording has usable audio parameters.
            Logger.log("vidrep", "get default audio params");
            videoParams.sampleRate   = 44100;
            videoParams.channelCount = 1;
        }
    }

    /**
     * Searches every recording without the type filter and takes audio values from the first one
     * with an audio track, starting near the broken file in time. Any exception ends the search
     * with false, so defaults are used.
     */
    private boolean recoverAudioFromRecordings() {
        try {
            Logger.log("vidrep", "get audio params from recorded video");

            List<File> movies = listRecordings(brokenPath, false);
            if (movies.isEmpty()) {
                return false;
            }

            final int startIndex = findStartIndex(brokenPath, movies);
            // Searches from the start index toward newer recordings first. The loop below then
            // searches toward older ones, so the start index is tried twice.
            for (int i = startIndex; i >= 0; i--) {
                // A stop during the search returns false, so applyAudioFormat falls back to the
                // default values.
                if (!running) {
                    return false;
                }
                File movie = movies.get(i);
                if (readAudioParams(movie)) {
                    return true;
                }
            }

            for (int i = startIndex; i < movies.size(); i++) {
                if (!running) {
                    return false;
                }
                File movie = movies.get(i);
                if (readAudioParams(movie)) {
                    return true;
                }
            }
        } catch (Exception e) {}
        return false;
    }

    private static int findStartIndex(String path, final List<File> movies) {
        final long findTime = new File(path).lastModified();
        for (int i = 0; i < movies.size(); i++) {
            // The list is sorted newest first, so this finds the first recording older than the
            // broken file and starts one step newer. For example, with the broken file at time 50
            // and recordings at [90, 60, 40, 10], index 2 is found and the search starts at 1.
            if (movies.get(i).lastModified() < findTime) {
                return i > 0 ? i - 1 : 0;
            }
        }
        // No recording is older than the broken file, so the search starts from the newest one.
        return 0;
    }

    /**
     * Overwrites any earlier audio values in videoParams; index 0 is taken as the audio track, as
     * elsewhere in this class.
     */
    private boolean readAudioParams(File movie) {
        MediaFormat[] formats = MediaTrackUtil.getTrackFormats(movie.getPath());
        if (formats[0] != null) {
            videoParams.sampleRate = formats[0].getInteger(MediaFormat.KEY_SAMPLE_RATE);
            videoParams.channelCount = formats[0].getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            return true;
        }
        return false;
    }

    private void notifyStarted() {
        if (listener != null) {
            listener.onStarted(this);
        }
    }

    /**
     * Reached from both the writer's onRepaired and a finished copy. The listener runs before the
     * metadata is written, and a write failure is only printed.
     */
    private void notifyRepaired(String path) {
        if (listener != null) {
            listener.onRepaired(this, path);
        }

        // On success the metadata is written into the repaired file. On error notifyError writes
        // it back into the broken file instead.
        if (mp4Metadata != null) {
            try {
                MediaMetadataWriter.write(new File(path), mp4Metadata, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateProgress(int progress) {
        // Repeated values are dropped so the listener sees each percentage once.
        if (progress != lastProgress) {
            lastProgress = progress;

            if (listener != null) {
                listener.onProgress(this, progress);
            }
        }
    }

    /**
     * Reports onFinished both when the writer finishes and when stop cut a copy short.
     */
    private void notifyCopied() {
        if (listener != null) {
            listener.onFinished(this);
        }
    }

    /**
     * Reached from the worker's catch and from the writer's onError. Writing the metadata back
     * keeps the sizes tried so far for the next attempt; a write failure is ignored.
     */
    private void notifyError(Exception e) {
        Logger.log("vidrep", "notifyError: " + e);
        if (listener != null) {
            listener.onError(this, e);
        }
        if (mp4Metadata != null) {
            try {
                MediaMetadataWriter.write(new File(brokenPath), mp4Metadata, false);
            } catch (Exception ignore) {}
        }
    }

    @Override
    public void onProgress(Mp4Repairer writer, int progress) {
        updateProgress(progress);
    }

    @Override
    public void onStarted(Mp4Repairer writer) {}

    @Override
    public void onRepaired(Mp4Repairer writer, String path) {
        notifyRepaired(path);
    }

    @Override
    public void onError(Mp4Repairer writer, Exception e) {
        notifyError(e);
    }

    @Override
    public void onFinished(Mp4Repairer writer) {
        notifyCopied();
    }

    /**
     * Copies in 1 MiB chunks and reports percentage progress. Returns false only when the source
     * is missing or an exception is thrown.
     */
    private boolean copyFile(String src, String dst) {
        FileInputStream input  = null;
        FileOutputStream output = null;
        try {
            if (!new File(src).exists()) {
                return false;
            }

            input  = new FileInputStream(src);
            output = new FileOutputStream(dst);

            final byte[] buffer = new byte[1 << 20];
            // available() is taken as the total size, and progress is capped at 100.
            final long size = input.available();
            long count = 0;
            // A cleared running flag ends the loop but still returns true. The caller tells the
            // two outcomes apart by checking running.
            while (running) {
                int readed = input.read(buffer);
                if (readed <= 0) {
                    break;
                }
                output.write(buffer, 0, readed);
                count += readed;
                // For example, 3 MiB copied of a 10 MiB file reports 30.
                updateProgress((int) Math.min(count * 100 / size, 100));
            }

            // Runs after the loop whether it finished or was stopped, passing both paths to
            // FileHelper.scanFiles.
            FileHelper.scanFiles(new String[]{src, dst}, null);

            return true;
        } catch (Exception e) {
            // Any failure removes the partly written destination file.
            FileHelper.deleteFile(new File(dst));
            return false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {}
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Collects .mp4 files directly under each video-edit root, skipping names that start with
     * Repaired_; subdirectories are not searched. Unreadable metadata is treated as absent rather
     * than failing the listing.
     */
    private static List<File> listRecordings(String currentPath, boolean noRepaired) {
        final boolean keepAudio = currentPath.contains("_basic_");
        final List<File> filtered = new ArrayList<>();
        for (String root : VideoEditPaths.listVideoEditRootDirs()) {
            if (!TextUtils.isEmpty(root)) {
                File[] paths = new File(root).listFiles();
                if (paths != null && paths.length > 0) {
                    for (File file : paths) {
                        if (file.isFile() && file.getName().endsWith(".mp4") && !file.getName().startsWith("Repaired_")) {
                            MediaMetadataWriter data = null;
                            try {
                                data = MediaMetadataWriter.read(file);
                            } catch (IOException e) {}

                            if (noRepaired) {
                                // Keeps a file only when its metadata type is 1 exactly when the
                                // broken file name contains "_basic_". A file whose metadata
                                // cannot be read counts as not type 1.
                                if (keepAudio == (data != null && data.getType() == 1)) {
                                    filtered.add(file);
                                }
                            } else {
                                filtered.add(file);
                            }
                        }
                    }
                }
            }
        }

        // newest first
        Collections.sort(filtered, new Comparator() {
            private int compareByModified(File left, File right) {
                // Clamps the long difference to -1..1 before the int cast, so large time gaps
                // cannot overflow the int. Newer files sort first.
                return (int) Math.max(Math.min(right.lastModified() - left.lastModified(), 1), -1);
            }

            @Override
            public int compare(Object left, Object right) {
                return compareByModified((File) left, (File) right);
            }
        });
        return filtered;
    }

    /**
     * @param index  current index
     * @param last   last used index
     * @param length resolutions count
     * @return next resolution index
     */
    private static int nextResolutionIndex(int index, int last, int length) {
        // Picks a resolution on the side of index away from last, falling back to the other side
        // and then to index itself. For example, index 2 and last 3 with length 5 give 2 - 2 = 0;
        // index 2 and last 1 give 3; index -1 and last -1 give -2, which falls back to last + 1 =
        // 0.
        int next;
        if (last >= index) {
            next = index - (last - index + 1);
            if (next < 0) {
                next = last + 1;
            }
        } else {
            next = index + (index - last);
            if (next >= length) {
                next = last - 1;
            }
        }
        // If even the fallback is out of range, index is returned unchanged, which may be -1.
        return next >= 0 && next < length ? next : index;
    }
}
