/*
 * A single static call passes the context from DuRecorderApplication.getAppContext() to
 * DataPipeProvider.setup. It keeps no state and needs no instance.
 */
package com.dorvito.screen.recorder;

import com.dorvito.screen.recorder.main.datapipe.DataPipeProvider;

/**
 * The last step of the Application's start: the remote config kept from earlier runs is applied,
 * so a process started without the splash screen (by a service, receiver or notification) has it
 * too.
 */
public class StartupInitializer {

    public static void init() {
        DataPipeProvider.setup(DuRecorderApplication.getAppContext());
    }
}
