/*
 * An IOException subtype for repair failures with the four usual constructors, kept through code
 * shrinking by @Keep.
 */
package com.dorvito.screen.recorder.media.mp4repair.util;

import android.support.annotation.Keep;

import java.io.IOException;

@Keep
public class RepairException extends IOException
{
    public RepairException() {}
    public RepairException(String msg){ super(msg);}
    public RepairException(Throwable c){ super(c);}
    public RepairException(String msg, Throwable c){ super(msg, c);}
}
