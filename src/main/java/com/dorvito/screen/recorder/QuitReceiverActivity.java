/*
 * Lets app-local broadcasts close subclassing activities. Each instance registers a receiver with
 * LocalBroadcastManager in onCreate and removes it in onDestroy, so only activities between those
 * two calls react. The static senders post an intent whose action picks the closing rule and whose
 * "key_affinity" extra is compared with the string the subclass returns from applyStoredLocale().
 */
package com.dorvito.screen.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.activity.BaseActivity;

public abstract class QuitReceiverActivity extends BaseActivity {
    /**
     * EXCLUDE finishes every listening activity whose tag differs from the extra. INCLUDE finishes
     * those whose tag equals it. ALL finishes each one. TextUtils.equals treats two nulls as
     * equal, so a missing extra matches a subclass that returns null.
     */
    private BroadcastReceiver quitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String affinity = intent
                    .getStringExtra("key_affinity");
            String action = intent.getAction();
            if (QuitReceiverActivity.ACTION_QUIT_EXCLUDE_ACTIVITY.equals(action)) {
                if (!TextUtils.equals(affinity, QuitReceiverActivity.this.applyStoredLocale())) {
                    QuitReceiverActivity.this.finish();
                }
            } else if (QuitReceiverActivity.ACTION_QUIT_INCLUDE_ACTIVITY.equals(action)) {
                if (TextUtils.equals(affinity, QuitReceiverActivity.this.applyStoredLocale())) {
                    QuitReceiverActivity.this.finish();
                }
            } else if (TextUtils.equals(action, QuitReceiverActivity.ACTION_QUIT_ALL_ACTIVITY)) {
                QuitReceiverActivity.this.finish();
            }
        }
    };

    private static final String ACTION_QUIT_EXCLUDE_ACTIVITY = "com.dorvito.capturefree.recorder.action.QUIT_EXCLUDE_ACTIVITY";
    private static final String ACTION_QUIT_INCLUDE_ACTIVITY = "com.dorvito.capturefree.recorder.action.QUIT_INCLUDE_ACTIVITY";
    private static final String ACTION_QUIT_ALL_ACTIVITY = "com.dorvito.capturefree.recorder.action.QUIT_ALL_INCLUDE_ACTIVITY";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter quitIntentFilter = new IntentFilter();
        quitIntentFilter.addAction(ACTION_QUIT_EXCLUDE_ACTIVITY);
        quitIntentFilter.addAction(ACTION_QUIT_INCLUDE_ACTIVITY);
        quitIntentFilter.addAction(ACTION_QUIT_ALL_ACTIVITY);
        // This registration pairs with the unregister in onDestroy. LocalBroadcastManager holds
        // registered receivers, so skipping the unregister would keep this activity reachable
        // after it is destroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(quitReceiver,
                quitIntentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(quitReceiver);
    }

    /**
     * Called again on every broadcast, so the value it returns at receive time decides the match.
     */
    protected abstract String applyStoredLocale();

    /**
     * Only activities whose applyStoredLocale() equals affinity finish. A null affinity matches
     * subclasses that return null.
     */
    public static void sendQuitInclude(Context context, String affinity) {
        Intent quitIntent = new Intent(ACTION_QUIT_INCLUDE_ACTIVITY);
        quitIntent.putExtra("key_affinity", affinity);
        LocalBroadcastManager.getInstance(context).sendBroadcast(quitIntent);
    }

    public static void sendQuitAll(Context context) {
        Intent quitIntent = new Intent(ACTION_QUIT_ALL_ACTIVITY);
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .sendBroadcast(quitIntent);
    }

}
