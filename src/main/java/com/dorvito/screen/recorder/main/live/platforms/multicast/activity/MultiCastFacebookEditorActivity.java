/*
 * Edits the Facebook title and audience for a multicast session whose MulticastState is handed
 * over through a static field by start(). onCreate builds the action bar and form, pre-fills the
 * title from platformInfo, and loads the last saved audience from FbLivePrefs. Title and audience
 * edits are held in fields until saveSettings writes the title to platformInfo and the audience to
 * FbLivePrefs, then sets RESULT_OK. The Save button or the confirm dialog's positive button calls
 * it. Leaving by back runs hasChanged against the values captured at load time and asks before
 * discarding. The apply-to-all checkbox differs: every toggle is written to MultiCastSettings at
 * once.
 */
package com.dorvito.screen.recorder.main.live.platforms.multicast.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.account.twitch.TwitchLoginManager;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbJsonUtil;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookPage;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookProfile;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.PrivacyLabels;
import com.dorvito.screen.recorder.main.live.platforms.facebook.target.TargetDialog;
import com.dorvito.screen.recorder.main.live.platforms.multicast.MultiCastSettings;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.dorvito.screen.recorder.main.live.platforms.multicast.report.MulticastReport;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.ui.target.SubTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MultiCastFacebookEditorActivity extends QuitReceiverActivity  implements View.OnClickListener {

    private TextView mSaveText;
    /**
     * Starts at -1 so neither the pre-fill nor the first keystroke counts as going from empty to
     * non-empty; only a later change from a trimmed length of 0 to a non-zero length reports a
     * title click.
     */
    private int lastLength = -1;

    private EditText mInputView;

    /**
     * Apply-to-all value as read at start, used by hasChanged to detect a toggle.
     */
    private boolean mChecked = false;
    private CheckBox mCheckBox;
    private CustomDialog mConfirmDialog;

    /**
     * Set by start() before the activity is created and read in onCreate. Opening the activity any
     * other way (a restart after the process died) leaves this null, and the screen closes.
     */
    private static MulticastState platformSelection;
    /**
     * Pending audience selection: the parsed stored target, the object chosen in TargetDialog, or
     * the string "EVERYONE" when no page matches.
     */
    private Object tempAudienceValue;
    /**
     * true when a page was chosen. saveSettings then writes only the live target; false also
     * writes a privacy value. loadLastAudienceType always sets it during onCreate.
     */
    private Boolean tempAudiencePublic;
    /**
     * Audience label as shown at load time; hasChanged compares the current label against it.
     */
    private String mTempAudienceText;
    /**
     * Created lazily and replaced when the dialog reports loaded pages, so reopening the dialog
     * reuses the pages already fetched.
     */
    private List<SubTarget> mAudienceList;
    private TextView mAudienceTypeText;

    /**
     * The state is passed through the static field rather than Intent extras, so it lives only as
     * long as the process.
     */
    public static void start(Activity activity, int requestCode, MulticastState platformSelection) {
        MultiCastFacebookEditorActivity.platformSelection = platformSelection;
        Intent intent = new Intent(activity, MultiCastFacebookEditorActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (platformSelection == null) {
            finish();
            return;
        }
        setContentView(R.layout.durec_multicast_facebook_editor_activity);
        initActionbar();
        initSettings();
        // Must run after initSettings, because it writes into mAudienceTypeText, which
        // initSettings looks up.
        loadLastAudienceType();

    }

    private void initActionbar() {
        TextView titleText = (TextView) findViewById(R.id.durec_title);
        titleText.setText(appstacks.message.R.string.TextAppearance_AppCompat_Inverse);
        findViewById(R.id.durec_back).setOnClickListener(this);

        mSaveText = (TextView) findViewById(R.id.durec_save);
        mSaveText.setVisibility(View.VISIBLE);
        mSaveText.setText(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu);
        mSaveText.setOnClickListener(this);
    }


    private void initSettings() {
        findViewById(R.id.platform_edit_title_item_line).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.platform_edit_choose_item_title)).setText(R.string.durec_live_status);
        mAudienceTypeText = (TextView) findViewById(R.id.platform_edit_choose_item_summary);
        mCheckBox = (CheckBox) findViewById(R.id.platform_edit_title_item_check_box);
        // Captured before the listener is attached, so the stored value reflects the state on
        // entry.
        mChecked = MultiCastSettings.getInstance(this).isFacebookApplyToAll();
        mCheckBox.setChecked(mChecked);
        // Persists every toggle immediately; discarding changes in the confirm dialog does not
        // undo it.
        mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> MultiCastSettings.getInstance(MultiCastFacebookEditorActivity.this).setFacebookApplyToAll(isChecked));
        findViewById(R.id.item_live_to).setOnClickListener(this);
        findViewById(R.id.platform_edit_title_item_check_box_container).setOnClickListener(this);
        mInputView = (EditText) findViewById(R.id.platform_edit_title_item_input_view);
        // Caps the title at getMaxLength() characters, which works out to 100.
        mInputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getMaxLength())});
        mInputView.setHint(appstacks.message.R.string.Widget_Design_TabLayout);
        mInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Calling setText inside the watcher fires it again; the second pass finds no
                // brackets, so the recursion stops after one round. For example, typing "a<b>"
                // becomes "ab" with the cursor at the end.
                String input = stripAngleBrackets(s.toString());
                if (!TextUtils.equals(input, s.toString())) {
                    ToastUtils.showLong(getString(R.string.durec_rename_video_dialog_illegal_tip, "< >"));
                    mInputView.setText(input);
                    mInputView.setSelection(mInputView.length());
                }
                int curLen = mInputView.getText().toString().trim().length();
                if (lastLength == 0 && curLen != 0) {
                    MulticastReport.reportFacebookTitleClick();
                }
                lastLength = curLen;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }


        });
        // Setting the saved title here also runs the watcher once, which records its trimmed
        // length in lastLength.
        String liveRoom = platformSelection.platformInfo.getChannelName();
        if (!TextUtils.isEmpty(liveRoom)) {
            mInputView.setText(liveRoom);
            mInputView.setSelection(liveRoom.length());
        }

    }

    /**
     * Removes every '<' and '>' character, e.g. "<Live>" becomes "Live"; the pattern is compiled
     * again on each call.
     */
    public String stripAngleBrackets(String title) {
        Pattern pattern = Pattern.compile("[<>]");
        return pattern.matcher(title).replaceAll("");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The toolbar back button takes the same confirm-or-leave path as the system back key,
            // while Save saves and finishes without asking.
            case R.id.durec_back:
                unregisterQuitReceiver();
                break;
            case R.id.durec_save:
                hideKeyboard();
                saveSettings();
                finish();
                break;
            case R.id.item_live_to:
                showPrivacyDialog();
                break;
            case R.id.platform_edit_title_item_check_box_container:
                toggleCheckBox();
                break;
        }

    }

    @Override
    public void onBackPressed() {
        unregisterQuitReceiver();
    }

    /**
     * Hides the keyboard first, then either shows the save prompt or falls through to the
     * superclass back handling when nothing changed.
     */
    private void unregisterQuitReceiver() {
        hideKeyboard();
        if (hasChanged())
            showSaveConfirmDialog();
        else
            super.onBackPressed();
    }

    /**
     * The result is true if any of three things changed: the trimmed title against the stored
     * channel name, the checkbox against its entry value, or the audience label against its
     * load-time text.
     */
    private boolean hasChanged() {
        return !isSameText(platformSelection.platformInfo.getChannelName(), mInputView.getText().toString().trim())
                || mChecked != mCheckBox.isChecked()
                || !TextUtils.equals(mTempAudienceText, mAudienceTypeText.getText().toString());
    }

    /**
     * Treats null and "" as equal, so a missing channel name and an empty field count as
     * unchanged; otherwise it compares the strings exactly.
     */
    private boolean isSameText(String previousText, String editText) {
        if (TextUtils.isEmpty(previousText) && TextUtils.isEmpty(editText)) {
            return true;
        }
        return TextUtils.equals(previousText, editText);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && mInputView != null) {
            imm.hideSoftInputFromWindow(mInputView.getWindowToken(), 0);
        }

    }


    /**
     * Opens the target picker with the pending selection and any cached page list, and reports the
     * click.
     */
    private void showPrivacyDialog() {
        TargetDialog targetDialog = new TargetDialog(this, platformSelection.facebookLive, tempAudienceValue);
        targetDialog.setListener(privacyCallback);
        targetDialog.setPageItems(getAudienceList());
        targetDialog.show();
        MulticastReport.reportFacebookPublicnessClick();
    }

    private List<SubTarget> getAudienceList() {
        if (mAudienceList == null) {
            mAudienceList = new ArrayList<>();
        }
        return mAudienceList;
    }

    /**
     * Each selection only updates the pending value, its public flag and the label; nothing is
     * persisted until saveSettings. Group callbacks leave the selection untouched.
     */
    private TargetDialog.TargetListener privacyCallback = new TargetDialog.TargetListener() {
        @Override
        public void onRefresh() {
        }

        @Override
        public void onPageSelected(Object data, String text) {
            tempAudienceValue = data;
            tempAudiencePublic = true;
            mAudienceTypeText.setText(text);
        }

        @Override
        public void onGroupSelected(Object data, String text) {
        }

        @Override
        public void onUserSelected(Object data, String text) {
            tempAudienceValue = data;
            tempAudiencePublic = false;
            mAudienceTypeText.setText(text);
        }

        @Override
        public void onNoMatchingPage() {
            // With no matching page, the selection falls back to the "EVERYONE" privacy string,
            // saved as a non-page audience.
            tempAudienceValue = "EVERYONE";
            tempAudiencePublic = false;
            mAudienceTypeText.setText(PrivacyLabels.getPrivacyLabel(MultiCastFacebookEditorActivity.this, "EVERYONE"));
        }

        @Override
        public void onPagesLoaded(List<SubTarget> subTargets) {
            mAudienceList = subTargets;

        }

        @Override
        public void onGroupChosen(FacebookProfile profile) {
        }
    };

    /**
     * Maps the stored target JSON to a label. A page shows its name and is marked public. A plain
     * string shows its privacy label. A profile or anything unparsed shows the "EVERYONE" label.
     * The label and the parsed target become the baseline for hasChanged and the default for
     * saveSettings.
     */
    private void loadLastAudienceType() {
        Object target = FbJsonUtil.parseTargetJson(FbLivePrefs.getInstance(this).getLiveTarget());
        if (target instanceof FacebookPage) {
            FacebookPage page = (FacebookPage) target;
            mAudienceTypeText.setText(page.name);
            tempAudiencePublic = true;
        } else if (target instanceof FacebookProfile) {
            mAudienceTypeText.setText(PrivacyLabels.getPrivacyLabel(this, "EVERYONE"));
            tempAudiencePublic = false;
        } else if (target instanceof String) {
            mAudienceTypeText.setText(PrivacyLabels.getPrivacyLabel(this, (String) target));
            tempAudiencePublic = false;
        } else {
            mAudienceTypeText.setText(PrivacyLabels.getPrivacyLabel(this, "EVERYONE"));
            tempAudiencePublic = false;
        }
        mTempAudienceText = mAudienceTypeText.getText().toString();
        tempAudienceValue = target;
    }


    /**
     * Uses FbJsonUtil.defaultTargetJson() when the target cannot be turned into JSON, so a
     * non-null string is always stored.
     */
    private String toJsonString(Object target) {
        JSONObject json = FbJsonUtil.toTargetJson(target);
        return json != null ? json.toString() : FbJsonUtil.defaultTargetJson();
    }

    /**
     * performClick flips the box and fires its change listener, so tapping the container also
     * persists the value.
     */
    private void toggleCheckBox() {
        mCheckBox.performClick();
    }


    /**
     * Stores the trimmed title as the channel name. With apply-to-all checked, the same text is
     * also written to the channel id or URL depending on the YouTube and Twitch login checks. The
     * audience is written only when tempAudiencePublic is set: a page saves just the target, and
     * anything else saves the privacy string and the target. Callers finish the activity
     * afterwards.
     */
    private void saveSettings() {
        String videoTitle = getInputText();
        platformSelection.platformInfo.setChannelName(videoTitle);
        if (mCheckBox.isChecked()) {
            if (YouTubeLoginManager.getInstance(this).isLoggedOut()) {
                platformSelection.platformInfo.setChannelId(videoTitle);
            }
            if (TwitchLoginManager.getInstance().isLoggedIn()) {
                platformSelection.platformInfo.setChannelUrl(videoTitle);
            }
        }
        if (tempAudiencePublic != null) {
            if (tempAudiencePublic) {
                FbLivePrefs.getInstance(this).setLiveTarget(toJsonString(tempAudienceValue));
            } else {
                FbLivePrefs.getInstance(this).setPrivacy((String) tempAudienceValue);
                FbLivePrefs.getInstance(this).setLiveTarget(toJsonString(tempAudienceValue));
            }
        }
        setResult(RESULT_OK);
    }

    private String getInputText() {
        return mInputView.getText().toString().trim();
    }

    /**
     * Math.min(100, 140) gives 100, and Math.min(200, 100) leaves 100.
     */
    private int getMaxLength() {
        return Math.min(200, Math.min(100, 140));
    }

    /**
     * Built once and reused. The positive button saves and finishes, the negative button finishes
     * without saving, and the isShowing check keeps a second back press from stacking another
     * dialog.
     */
    private void showSaveConfirmDialog() {
        if (null == mConfirmDialog) {
            View view = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
            ((ImageView) view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_share_guide_dialog_img);
            view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
            TextView emojiView = (TextView) view.findViewById(R.id.emoji_message);
            emojiView.setText(appstacks.message.R.string.Theme_AppCompat_Light_NoActionBar);
            mConfirmDialog = new CustomDialog.DialogBuilder(this).setTitle(null).setView(view).setCancelable(true)
                    .setPositiveButton(appstacks.message.R.string.TextAppearance_Compat_Notification_Info_Media, (dialog, which) -> {
                        dialog.dismiss();
                        saveSettings();
                        finish();
                    }).setNegativeButton(appstacks.message.R.string.TextAppearance_AppCompat_Subhead, (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    }).create();
        }
        if (!mConfirmDialog.isShowing()) {
            mConfirmDialog.show();
        }
    }

    @Override
    public String getActivityAlias() {
        return "multicast_facebook_editor";
    }

    @Override protected String applyStoredLocale() {
        return "multicast";
    }
}
