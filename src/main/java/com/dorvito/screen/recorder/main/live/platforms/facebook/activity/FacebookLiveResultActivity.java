/*
 * Shows a dialog summing up a finished Facebook live broadcast, with a thumbnail, watch and
 * comment counts, and a play button that opens the broadcast link in an app that can view it. The
 * static start method puts the link, thumbnail URL and counts into intent extras and sends
 * analytics reports; onCreate reads the same extras back under the same keys and builds the dialog
 * from them. Any dismissal of the dialog finishes the activity, so the activity lasts only as long
 * as the dialog.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;

public class FacebookLiveResultActivity extends QuitReceiverActivity {
    private CustomDialog resultDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without an intent there are no extras to show, so the activity closes before any dialog
        // is built.
        if (intent == null) {
            finish();
            return;
        }

        String sourceUrl = intent.getStringExtra("playUrl");
        String sourceThumb = intent.getStringExtra("thumbUrl");
        // Missing count extras default to 0, so the dialog then shows "0".
        int watchCount = intent.getIntExtra("watchCount", 0);
        int commentCount = intent.getIntExtra("commentCount", 0);
        resultDialog = new CustomDialog(this);
        resultDialog.setTitleText(getString(R.string.durec_live_ended));
        resultDialog.setContentHeight(-2);
        resultDialog.setView(createDialogView(this, sourceUrl, sourceThumb, watchCount, commentCount));
        resultDialog.setCloseButtonVisible(true);
        resultDialog.setCanceledOnTouchOutside(true);
        // Outside touches and the play button both dismiss the dialog, and this listener finishes
        // the activity on any dismissal.
        resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        resultDialog.setTitleVisibility(0);
        resultDialog.show();
    }

    /**
     * Inflates and fills the dialog body. The play button opens the link first and then dismisses,
     * which also finishes the activity through the dismiss listener. The counts are turned into
     * strings before setText, because TextView.setText(int) would treat an int as a resource id.
     */
    private View createDialogView(final Context context, final String sourceUrl, String sourceThumb, int watchCount, int commentCount) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.durec_live_fb_result_dialog, null);
        dialogView.findViewById(R.id.play_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPlayUrl(context, sourceUrl);
                resultDialog.dismiss();
            }
        });

        ImageView sourceThumbView = dialogView.findViewById(R.id.thumb);
        // Glide's memory cache and disk cache are both off here, so the thumbnail is fetched again
        // on every show; the same drawable stands in while it loads and if it fails.
        ImageLoader.with(context).load(sourceThumb).skipMemoryCache(true).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .placeholder(R.drawable.durec_livetool_noti_pressed).error(R.drawable.durec_livetool_noti_pressed).into(sourceThumbView);
        ((TextView) dialogView.findViewById(R.id.watch_count)).setText("" + watchCount);
        ((TextView) dialogView.findViewById(R.id.comment_count)).setText("" + commentCount);
        return dialogView;
    }


    /**
     * An empty or null link shows a toast instead. Otherwise an ACTION_VIEW intent for the parsed
     * URI is started, and any exception, such as no app being able to handle it, is only logged.
     */
    private void openPlayUrl(Context context, String sourceUrl) {
        if (!TextUtils.isEmpty(sourceUrl)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(sourceUrl);
                intent.setData(uri);
                startActivity(intent);
            } catch (Exception e) {
                Logger.d("fblresult", "view url error " + sourceUrl);
            }
        } else {
            ToastUtils.show(appstacks.message.R.string.Widget_AppCompat_Light_ActionBar_TabBar_Inverse);
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        resultDialog.dismiss();
    }

    /**
     * The extra keys here must match those read in onCreate, and FLAG_ACTIVITY_NEW_TASK lets
     * callers pass a context that is not an activity. The four reports go out right after the
     * start request; the counts are sent as decimal strings, so 42 becomes "42".
     */
    public static void start(Context context, String playUrl, String thumb, int watchCount, int commentCount) {
        Intent resultIntent = new Intent(context, FacebookLiveResultActivity.class);
        resultIntent.putExtra("playUrl", playUrl);
        resultIntent.putExtra("thumbUrl", thumb);
        resultIntent.putExtra("watchCount", watchCount);
        resultIntent.putExtra("commentCount", commentCount);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(resultIntent);

        LiveReport.reportSingleLiveFinish("Facebook");
        LiveReport.reportLiveLink("Facebook", playUrl);
        LiveReport.reportLiveVisitors("Facebook", Integer.toString(watchCount));
        LiveReport.reportLiveComments("Facebook", Integer.toString(commentCount));
    }

    @Override
    public String getActivityAlias() {
        return "FacebookLiveResultActivity";
    }

    @Override
    protected String applyStoredLocale() {
        return "facebook";
    }
}
