/*
 * Shows a feedback dialog with a message box and a contact box, and on Send hands the combined
 * text to FeedBackUtils on a new background thread. The constructor fills the contact box with the
 * first Google account name, keeps Send disabled until the message has non-blank text, and starts
 * a background retry of feedback stored after earlier failures. setSource picks the analytics page
 * name used by every later reportEvent call, so it needs to be called before the user can press
 * Send. The worker thread posts 1 or 0 to resultHandler, which shows a toast and logs the outcome
 * after the dialog is already dismissed.
 */
package com.dorvito.screen.recorder.main.settings.feedback;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import appstacks.message.R;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.ToastUtils;

public class FeedBackDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private ImageView closeButton;
    private TextView titleView;
    private TextView sendButton;
    private TextView cancelButton;
    private EditText inputEditor;
    private EditText contactEditor;
    private String content;
    private String source;
    /**
     * Set only by setSource for "home" or "settings"; any other source, or no call at all, leaves
     * it at its earlier value, null by default.
     */
    private String reportPage;

    public FeedBackDialog(Context context) {
        super(context, com.dorvito.capturefree.recorder.R.style.DurecTheme_CustomDialog);

        this.context = context;
        setContentView(com.dorvito.capturefree.recorder.R.layout.durec_feedback_dialog);
        setCanceledOnTouchOutside(true);

        // Pre-fill the contact field with the first Google account, if any
        Account[] accounts = AccountManager.get(this.context).getAccountsByType("com.google");
        // Stays empty when no Google account is found, so the contact box then starts blank.
        String account = "";
        if (accounts != null && accounts.length > 0) {
            account = accounts[0].name;
        }

        titleView = (TextView) findViewById(com.dorvito.capturefree.recorder.R.id.title);
        titleView.setText(this.context.getString(R.string.Widget_MaterialComponents_Button_Icon));

        inputEditor = (EditText) findViewById(com.dorvito.capturefree.recorder.R.id.input_editor);

        contactEditor = (EditText) findViewById(com.dorvito.capturefree.recorder.R.id.et_contact_editor);

        sendButton = (TextView) findViewById(com.dorvito.capturefree.recorder.R.id.send_btn);
        sendButton.setOnClickListener(this);

        cancelButton = (TextView) findViewById(com.dorvito.capturefree.recorder.R.id.cancel_btn);
        cancelButton.setOnClickListener(this);

        contactEditor.setText(account);

        inputEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means input of only spaces or newlines keeps Send disabled; for example
                // "  " trims to length 0.
                String inputText = s.toString().trim();
                if (inputText.length() > 0) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }
        });

        closeButton = (ImageView) findViewById(com.dorvito.capturefree.recorder.R.id.dugame_feedback_close);
        closeButton.setOnClickListener(this);
        // The message box starts empty and no text change has fired yet, so Send starts off and
        // only the watcher turns it on once the user types.
        sendButton.setEnabled(false);
        // Retry sending feedback that was stored after an earlier failure
        FeedBackUtils.flushInBackground(DuRecorderApplication.getAppContext());
    }

    public void setSource(String source) {
        this.source = source;
        if (TextUtils.equals(source, "home")) {
            reportPage = "home_details";
        } else if (TextUtils.equals(source, "settings")) {
            reportPage = "settings_details";
        }
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            String content = inputEditor.getText().toString();
            String contacts = contactEditor.getText().toString();
            String contactLable = this.context.getString(R.string.Widget_MaterialComponents_Button_OutlinedButton);
            // Checks the untrimmed text; the watcher already keeps Send disabled for blank input,
            // so an enabled Send always passes this check.
            if (content.length() > 0) {
                this.content = content + " " + contactLable + contacts;
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        submitFeedback(FeedBackDialog.this.content);

                    }
                }, "FeedBack Thread").start();

                // The submit event is logged and the dialog dismissed at once, before the worker
                // finishes; the outcome arrives later through resultHandler.
                reportEvent("feedback_submit", source);
                dismiss();
            }

        } else if (v == cancelButton) {
            dismiss();
        } else if (v == closeButton) {
            dismiss();
        }
    }

    // what == 0 means the submission failed, anything else means it succeeded
    private Handler resultHandler = new Handler() {
        // The Handler is built during field initialization with no explicit Looper, so it uses the
        // Looper of the thread constructing the dialog, and this method runs there rather than on
        // the FeedBack Thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int articleId;
            if (msg.what == 0) {
                articleId = R.string.Widget_MaterialComponents_Button_TextButton;
                reportEvent("feedback_fail", source);
            } else {
                articleId = R.string.Widget_MaterialComponents_Button_TextButton_Dialog;
                reportEvent("feedback_success", source);
            }
            ToastUtils.show(context, articleId);
        }
    };

    private void submitFeedback(String content) {
        Context target = DuRecorderApplication.getAppContext();
        try {
            PackageInfo packinfo = getPackageInfo();
            // versionName and versionCode are joined with an underscore, e.g. "2.1" and 35 give
            // "2.1_35".
            String appVersion = packinfo.versionName + "_" + packinfo.versionCode;
            boolean success = FeedBackUtils.sendOrStoreFeedback(target, packinfo.packageName, appVersion, content);
            resultHandler.sendEmptyMessage(success ? 1 : 0);
        } catch (Exception e) {
            // Any exception, including one from a null PackageInfo returned by getPackageInfo, is
            // reported to the handler as failure with what 0.
            resultHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Looks up this app's own package with flags 0; returns null when the package manager reports
     * it as not found.
     */
    public PackageInfo getPackageInfo() {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo;
    }

    private void reportEvent(String event, String label) {
        // reportPage from setSource is the category and the source is the label, so each event
        // name is split per entry point.
        Analytics.logKeyValue(reportPage, event, label);
    }

}
