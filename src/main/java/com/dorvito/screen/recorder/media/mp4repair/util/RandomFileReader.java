/*
 * Wraps a read-only RandomAccessFile and mirrors its offset in a position field, so callers can
 * query where they are without I/O. read and skip advance that position, peek reads and then seeks
 * back to it, and seek resynchronises it from the file pointer. Errors are printed rather than
 * thrown. read and failed skips move the position to the file length, so loops that scan by
 * position stop.
 */
package com.dorvito.screen.recorder.media.mp4repair.util;

import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomFileReader
{
    private RandomAccessFile file;
    private long             position;
    private long             length;

    public RandomFileReader(String filename)
    {
        try
        {
            file     = new RandomAccessFile(filename, "r");
            position = 0;
            length   = file.length();
        }
        catch (IOException e)
        {
            // Opening failures propagate as the original IOException even though the constructor
            // declares none; sneakyThrow always throws, so the outer throw never runs.
            throw RandomFileReader.<RuntimeException>sneakyThrow(e);
        }
    }

    private void advance(long amount)
    {
        if (amount == -1)
            return;

        position += amount;
    }

    public int skip(long amount)
    {
        // Non-positive amounts return -1 without moving; the cast to int limits one call to
        // Integer.MAX_VALUE bytes.
        if (amount > 0) {
            try
            {
                int n = file.skipBytes((int) amount);
                // skipBytes can skip fewer bytes than requested at the end of the file; the actual
                // count is returned.
                if (n != -1)
                {
                    advance(n);
                    return n;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if (amount > 0)
            position = length;

        return -1;
    }

    /**
     * Read data from a file and advance the position.
     * @param buffer
     * @param offset
     * @param count
     * @return number of bytes read, or -1 at the end of the file or on error
     */
    public int read(byte[] buffer, int offset, int count)
    {
        try
        {
            int n = file.read(buffer, offset, count);
            if (n!=-1)
            {
                advance(n);
                return n;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Reached at end of file or on error; the position is pushed to the end.
        position = length;
        return -1;
    }

    /**
     * Read data from a file without upsetting the file offset.
     */
    public int peek(byte[] buffer, int offset, int count)
    {
        long pos = position;

        try
        {
            int n = file.read(buffer, offset, count);
            if (n!=-1)
            {
                // Puts the file pointer back at the tracked position, which peek never changes, so
                // the next read sees the same bytes.
                file.seek(pos);

                return n;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return -1;
    }

    public void seek(long offset)
    {
        try
        {
            file.seek(offset);
            this.position = file.getFilePointer();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    public long getPosition()
    {
        return position;
    }

    public long getLength()
    {
        return length;
    }

    public void close()
    {
        try
        {
            file.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
