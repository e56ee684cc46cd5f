/*
 * Rate-limits subscribe actions per channel and shows a warning dialog when a subscribe is
 * refused. showFrequentWarning asks a limiter backed by preferences whether this channel may be
 * subscribed now. The check itself records the attempt, so each call counts as one subscribe. An
 * allowed call returns true with no UI; a refused call shows the dialog and returns false. The
 * limiter keeps one comma-separated entry per channel and rewrites it on every check.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.monitor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.prefs.BasePrefs;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.utils.Logger;

public class SubscribeDialogs {

    public static boolean showFrequentWarning(Context context, String channelId) {
        // The dialog needs an Activity context, so this check runs before the limiter is touched
        // or any attempt is recorded.
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("You must use a context instance of Activity");
        }

        boolean allow = SubscribeLimiter.getInstance(context).allowSubscribe(channelId);
        if (allow) {
            return true;
        }


        View layout = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);
        ((ImageView) layout.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_delete_dialog_icon);
        layout.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) layout.findViewById(R.id.emoji_message)).setText(R.string.durec_subscribe_operations_frequent_warning);
        new CustomDialog.DialogBuilder(context)
                .setTitle(null)
                .setView(layout)
                .setCancelable(true)
                .setPositiveButton(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu, (di, i) -> {
                    di.dismiss();
                })
                .show();
        // Returns false once the dialog is shown; its positive button only dismisses it.
        return false;
    }



    /**
     * Process-wide singleton whose getPreferences override names the "sp_sublimit" file; getString
     * and putString come from BasePrefs.
     */
    private static class SubscribeLimiter extends BasePrefs {
        private static SubscribeLimiter instance;
        private Context context;

        /**
         * Double-checked creation: the first caller's context is kept and later contexts are
         * ignored.
         */
        public static SubscribeLimiter getInstance(Context context) {
            if (instance == null) {
                synchronized (SubscribeLimiter.class) {
                    if (instance == null) {
                        instance = new SubscribeLimiter(context);
                    }
                }
            }
            return instance;
        }

        private SubscribeLimiter(Context context) {
            // Holds the application context when one exists, so the singleton does not keep the
            // first caller's Activity alive.
            Context ac = context.getApplicationContext();
            this.context = ac != null ? ac : context;
        }

        @Override
        protected SharedPreferences getPreferences() {
            return context.getSharedPreferences("sp_sublimit", Context.MODE_PRIVATE);
        }

        /**
         * 每个频道保存为"限制开始时间,订阅时间,..."，限制开始时间小于等于0表示未被限制。
         * a. 被限制后1小时内不允许订阅，超过1小时重新开始记录；
         * b. 未被限制时，如果最近5分钟内已有2次订阅，则开始限制订阅。
         */
        boolean allowSubscribe(String channelId) {
            // Trace for a fresh channel. With no stored value, "0,now" is saved and the call is
            // allowed. A second call within five minutes counts one recent record, saves "0,t1,t2"
            // and is still allowed. A third call counts two and is refused.
            long now = System.currentTimeMillis();
            String key = "k_sclp_" + channelId;// records of subscribe limit per channel
            String value = getString(key, null);
            String[] validSubscribeRecords = new String[]{Long.toString(now)};
            // Written back as the first field. A value above 0 means refused, and it holds the
            // time the hour-long block started.
            long replyAfter = 0;
            if (!TextUtils.isEmpty(value)) {
                String[] allSubscribeRecord = value.split(",");
                long firstSubscribeDate = 0;
                if (allSubscribeRecord.length > 0) {
                    try {
                        firstSubscribeDate = Long.parseLong(allSubscribeRecord[0]);
                        if (firstSubscribeDate > 0) {
                            long eclipsedTime = now - firstSubscribeDate;
                            // A negative elapsed time, as when the clock moves backwards, falls to
                            // the reset branch and is allowed.
                            if (eclipsedTime <= 60 * 60 * 1000 && eclipsedTime >= 0) {
                                Logger.log("sulc", "已被限制订阅");
                                // While blocked, the records and the same start time are written
                                // back unchanged, so repeated attempts do not extend the block.
                                validSubscribeRecords = allSubscribeRecord;
                                replyAfter = firstSubscribeDate;
                            } else {
                                // 超过限制，允许正常订阅
                                validSubscribeRecords = new String[]{Long.toString(now)};
                                Logger.log("sulc", "超过限制时间，可以继续订阅");
                            }
                        } else {
                            // Scans from the newest record backwards and stops at index 0, which
                            // is the block field, or at the first record older than 300000 ms. For
                            // example, with "0,1000,200000" and now = 250000, both records are
                            // recent and count is 2.
                            int count = 0;
                            // 数一下最近5分钟内订阅了几次，达到2次就限制订阅
                            for (int i = allSubscribeRecord.length - 1;
                                 i > 0 && now - Long.parseLong(allSubscribeRecord[i]) <= 5 * 60 * 1000; i--) {
                                count++;
                            }

                            if (count >= 2L) {
                                Logger.log("sulc", "超过最短时间内订阅次数限制，限制订阅");
                                // On refusal only the block field, now, is stored. The next check
                                // finds it above 0 and blocks for an hour from this moment.
                                validSubscribeRecords = null;
                                replyAfter = now;
                            } else {
                                // Keeps just the recent records plus now; with count at most 1
                                // here, no more than two timestamps are stored while allowed.
                                validSubscribeRecords = new String[count + 1];
                                if (count > 0) {
                                    System.arraycopy(allSubscribeRecord, allSubscribeRecord.length - count, validSubscribeRecords, 0, count);
                                }
                                validSubscribeRecords[validSubscribeRecords.length - 1] = Long.toString(now);
                                // firstSubscribeDate is 0 or below on this path, so the call is
                                // allowed.
                                replyAfter = firstSubscribeDate;
                            }
                        }
                    } catch (NumberFormatException e) {
                        // 结构有问题，走重新开始
                        validSubscribeRecords = new String[]{Long.toString(now)};
                        // A bad first field leaves firstSubscribeDate at 0. A bad later record can
                        // only be parsed when firstSubscribeDate is 0 or below. So this path
                        // always allows and restarts the list at now.
                        replyAfter = firstSubscribeDate;
                    }
                }
            }

            // save back
            StringBuilder sb = new StringBuilder();
            // The block field is written first so that it is index 0 on the next read.
            sb.append(Long.toString(replyAfter));

            if (validSubscribeRecords != null) {
                for (String record : validSubscribeRecords) {
                    sb.append(",").append(record);
                }
            }
            putString("k_sclp_" + channelId, sb.toString());

            // Allowed exactly when no block start time was set during this call.
            return replyAfter <= 0;
        }
    }

}
