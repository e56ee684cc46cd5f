/*
 * Checked exception with an empty constructor and a message-plus-cause constructor; it has no
 * @Keep.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.exception;

public class LiveChatException extends Exception {

    public LiveChatException() {
    }

    public LiveChatException(String msg,Throwable cause){
        super(msg,cause);
    }
}
