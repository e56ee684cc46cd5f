/*
 * Top-of-screen notice that SceneGuideChecker builds with the category text and type. It inflates
 * the shared notice layout with the title hidden and the content text set. A click on the whole
 * view or on its small button opens the app, cancels the scene guide notification, dismisses the
 * dialog and reports the click for its type.
 */
package com.dorvito.screen.recorder.main.scene.guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.ui.NoticeDialog;
import com.dorvito.screen.recorder.ui.notification.NotificationHelper;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

public class SceneGuideDialog extends NoticeDialog implements View.OnClickListener {
    private String content;
    private TextView contentView;
    private String type;

    public SceneGuideDialog(Context context, String content, String type) {
        super(context);
        this.content = content;
        this.type = type;
        // Display duration handed to NoticeDialog, which controls how it is used.
        setDuration(5000);
        setContentView(createView());
    }

    private View createView() {
        View view = LayoutInflater.from(context).inflate(R.layout.durec_cust_notic_normal_layout, null);
        // The top padding is half the status bar height; a 48 px bar gives 24 px.
        view.findViewById(R.id.durec_cn_normal_layout).setPadding(0, DeviceRomUtils.getStatusBarHeight(context) / 2, 0, 0);
        // -1 is opaque white in ARGB.
        view.setBackgroundColor(-1);
        view.setOnClickListener(this);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        contentView = (TextView) view.findViewById(R.id.durec_cn_content);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the text is 13 sp.
        contentView.setTextSize(2, 13.0f);
        contentView.setText(content);

        // 8 is View.GONE, which hides the title.
        view.findViewById(R.id.durec_cn_title).setVisibility(8);

        TextView toButton = (TextView) view.findViewById(R.id.durec_cn_small_button);
        toButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        DuRecorderModules.launchApp(DuRecorderApplication.getAppContext(), true);
        // Cancels notifications of type "SCENE_GUIDE", so the guide does not stay in the
        // notification shade after the click.
        NotificationHelper.cancelByType(context.getApplicationContext(), "SCENE_GUIDE");
        dismiss();

        SceneGuideChecker.reportClick(type);
    }

    @Override
    protected String getName() {
        return "进入三方app的场景化弹窗";
    }
}
