/*
 * Maps integer sample ids to their time, size and file offset in a SparseArray, with an
 * interleaved flag stored alongside; put and setInterleaved return this for chaining.
 */
package com.dorvito.screen.recorder.media.mp4repair.util;

import android.util.SparseArray;

public class SampleIndex
{
    SparseArray<Entry> entries = new SparseArray<>();
    private boolean interleaved = false;

    public SampleIndex put(int sampleId, long time, int size, long offset)
    {
        // Replaces any entry already stored under the same id.
        entries.put(sampleId, new Entry(time, size, offset));
        return this;
    }

    public Entry get(int sample) {
        // Returns null for an id that was never put.
        return entries.get(sample);
    }

    public SampleIndex setInterleaved(boolean interleaved){
        this.interleaved = interleaved;
        return this;
    }

    public boolean isInterleaved() {
        return this.interleaved;
    }

    public class Entry
    {
        public long time;
        public int  size;
        public long offset;

        Entry(long time, int size, long offset)
        {
            this.time = time;
            this.size = size;
            this.offset = offset;
        }
    }
}
