/*
 * Rebuilds a playable MP4 from a broken recording on a background thread, using tracks, metadata
 * and a sample index the caller has already gathered. The worker first patches the broken file in
 * place and renames it to the output path. If any step throws, it writes a fresh file instead and
 * copies the sample data across. Only that second path reports progress, and when a listener is
 * set, onError is called once at the end of each run.
 */
package com.dorvito.screen.recorder.media.mp4repair;

import com.dorvito.screen.recorder.media.container.box.Box;
import com.dorvito.screen.recorder.media.mp4repair.track.BaseTrack;
import com.dorvito.screen.recorder.media.mp4repair.util.RandomFileReader;
import com.dorvito.screen.recorder.media.mp4repair.util.RepairException;
import com.dorvito.screen.recorder.media.mp4repair.util.SampleIndex;
import com.dorvito.screen.recorder.media.muxer.mp4.Mp4FileWriter;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

class RepairTask {
    /**
     * Only the most recently started worker is kept here; earlier workers are flagged cancelled
     * but not joined.
     */
    private RepairWorker worker;

    public void start(List<BaseTrack> mTracks, Map<String, String> infoMap,
                      String brokenPath, SampleIndex index, String outputPath, RepairListener listener) {
        // Flags the previous worker so its copy loop can stop before this task starts a new worker
        // on a fresh thread.
        if (worker != null) {
            worker.cancel();
        }
        worker = new RepairWorker(mTracks, infoMap, brokenPath, index, outputPath, listener);
        new Thread(worker, "mp4mux").start();
    }

    public void stop() {
        if (worker != null) {
            worker.cancel();
        }
    }

    private class RepairWorker implements Runnable {
        List<BaseTrack> boxes;
        Map<String, String> metadata;
        String outputPath;
        RepairListener listener;
        SampleIndex reader;
        String inputPath;
        /**
         * Set by cancel from the caller's thread and read only through the isCancelled callback in
         * repairNormal's copy, so repairFast runs to the end regardless.
         */
        boolean cancelled = false;

        RepairWorker(List<BaseTrack> mTracks, Map<String, String> infoMap,
                     String brokenPath, SampleIndex index, String Output, RepairListener listener) {
            this.boxes = mTracks;
            this.metadata = infoMap;
            this.outputPath = Output;
            this.listener = listener;
            this.reader = index;
            this.inputPath = brokenPath;
        }

        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            Exception err = repairFast();
            // Fall back to writing a new file when the in-place repair failed
            if (err != null) {
                err = repairNormal();
            }
            // onError is the single completion signal: err is null when either path succeeded,
            // otherwise it is repairNormal's exception, since repairFast's error is overwritten.
            if (listener != null) {
                listener.onError(RepairTask.this, err);
            }
        }

        // Patches the broken file in place and then renames it to the output path
        private Exception repairFast() {
            Mp4FileWriter out = null;
            Exception err = null;
            try {
                SampleIndex.Entry mdatIndex = reader.get(Box.Type.MDAT);
                if (mdatIndex == null) {
                    throw new RepairException("No mdat box found!");
                }
                SampleIndex.Entry ftypIndex = reader.get(Box.Type.FTYP);
                if (ftypIndex == null) {
                    throw new RepairException("No ftyp box found!");
                }
                out = new Mp4FileWriter(inputPath, "rw");
                // Moves to just past the ftyp box, at time + size + offset of its index entry.
                out.seek(ftypIndex.time + ftypIndex.size + ftypIndex.offset);
                // Gap between the end of ftyp and the start of mdat; for example, ftyp ending at
                // 32 and mdat at 48 leaves 16 bytes, which one free box fills. A gap of 1 to 7
                // bytes cannot hold an 8-byte box header, so it is a format error; zero or a
                // negative gap writes nothing.
                int left = (int) (mdatIndex.time - out.getFilePointer());
                if (left > 0) {
                    if (left < 8) {
                        throw new RepairException("Format error");
                    }
                    out.writeFreeBox(left);
                }
                out.seek(mdatIndex.time);
                out.writeMdatHeader(reader.isInterleaved());

                // moov is written after the mdat data, at time + size + offset of the mdat entry,
                // over whatever bytes followed there.
                out.seek(mdatIndex.time + mdatIndex.size + mdatIndex.offset);

                out.beginMoov();

                out.writeMoov(boxes, metadata);

                // Truncates at the end of moov so stale bytes from the broken file beyond it are
                // dropped.
                out.setLength(out.getFilePointer());
                // Removes any existing output so the rename has a free target; a failed rename
                // throws, which sends run to repairNormal.
                FileHelper.deleteFile(new File(outputPath), false);
                boolean ret = FileHelper.renameFile(inputPath, outputPath);
                if (!ret) {
                    throw new RepairException("rename file failed");
                }
                Logger.log("mwr", "write fast successfully");
            } catch (Exception e) {
                err = e;
            } finally {
                // Closes the file whether patching succeeded or failed; a close error is ignored
                // and does not change the returned result.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return err;
        }

        // Writes a new output file and copies the sample data from the broken file into it
        private Exception repairNormal() {
            Mp4FileWriter out = null;
            Exception err = null;
            RandomFileReader moov = null;

            try {
                SampleIndex.Entry mdatIndex = reader.get(Box.Type.MDAT);
                if (mdatIndex == null) {
                    throw new RepairException("No mdat box found!");
                }
                moov = new RandomFileReader(inputPath);
                // Reading starts at time + size of the mdat entry, without the offset that
                // repairFast adds, and copyMdat consumes from here.
                moov.seek(mdatIndex.time + mdatIndex.size);
                FileHelper.deleteFile(new File(outputPath), false);
                out = new Mp4FileWriter(outputPath, "rw");
                // Writing ftyp, then moov, then the copied mdat puts moov ahead of the sample data
                // in the new file.
                out.writeFileType();
                out.writeMoov(boxes, metadata);
                out.copyMdat(moov, reader.isInterleaved(),
                        new Mp4FileWriter.ProgressCallback() {
                            @Override
                            public void onProgress(int current) {
                                if (listener != null) {
                                    listener.onProgress(RepairTask.this, current);
                                }
                            }

                            @Override
                            public boolean isCancelled() {
                                return cancelled;
                            }
                        });
                Logger.log("mwr", "write normal successfully");
            } catch (Exception e) {
                err = e;
            } finally {
                // Both files are closed even when copying throws, and the exception is still
                // returned for run to report.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
                if (moov != null) {
                    moov.close();
                }
            }
            return err;
        }
    }

    public interface RepairListener {
        void onProgress(RepairTask task, int percent);

        void onError(RepairTask task, Exception err);
    }
}
