package com.dorvito.screen.recorder.ui.notification;

import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Contract for a notification's click intent and its collapsed custom view.
 */
interface NotificationSpec {

    Intent getIntent();

    RemoteViews createRemoteViews();
}
