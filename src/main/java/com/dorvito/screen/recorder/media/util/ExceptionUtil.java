/*
 * Groups the checked exceptions the media code raises, each carrying a message and some a cause.
 */
package com.dorvito.screen.recorder.media.util;

/**
 * The media code's own error kinds.
 */
public class ExceptionUtil {

    public static class UnsupportedFileException extends Exception {
        public UnsupportedFileException(String message) {
            super(message);
        }

        public UnsupportedFileException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class OutOfSpaceException extends Exception {
        public OutOfSpaceException(String message) {
            super(message);
        }
    }

    /** The output reached the size the file system can hold. */
    public static class FileTooLargeException extends Exception {
        public FileTooLargeException(String message) {
            super(message);
        }
    }

    public static class PTSErrorException extends Exception {
        public PTSErrorException(String message) {
            super(message);
        }
    }

    /** A recording cut short by a crash or an ANR. */
    public static class InterruptedException extends Exception {
        /**
         * This class extends Exception, not java.lang.InterruptedException; where it is imported
         * by simple name it hides the java.lang class, and it has no link to thread interruption.
         */
        public InterruptedException(String message) {
            super(message);
        }

        public InterruptedException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
