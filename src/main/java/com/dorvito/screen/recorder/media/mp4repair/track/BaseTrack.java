/*
 * Collects per-sample sizes, file offsets, sync flags and time deltas for one track and hands them
 * to Mp4FileWriter through TrackSource. Subclasses, setSampleTable and setSampleList feed samples
 * in order through addSample. addSample turns each timestamp into a delta in timescale units,
 * smooths small jitter and groups equal deltas into (count, delta) runs. getSampleRuns flushes the
 * last open run, so call it only after all samples are added. Video tracks use a 90000 timescale
 * and audio tracks use their sample rate.
 */
package com.dorvito.screen.recorder.media.mp4repair.track;

import android.media.MediaFormat;

import com.dorvito.screen.recorder.media.analyzer.MediaInfo;
import com.dorvito.screen.recorder.media.mp4.parser.check.MediaCheckResult;
import com.dorvito.screen.recorder.media.muxer.mp4.Mp4FileWriter;
import com.dorvito.screen.recorder.media.mp4repair.util.RandomFileReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseTrack implements Mp4FileWriter.TrackSource
{
    private List<Integer>   sampleSizes     = new ArrayList<Integer>();     // Size of sample
    private List<Integer>   ptsOffsets      = new ArrayList<Integer>();	    // Sample file offset relative to the base (32-bit)
    private List<Long>      sampleTimes      = new ArrayList<Long>();     // Sample file offset relative to the base (64-bit)
    private List<Integer>   syncSamples     = new ArrayList<Integer>();     // 1-based indices of sync samples
    private List<int[]>     sampleRuns      = new ArrayList<int[]>();	    // Runs of (sample count, delta)
    /**
     * Subtracted from every sample's file position before it is stored.
     */
    private long            baseTime        = 0;
    /**
     * Chooses whether offsets go to the 32-bit ptsOffsets list or the 64-bit sampleTimes list.
     */
    private boolean         useMillis       = true;
    /**
     * Delta of the most recent sample in timescale units; -1 before the first sample.
     */
    private int             lastDelta       = -1;
    /**
     * Relative time of the previous sample; the next delta is measured from it.
     */
    private long            lastDurationUs  = 0;
    /**
     * Timestamp of the first sample added; all later times are made relative to it.
     */
    private long            firstTimestamp  = -1;
    /**
     * Count of consecutive samples sharing lastDelta that are not yet written to sampleRuns.
     */
    private int             runLength       = 0;

    private boolean         audio;
    private int             width;
    private int             height;
    private int             sampleRate;
    private int			    channelCount;
    private int             timescale;
    private int             trackId;
    private long            maxDuration;
    private MediaFormat     format;

    public BaseTrack(int trackId, MediaFormat format)
    {
        this.trackId    = trackId;
        this.maxDuration = 0;
        this.timescale  = 90000;
        this.format     = format;

        audio = format.getString(MediaFormat.KEY_MIME).startsWith("audio/");

        if (audio)
        {
            sampleRate      = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount    = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            timescale       = sampleRate;
        }
        else
        {
            width   = format.getInteger(MediaFormat.KEY_WIDTH);
            height  = format.getInteger(MediaFormat.KEY_HEIGHT);
        }
    }

    public void setBaseTime(long baseTime) {
        this.baseTime = baseTime;
    }

    public void setMillisMode(boolean useMillis) {
        this.useMillis = useMillis;
    }

    public void setSampleTable(MediaInfo.SampleTable table)
    {
        // With -1 here, the first sample's delta is (1*timescale+500000)/1000000, which rounds to
        // 0 for any timescale below 500000.
        lastDurationUs = -1;

        sampleSizes.clear();
        syncSamples.clear();
        ptsOffsets.clear();
        sampleRuns.clear();
        sampleTimes.clear();

        if (table == null)
            return;

        int entries = table.count;
        if (entries>0)
        {
            for (int i = 0; i< entries; i++)
                addSample(table.offsets[i], table.sizes[i], table.timestamps[i], table.syncFlags[i]==1);
        }
    }

    public void setSampleList(List<MediaCheckResult.Sample> samples)
    {
        lastDurationUs = -1;

        sampleSizes.clear();
        syncSamples.clear();
        ptsOffsets.clear();
        sampleRuns.clear();
        sampleTimes.clear();

        if (samples == null)
            return;

        for (MediaCheckResult.Sample sample: samples)
            addSample(sample.offset, sample.size, sample.timestamp, sample.isSync);
    }

    public MediaFormat getFormat()
    {
        return format;
    }

    public void setMaxDuration(long ms)
    {
        maxDuration = ms;
    }

    /**
     * Must be called in file order, since deltas, runs and jitter snapping are all computed
     * against the previous call.
     */
    void addSample(long position, int sampleSize, long time, boolean isSync)
    {
        sampleSizes.add(sampleSize);

        if (useMillis)
            ptsOffsets.add((int)(position-baseTime));
        else
            sampleTimes.add(position-baseTime);

        if (firstTimestamp < 0) {
            firstTimestamp = time;
            runLength = 1;
        }

        time -= firstTimestamp;

        // Rounded to the nearest tick: at 90000 a 33333 µs gap gives (33333*90000+500000)/1000000
        // = 3000; at 44100 a 23220 µs gap gives 1024.
        int durEstimate = (int)(((time - lastDurationUs)*timescale + 500000)/1000000);

        // Snap small timing jitter to the previous delta
        if (lastDelta > 0 && durEstimate != lastDelta)
        {
            // The difference goes back to µs, rounded. At 90000, a delta of 3001 against 3000
            // gives (-1000000+45000)/90000 = -10. The sample snaps to 3000 and its time moves back
            // 10 µs, and later deltas are measured from that time.
            long adjust = (((lastDelta-durEstimate)*1000000L) + timescale/2) / timescale;

            if (adjust > -100 && adjust < 100) {
                durEstimate = lastDelta;
                time += adjust;
            }
        }

        // Runs lag one sample behind. At the third sample the first run closes with the delta
        // between samples one and two; after that a run closes whenever the new delta differs.
        if (sampleSizes.size() > 2) {
            if (sampleSizes.size()==3 || durEstimate != lastDelta) {
                addRun(runLength, lastDelta);
                runLength = 1;
            } else
                runLength++;
        }

        lastDelta = durEstimate;
        lastDurationUs = time;

        if (time > maxDuration)
            maxDuration = time;

        // Added after the size, so the stored index is 1-based.
        if (isSync)
            syncSamples.add(sampleSizes.size());
    }

    private void addRun(int runLength, int delta){
        sampleRuns.add(new int[]{runLength, delta});
    }

    private long elapsedSince(long timestamp) {
        // Positive when the base lies before the first sample: first 5000000 and base 2000000 give
        // 3000000. It is 0 for a negative base, before any sample, or when the two are equal.
        return (timestamp >= 0 && firstTimestamp != -1 && firstTimestamp != timestamp)? firstTimestamp-timestamp:0;
    }


    @Override
    public int getTrackId() {
        return trackId;
    }

    @Override
    public boolean isAudio() {
        return audio;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public long getTimestamp(long baseTimestamp)
    {
        // Largest relative sample time plus that gap, so 10000000 + 3000000 gives 13000000.
        return (maxDuration + elapsedSince(baseTimestamp));
    }

    @Override
    public long getFirstTimestamp() {
        return firstTimestamp;
    }

    @Override
    public byte[] getCodecData() {
        return new byte[0];
    }

    @Override
    public int getCodecDataSize() {
        return 0;
    }

    @Override
    public int getTimescale() {
        return timescale;
    }

    @Override
    public String getMime() {
        return format.getString(MediaFormat.KEY_MIME);
    }

    @Override
    public boolean hasSyncSamples() {
        return true;
    }

    @Override
    public List<Integer> getSampleSizes() {
        return sampleSizes;
    }

    @Override
    public List<Integer> getPtsOffsets() {
        return ptsOffsets;
    }

    @Override
    public List<Long> getSampleTimes() {
        return sampleTimes;
    }

    @Override
    public List<Integer> getSyncSamples() {
        return syncSamples;
    }

    @Override
    public List<int[]> getSampleRuns()
    {
        // The last sample has no following delta, so it is counted here with lastDelta; a lone
        // sample gets delta 0.
        if (runLength > 0)
        {
            if (sampleSizes.size()==1)
                lastDelta = 0;
            else
                runLength++;

            // With at most two samples the first one gets a run of its own,
            // followed by a run for the remaining samples
            if (sampleSizes.size() <=2) {
                addRun(1, lastDelta);
                if (runLength-1 > 0)
                    addRun(runLength-1, lastDelta);
            }
            else
                addRun(runLength, lastDelta);

            // Reset so a second call returns the same list without appending the tail run again.
            runLength = 0;
        }

        return sampleRuns;
    }

    @Override
    public List<int[]> getEmptyRuns() {
        return Collections.emptyList();
    }

    abstract public long readFrame(RandomFileReader reader, int length);
    abstract public boolean acceptsFrame(byte[] buffer);

}
