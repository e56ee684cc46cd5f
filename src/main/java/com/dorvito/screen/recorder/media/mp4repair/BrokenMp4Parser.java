/*
 * Runs the parse of a broken mp4 on its own thread and reports progress, the chosen sample-table
 * source and the result through a ParseListener. The worker first walks the top-level atoms,
 * recording each one's position in a SampleIndex and noting where the mdat data lies. It then
 * fills the tracks from the moov cache, failing that from an analysis of the broken file, failing
 * that by scanning the mdat bytes frame by frame, and drops tracks left without samples. Progress
 * reaches 20 after the file analysis and climbs from 20 to 100 while mdat is scanned.
 */
package com.dorvito.screen.recorder.media.mp4repair;

import android.media.MediaFormat;

import com.dorvito.screen.recorder.media.analyzer.MediaAnalyzer;
import com.dorvito.screen.recorder.media.container.box.Box;
import com.dorvito.screen.recorder.media.container.box.ByteReader;
import com.dorvito.screen.recorder.media.analyzer.MediaInfo;
import com.dorvito.screen.recorder.media.mp4.parser.check.MediaCheckResult;
import com.dorvito.screen.recorder.media.mp4repair.track.AacTrack;
import com.dorvito.screen.recorder.media.mp4repair.track.AvcTrack;
import com.dorvito.screen.recorder.media.mp4repair.track.BaseTrack;
import com.dorvito.screen.recorder.media.mp4repair.util.RandomFileReader;
import com.dorvito.screen.recorder.media.mp4repair.util.RepairException;
import com.dorvito.screen.recorder.media.mp4repair.util.SampleIndex;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a broken mp4 file to extract its tracks and sample table.
 *
 * The sample table is taken from the moov cache if there is one, else from the
 * broken file itself, else it is rebuilt from the data of the mdat atom.
 */
class BrokenMp4Parser {
    /**
     * The most recent task; start cancels it before replacing it, and stop only cancels it.
     */
    private ParseTask task;

    public void start(String sourcePath, MediaFormat aFormat, MediaFormat vFormat, MediaCheckResult moovCache, ParseListener callback) {
        try {
            // Cancelling only clears the old task's running flag, so its thread stops at its next
            // loop check while the new one starts.
            if (task != null) {
                task.cancel();
            }

            // The constructor opens the file, so an unreadable path lands in the catch below and
            // the callback gets the error on the caller's thread, with null tracks and index.
            task = new ParseTask(sourcePath, aFormat, vFormat, moovCache, callback);
            new Thread(task, "brokenMp4Parse").start();
        }
        catch (IOException error) {
            if (callback != null) {
                callback.onFinished(BrokenMp4Parser.this, error, null, null);
            }
        }
    }

    public void stop() {
        if (task != null) {
            task.cancel();
        }
    }

    /***
     * Reads the atoms of the broken file and fills the tracks with their samples.
     */
    private class ParseTask implements Runnable {
        private String sourcePath;
        private RandomFileReader reader;
        private SampleIndex output = new SampleIndex();
        private ParseListener listener;
        /**
         * Set from the mdat header (true unless that header used an extended size) and passed to
         * each track's setMillisMode and to the index's setInterleaved.
         */
        private boolean keyFrameOnly = true;
        private long mdatOffset = 0;
        private long mdatDataSize = 0;
        List<BaseTrack> tracks = new ArrayList<>(2);
        /**
         * Cleared by cancel from another thread; parseAtoms and readSamples check it on every loop
         * pass.
         */
        private boolean running = true;
        /**
         * Starts at -1 so the first notifyProgress(0) is not filtered out as a repeat.
         */
        private int progress = -1;
        private MediaCheckResult moovCache;
        /**
         * 16 bytes: an 8-byte atom header plus room for an 8-byte extended size.
         */
        private ByteReader buffer;

        private int atomType;           // four chars
        private long atomSize;
        /**
         * Zero means the next readAtomHeader reads a fresh header; parseAtoms resets it after each
         * atom.
         */
        private int headerSize;         // atom header size in bytes
        private boolean extendedSize;   // atom size is extended

        ParseTask(String sourcePath, MediaFormat aFormat, MediaFormat vFormat, MediaCheckResult moovCache, ParseListener callback)
                throws IOException {
            this.sourcePath = sourcePath;
            reader = new RandomFileReader(sourcePath);
            buffer = new ByteReader(16);
            buffer.setPosition(0);

            headerSize = 0;
            extendedSize = false;
            listener = callback;
            this.moovCache = moovCache;

            // The video track, id 1, is always created and listed first, so readSamples offers
            // each frame to it before the audio track, id 2, which exists only when an audio
            // format is given.
            tracks.add(new AvcTrack(1, vFormat));

            if (aFormat != null) {
                tracks.add(new AacTrack(2, aFormat));
            }
        }

        void cancel() {
            running = false;
        }

        @Override
        public void run() {
            try {
                notifyProgress(0);
                parseAtoms();
                // Nothing can be recovered without an mdat atom, so its absence ends the parse
                // with an error.
                if (output.get(Box.Type.MDAT) != null) {
                    for (BaseTrack track: tracks) {
                        track.setMillisMode(keyFrameOnly);
                    }
                    // Sources are tried in order; only the rebuild path scans mdat and may stretch
                    // the video duration.
                    if (!loadFromMoovCache()) {
                        if (!loadFromBrokenVideo(sourcePath)) {
                            Logger.log("bmp","build sample table from the broken video.");
                            notifySource(ParseSource.REBUILD);
                            copyTrackSamples();
                            adjustTrackDurations();
                        }
                        else {
                            Logger.log("bmp", "got sample table from the broken video.");
                            notifySource(ParseSource.PARSE_FROM_BROKEN_VIDEO);
                        }
                    }
                    else {
                        Logger.log("bmp", "got sample table from the moov cache of the broken video.");
                        notifySource(ParseSource.PARSE_FROM_MOOV_CACHE);
                    }
                    int trackCount = tracks.size();
                    // Walks backwards so removing an entry does not shift the ones still to be
                    // checked.
                    for (int i = trackCount - 1; i >= 0; i--) {
                        if (tracks.get(i).getSampleSizes().isEmpty()) {
                            tracks.remove(i);
                        }
                    }
                    // An error is reported only when every track came out empty.
                    notifyFinished(tracks.isEmpty()?new RepairException("Repair mp4 file error, empty data, "+mdatOffset+" "+reader.getLength()):null);
                }
                else {
                    notifyFinished(new RepairException("No mdat box found!!"));
                }
            } catch (Exception e) {
                // atomType still holds the type of the last atom header read, which may not be the
                // step that actually failed.
                notifyFinished(new RepairException("Repair mp4 file error when parsing atom "+atomType+" "+Box.Type.toName(atomType), e));
            }
            finally {
                // Runs on every path, including cancellation and errors, so the file handle is
                // released when the task ends.
                reader.close();
            }
        }

        private void notifyFinished(Exception error) {
            if (listener != null) {
                if (error != null) {
                    listener.onFinished(BrokenMp4Parser.this, error, null, null);
                }
                else {
                    listener.onFinished(BrokenMp4Parser.this, null, tracks, output);
                }
            }
        }

        private void notifyProgress(int progress) {
            // Repeated values are not forwarded, so the listener never sees the same percentage
            // twice in a row.
            if (this.progress != progress) {
                this.progress = progress;
                if (listener != null) {
                    listener.onProgress(BrokenMp4Parser.this, progress);
                }
            }
        }

        private void notifySource(ParseSource source) {
            if (listener != null) {
                listener.onSource(source);
            }
        }

        private void parseAtoms() {
            long atomDataSize;

            // Ends on cancel or when no further header can be read, that is at end of file.
            while (running && readAtomHeader()) {
                // Example: a box whose size field is 24 with an 8-byte header has 16 data bytes.
                atomDataSize = atomSize - headerSize;
                long available = reader.getLength() - reader.getPosition();
                // A size field of zero (a negative data size) or data past the end of file is
                // treated as running to the end of the file; a data size of zero is an empty box.
                if (atomDataSize> available || atomDataSize < 0) {
                    //note: if atom size is incorrect, we just take all remained bytes.
                    atomDataSize = available;
                }

                // store atom position.
                output.put(atomType, reader.getPosition() - headerSize, headerSize, atomDataSize);

                // remember where the data of the mdat atom starts
                if (atomType == Box.Type.MDAT) {
                    keyFrameOnly = !extendedSize;
                    output.setInterleaved(keyFrameOnly);
                    // After the header the reader sits at the first data byte, which readSamples
                    // later seeks back to.
                    mdatOffset = reader.getPosition();
                    mdatDataSize = atomDataSize;
                }
                // Jumps over the data so the next pass reads the following sibling header; nested
                // boxes are not entered.
                reader.skip(atomDataSize);
                headerSize = 0;
            }
        }

        private boolean readAtomHeader() {
            if (headerSize == 0) {
                // A read of zero or fewer bytes means end of file and ends the atom walk.
                if (reader.read(buffer.data, 0, 8) <= 0) {
                    return false;
                }
                headerSize = 8;
                buffer.setPosition(0);
                // The first four bytes are the unsigned 32-bit size, the next four the type code.
                atomSize = buffer.readUnsignedInt();
                atomType = buffer.readInt(); //get atom type
                extendedSize = false;
             }
            //If the size is 1 then the practically atom size is a 64-bit number read from the extended size field (8 bytes)
            if (atomSize == 1) {
                // just read a long integer (size of extendedSize field is 8 )
                reader.read(buffer.data, 8, 8);
                // The extended size was read into buffer bytes 8 to 15, where the buffer position
                // already stands after the two 4-byte reads, so readLong takes it; a box whose
                // size field is 1 thus has a 16-byte header.
                headerSize += 8;
                atomSize = buffer.readLong();
                extendedSize = true;
            }
            Logger.log("bmp", "atom: "+Box.Type.toName(atomType));
            return true;
        }

        private void copyTrackSamples() {
            long atomDataSize = mdatDataSize;
            // Scans mdat using the data size recorded by parseAtoms.
            readSamples(tracks, atomDataSize);
        }

        private void adjustTrackDurations() {
            // If there were several tracks of one kind the last would win; the constructor creates
            // at most one of each.
            BaseTrack aTrack = null, vTrack = null;
            for (BaseTrack track: tracks) {
                if (track.isAudio()) {
                    aTrack = track;
                } else {
                    vTrack = track;
                }
            }
            // Applies only when both tracks exist, audio ends later, and video has at least two
            // samples, so the divisor below is never zero.
            if (aTrack != null && vTrack != null &&
                    aTrack.getTimestamp(-1) > vTrack.getTimestamp(-1) &&
                    vTrack.getSampleSizes().size() > 1) {
                // stretch the video track to the audio duration.
                final long maxDuration = aTrack.getTimestamp(-1);
                // spread the duration evenly over all frames after the first one
                vTrack.getSampleRuns().clear();
                // The sample runs are count/delta pairs: the first frame gets a delta of 0 and the
                // rest share the duration.
                vTrack.getSampleRuns().add(new int[]{ 1, 0 });
                // Each delta is maxDuration / (n - 1), times the timescale, divided by 1,000,000
                // with rounding. Example: maxDuration 10,000,000, 301 frames, timescale 90,000
                // give 33,333 × 90,000 = 2,999,970,000, plus 500,000, divided by 1,000,000 = 3000.
                vTrack.getSampleRuns().add(new int[] {
                        vTrack.getSampleSizes().size() - 1,
                        (int) ((maxDuration / (vTrack.getSampleSizes().size() - 1) * vTrack.getTimescale() + 500000L) / 1000000L)
                });
                vTrack.setMaxDuration(maxDuration);
            }
        }

        /**
         * Reads the samples of the mdat atom chunk by chunk into the tracks.
         * @param atomSize The data size of the MDAT box.
         */
        private void readSamples(List<BaseTrack> tracks, long atomSize) {
            // mdatOffset is the first data byte after the mdat header.
            reader.seek(mdatOffset);        //set position to first chunk of mdat
            int readPos = 0;                //size of already loaded chunks

            // A zero or negative size is treated as running to the end of the file.
            if (atomSize <= 0) {
                atomSize = reader.getLength() - mdatOffset;
            }

            for (BaseTrack track : tracks) {
                track.setBaseTime(mdatOffset);
            }

            byte[] hdrBuf = new byte[6];
            boolean got;

            while (running && readPos < atomSize) {
                if (listener != null) {
                    // Maps the file position onto 20 to 100, continuing from the 20 reported after
                    // the analysis step.
                    notifyProgress(20 + (int)(80.0 * reader.getPosition() / reader.getLength()));
                }
                // Peeks 6 bytes without consuming them so each track can test them as a frame
                // header.
                int reqCount = reader.peek(hdrBuf, 0,6);
                if (reqCount <= 0) {
                    break;
                }

                // Each read is capped at the bytes left in mdat and at 800,000.
                int bufferSize = (int)Math.min(atomSize - readPos, 800000L);
                got = false;

                // The first accepting track that consumes bytes takes the frame; a track that
                // accepts but reads nothing lets the next one try.
                for (BaseTrack track : tracks) {
                    if (!track.acceptsFrame(hdrBuf)) {
                        continue;
                    }
                    long size = track.readFrame(reader, bufferSize);
                    if (size > 0) {
                        readPos = (int) (readPos + size);
                        got = true;
                        break;
                    }
                }
                // Bytes that no track can consume end the scan; samples found so far are kept.
                if (!got) {
                    Logger.log("bmp", "Reach an unexpected end in "+reader.getPosition()+"/"+reader.getLength()+".");
                    break;
                }
            }
            Logger.log("bmp", "Seek to the end of mdat atom.");
            // Leaves the reader at the end of the mdat data whether or not the scan got there.
            reader.seek(mdatOffset + atomSize);
            Logger.log("bmp", "oooooooooooooooooo "+mdatOffset+" "+reader.getLength());
        }

        private boolean loadFromMoovCache() {
            if (moovCache == null || !moovCache.isValid()) {
                return false;
            }
            boolean result;
            List<MediaCheckResult.Sample> aList = moovCache.getAudioEntries();
            List<MediaCheckResult.Sample> vList = moovCache.getVideoEntries();
            BaseTrack aTrack = null, vTrack = null;
            for (BaseTrack track : tracks) {
                if (track.isAudio()) {
                    aTrack = track;
                } else if (!track.isAudio()){
                    vTrack = track;
                }
            }
            // True if at least one track receives a cached list: an audio track with an empty
            // audio list plus a non-empty video list gives true with only the video track filled.
            result = (aTrack != null && !aList.isEmpty()) || (vTrack != null && !vList.isEmpty());
            if (aTrack != null && !aList.isEmpty()) {
                aTrack.setSampleList(aList);
            }
            if (vTrack != null && !vList.isEmpty()) {
                vTrack.setSampleList(vList);
            }
            return result;
        }

        /**
         * Any exception, including from the MediaFormat lookups, turns into false so run falls
         * back to the rebuild.
         */
        private boolean loadFromBrokenVideo(String path) {
            boolean result = false;
            try {
                MediaAnalyzer analyzer = new MediaAnalyzer();
                analyzer.start(path);
                MediaInfo aResult = null, vResult = null;
                BaseTrack aTrack = null, vTrack = null;
                for (BaseTrack track: tracks) {
                    // Base times are set here as readSamples does, since this path skips the mdat
                    // scan.
                    track.setBaseTime(mdatOffset);
                    if (track.isAudio()) {
                        aTrack = track;
                    } else if (!track.isAudio()){
                        vTrack = track;
                    }
                }    notifyProgress(10);
                if (aTrack != null) {
                    aResult = analyzer.getAudioInfo();
                    if (aResult != null) {
                        MediaFormat mf = aTrack.getFormat();
                        // A channel count or sample rate that differs from the given audio format
                        // rejects the whole analysis, skipping the video check; finally still
                        // reports 20.
                        if ((mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT) != aResult.audio.channelCount) ||
                                (mf.getInteger(MediaFormat.KEY_SAMPLE_RATE) != aResult.audio.sampleRate)) {
                            return false;
                        }
                        // Audio alone can make the result true when it has samples.
                        result = aResult.samples.count > 0;
                        if (result) {
                            aTrack.setSampleTable(aResult.samples);
                        }
                    }
                }    notifyProgress(15);
                if (vTrack != null) {
                    vResult = analyzer.getVideoInfo();
                    // Video samples make the result true even when audio had none.
                    if (vResult != null && vResult.samples.count > 0) {
                        vTrack.setSampleTable(vResult.samples);
                        result = true;
                    }
                }
            }
            catch (Exception er) {
                result = false;
            }
            finally {
                notifyProgress(20);
            }
            return result;
        }
    }

    /**
     * onSource is called once, only when an mdat was found, and before onFinished; onFinished gets
     * null tracks and index together with an error, or a null error together with them.
     */
    public interface ParseListener {
        void onSource(ParseSource source);
        /**
         * Parse progress changed.
         * @param progress Value between 0-100.
         */
        void onProgress(BrokenMp4Parser processor, int progress);

        void onFinished(BrokenMp4Parser processor, Exception error, List<BaseTrack> tracks, SampleIndex index);
    }

    /**
     * Which of the three strategies in run supplied the sample tables.
     */
    public enum ParseSource {
        PARSE_FROM_MOOV_CACHE,
        PARSE_FROM_BROKEN_VIDEO,
        REBUILD
    }
}
