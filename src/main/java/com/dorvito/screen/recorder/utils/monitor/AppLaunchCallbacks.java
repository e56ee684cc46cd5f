/*
 * Holds only the listener interface that AppLaunchMonitor calls on the main thread with the name
 * it detected.
 */
package com.dorvito.screen.recorder.utils.monitor;

public class AppLaunchCallbacks {

    public interface AppLaunchListener {
        /** Another app came to the foreground: its package (check level 1) or activity class (level 2). */
        void onAppStarted(String name);
    }
}
