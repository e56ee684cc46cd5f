/*
 * Keeps a fixed array of reusable byte chunks so callers can borrow and return buffers instead of
 * allocating each time. The constructor preallocates maxSize chunks of the default capacity and
 * leaves 10 extra empty slots, so new BufferPool(4096, 2) has 12 slots and two 4096-byte chunks.
 * acquire and release are synchronized on the pool and share the slot array, and a returned chunk
 * can be taken again by any later acquire.
 */
package com.dorvito.screen.recorder.main.live.common.pausebitmap;

/**
 * Pool of reusable byte buffers
 *
 */

    public final class BufferPool {
        private final int capacity;
        private volatile int count;
        private ByteChunk[] buffers;

        public BufferPool(int capacity) {
            this(capacity, 0);
        }

        public BufferPool(int capacity, int maxSize) {
            this.capacity = capacity;
            count = maxSize + 10;
            buffers = new ByteChunk[count];
            for (int i = 0; i < maxSize; ++i)
                buffers[i] = new ByteChunk(capacity);
        }

        /**
         * Takes the first pooled chunk at least as large as requested and empties its slot;
         * otherwise allocates a chunk of the larger of the request and the default, so
         * acquire(8192) on a 4096 pool with no big chunk yields a new 8192-byte one.
         */
        public synchronized ByteChunk acquire(int capacity) {
            ByteChunk buffer;
            for (int i = 0; i < count; ++i) {
                if (buffers[i] != null && buffers[i].getData().length >= capacity) {
                    buffer = buffers[i];
                    buffers[i] = null;
                    return buffer;
                }
            }
            return new ByteChunk(capacity > this.capacity ? capacity : this.capacity);
        }

        public synchronized void release(ByteChunk buffer) {
            if (null == buffer) {
                return;
            }
            buffer.reset();
            for (int i = 0; i < count; ++i) {
                // A returned chunk fills the first empty slot or replaces the first smaller chunk,
                // which is dropped; with no such slot the returned chunk is not kept.
                if (buffers[i] == null || buffers[i].getData().length < buffer.getData().length) {
                    buffers[i] = buffer;
                    return;
                }
            }
        }

        public class ByteChunk {
            private byte[] data;
            private int length;

            public ByteChunk(int capacity) {
                data = new byte[capacity];
                length = 0;
            }

            public byte[] getData() {
                return data;
            }

            public int getLength() {
                return length;
            }

            public void advance(int count) {
                length += count;
            }

            public void reset() {
                length = 0;
            }

            public void write(byte v) {
                data[length++] = v;
            }

            /**
             * Length becomes one past the highest written index, so with length 3, writeAt(v, 5)
             * gives length 6.
             */
            public void writeAt(byte v, int pos) {
                data[pos++] = v;
                length = pos > length ? pos : length;
            }
        }
    }
