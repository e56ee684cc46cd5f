/*
 * Lets the user edit the Twitch stream title and category for a multicast session, and optionally
 * copy the title to the other platforms. launch stores the caller's MulticastState in a static
 * field, and onCreate reads it from there. The title lives in config.platformInfo through
 * setChannelUrl, and the category lives in TwitchPrefs as JSON. showSettings records the starting
 * title, checkbox state and category label, and hasUnsavedChanges compares the current screen
 * against them. Leaving goes through exitEditor, which either closes at once or shows a
 * save/discard dialog. Saving writes everything back in saveSettings and sets RESULT_OK.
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
import com.dorvito.screen.recorder.main.account.facebook.FacebookLoginManager;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.live.platforms.multicast.MultiCastSettings;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.dorvito.screen.recorder.main.live.platforms.multicast.report.MulticastReport;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchPrefs;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchUserJson;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchgame.StreamInfo;
import com.dorvito.screen.recorder.main.live.platforms.twitch.ui.CategorySearchDialog;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.Logger;

public class MultiCastTwitchEditorActivity extends QuitReceiverActivity implements View.OnClickListener {

    /**
     * Hand-off from launch to onCreate. If the activity is recreated after this static has been
     * cleared, onCreate finds it null and finishes at once.
     */
    private static MulticastState config;

    /**
     * Checkbox state when the screen opened, compared in hasUnsavedChanges.
     */
    private boolean initialChecked = false;
    /**
     * Trimmed title length seen by the last text change. It stays -1 until the watcher first runs,
     * and the title report fires only on a step from exactly 0 to a non-zero length.
     */
    private int previousLength = -1;
    private TextView saveView;
    /**
     * Category label as first shown. A category change is detected by comparing label text, not
     * the StreamInfo object.
     */
    private String initialSummary;
    private ImageView arrowImage;
    private TextView summaryView;
    private CheckBox syncCheckBox;
    private EditText titleInput;
    private CustomDialog exitDialog;
    /**
     * Current category choice. Null means none, which also makes the arrow open the picker instead
     * of clearing.
     */
    private StreamInfo selectedCategory;


    public static void launch(Activity activity, int requestCode, MulticastState config) {
        MultiCastTwitchEditorActivity.config = config;
        Intent intent = new Intent(activity, MultiCastTwitchEditorActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a config there is nothing to edit, so the screen closes before any layout is
        // inflated.
        if (config == null) {
            finish();
            return;
        }
        setContentView(R.layout.durec_multicast_twitch_editor_activity);
        resetView();
        showSettings();
    }

    private void resetView() {
        TextView mTitle = findViewById(R.id.durec_title);
        mTitle.setText(appstacks.message.R.string.TextAppearance_MaterialComponents_Chip);
        findViewById(R.id.durec_back).setOnClickListener(this);
        saveView = findViewById(R.id.durec_save);
        saveView.setVisibility(View.VISIBLE);
        saveView.setText(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu);
        saveView.setOnClickListener(this);
    }

    private void showSettings() {
        this.arrowImage = findViewById(R.id.platform_edit_choose_item_right_arrow);
        findViewById(R.id.platform_edit_title_item_line).setVisibility(View.GONE);

        TextView mTitle = findViewById(R.id.platform_edit_choose_item_title);
        mTitle.setText(appstacks.message.R.string.TextAppearance_AppCompat_Large_Inverse);

        summaryView = findViewById(R.id.platform_edit_choose_item_summary);
        // Restores the saved category from TwitchPrefs JSON. updateCategory handles a null result
        // by showing the choose prompt.
        String s = TwitchPrefs.getInstance(this).getCategory();
        StreamInfo info = TwitchUserJson.fromJson(s);
        updateCategory(info);
        // Must run after updateCategory so that the snapshot holds the label actually shown.
        initialSummary = summaryView.getText().toString();

        syncCheckBox = findViewById(R.id.platform_edit_title_item_check_box);
        initialChecked = MultiCastSettings.getInstance(this).isTwitchApplyToAll();
        syncCheckBox.setChecked(initialChecked);
        // Writes the apply-to-all flag to MultiCastSettings on every change, separately from
        // saveSettings, so discarding edits does not undo it.
        syncCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> MultiCastSettings.getInstance(this).setTwitchApplyToAll(isChecked));

        findViewById(R.id.item_choose_game).setOnClickListener(this);
        findViewById(R.id.platform_edit_title_item_check_box_container).setOnClickListener(this);
        arrowImage.setOnClickListener(this);

        titleInput = findViewById(R.id.platform_edit_title_item_input_view);
        // Caps typed input at getMaxTitleLength, which is 100 characters.
        titleInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                getMaxTitleLength())});
        String appName = getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
        titleInput.setHint(getString(R.string.durec_live_with_app, appName));
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-reads and trims the field, so whitespace-only text counts as empty. For
                // example, clearing the field to "" and then typing "a" steps from 0 to 1 and
                // reports once; further typing does not report again.
                int newLength = titleInput.getText().toString().trim().length();
                if (previousLength == 0 && newLength != 0) {
                    MulticastReport.reportTwitchTitleClick();
                }

                previousLength = newLength;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The watcher is already attached, so this setText runs onTextChanged and sets
        // previousLength to the saved title's length. The cursor is then placed at the end.
        String title = config.platformInfo.getChannelUrl();
        if (!TextUtils.isEmpty(title)) {
            titleInput.setText(title);
            titleInput.setSelection(title.length());
        }
    }

    /**
     * Shows the category title or the choose prompt, and swaps the arrow between a detail arrow
     * and a delete icon. It also records the choice, which saveSettings uses and which decides
     * what the arrow click does.
     */
    private void updateCategory(StreamInfo info) {
        if (info == null) {
            summaryView.setText(R.string.durec_live_choose_category);
            Logger.log("mctea", "category is null.");
        } else {
            summaryView.setText(info.title);
            Logger.log("mctea", "category is " + info.title);
        }
        this.arrowImage.setImageResource(info == null ? R.drawable.durec_settings_detail_btn_selector : R.drawable.durec_live_category_delete_icon);

        selectedCategory = info;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.durec_back: {
                exitEditor();
                break;
            }
            case R.id.durec_save: {
                hideKeyboard();
                // saveSettings sets RESULT_OK before finish, so the caller sees a successful
                // result.
                saveSettings();
                finish();
                break;
            }
            // The arrow acts as a toggle: with no category it opens the picker, and with one it
            // clears the category without opening anything.
            case R.id.platform_edit_choose_item_right_arrow:
                if (selectedCategory == null) {
                    openCategoryPicker();
                } else {
                    updateCategory((StreamInfo) null);
                }
                break;
            case R.id.item_choose_game:
                openCategoryPicker();
                break;
            case R.id.platform_edit_title_item_check_box_container:
                toggleSyncCheckBox();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        exitEditor();
    }

    /**
     * Shared by the toolbar back button and the system back key. With no changes it falls through
     * to the superclass back handling, and no result is set here.
     */
    private void exitEditor() {
        hideKeyboard();

        if (hasUnsavedChanges()) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Any of three differences counts as a change: the trimmed title against the stored title, the
     * checkbox against its initial value, and the shown category label against initialSummary.
     * Picking a different category with the same title is not seen as a change.
     */
    private boolean hasUnsavedChanges() {
        return !textEquals(config.platformInfo.getChannelUrl(), getTitleText()) ||
                initialChecked != syncCheckBox.isChecked() ||
                !TextUtils.equals(initialSummary, summaryView.getText().toString());
    }

    /**
     * TextUtils.equals alone treats null and "" as different. This method makes them equal, so an
     * untouched empty field with no stored title is not reported as a change.
     */
    private boolean textEquals(String str1, String str2) {
        if (TextUtils.isEmpty(str1) && TextUtils.isEmpty(str2)) return true;
        return TextUtils.equals(str1, str2);
    }

    private String getTitleText() {
        return titleInput.getText().toString().trim();
    }

    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // titleInput is still null if this runs before showSettings.
        if (imm != null && titleInput != null) {
            imm.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
        }
    }

    /**
     * Results that are not StreamInfo are logged and ignored. The click report is sent each time
     * the picker is opened.
     */
    private void openCategoryPicker() {
        CategorySearchDialog searchDialog = new CategorySearchDialog(this);
        searchDialog.setResultCallback(gameInfo -> {
            if (gameInfo instanceof StreamInfo) {
                StreamInfo info = (StreamInfo) gameInfo;
                Logger.log("mctea", "category is " + info.title);
                updateCategory(info);
                MulticastReport.reportTwitchSelectGameSuccess();
            } else {
                Logger.log("mctea", "selected item is not GameInfo!!!");
            }
        });
        searchDialog.show();
        MulticastReport.reportTwitchSelectGameClick();
    }

    private void toggleSyncCheckBox() {
        // performClick toggles the box and fires its change listener, so tapping the container
        // behaves like tapping the box and writes the setting.
        syncCheckBox.performClick();
    }

    /**
     * The title is always stored trimmed. When apply-to-all is checked, a title that
     * filterIllegalChars would alter is not copied to other fields. Instead a toast joins one or
     * two labels chosen by isEnabled(1) and isEnabled(2), and no toast appears if neither is set.
     * The category is always written, including null after a clear.
     */
    private void saveSettings() {
        String title = getTitleText();
        config.platformInfo.setChannelUrl(title);

        if (syncCheckBox.isChecked()) {
            if (containsIllegalChars(title)) {
                boolean enableYoutube = config.isEnabled(1);
                boolean enableFacebook = config.isEnabled(2);

                String outMsg = null;
                if (enableYoutube && enableFacebook) {
                    outMsg = getString(appstacks.message.R.string.TextAppearance_Widget_AppCompat_Toolbar_Title) + ", "
                            + getString(appstacks.message.R.string.TextAppearance_AppCompat_Inverse);
                } else if (enableYoutube) {
                    outMsg = getString(appstacks.message.R.string.TextAppearance_Widget_AppCompat_Toolbar_Title);
                } else if (enableFacebook) {
                    outMsg = getString(appstacks.message.R.string.TextAppearance_AppCompat_Inverse);
                }

                if (!TextUtils.isEmpty(outMsg)) {
                    ToastUtils.show(getString(R.string.durec_multi_platform_sync_title_fail, outMsg));
                }
            } else {
                if (YouTubeLoginManager.getInstance(this).isLoggedOut()) {
                    config.platformInfo.setChannelId(title);
                }
                if (FacebookLoginManager.getInstance().isLoggedIn()) {
                    config.platformInfo.setChannelName(title);
                }
            }
        }

        StreamInfo category = this.selectedCategory;
        String json = TwitchUserJson.toJson(category);
        TwitchPrefs.getInstance(this).setCategory(json);

        setResult(RESULT_OK);
    }

    /**
     * True when filtering changes the string, that is, when the title holds any character that
     * filterIllegalChars removes.
     */
    private boolean containsIllegalChars(String title) {
        return !TextUtils.equals(title, FormatUtils.filterIllegalChars(title));
    }

    /**
     * Shared title limit across platforms: min(140, min(100, 200)) = 100.
     */
    private int getMaxTitleLength() {
        final int TWITCH_MAX_STATUS_LENGTH = 140;
        final int FACEBOOK_MAX_TITLE_LENGTH = 100;
        final int YOUTUBE_MAX_TITLE_LENGTH = 200;

        return Math.min(TWITCH_MAX_STATUS_LENGTH, Math.min(FACEBOOK_MAX_TITLE_LENGTH, YOUTUBE_MAX_TITLE_LENGTH));
    }

    /**
     * The dialog is built once, kept in exitDialog and reused; isShowing stops a second show on
     * repeated back presses. The positive button saves and then finishes. The negative button
     * finishes without saving, so RESULT_OK is never set on that path.
     */
    private void showExitDialog() {
        if (exitDialog == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
            ImageView emojiIcon = contentView.findViewById(R.id.emoji_icon);
            emojiIcon.setImageResource(R.drawable.durec_share_guide_dialog_img);
            contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
            TextView emojiMessage = contentView.findViewById(R.id.emoji_message);
            emojiMessage.setText(appstacks.message.R.string.Theme_AppCompat_Light_NoActionBar);
            exitDialog = new CustomDialog.DialogBuilder(this)
                    .setTitle(null)
                    .setView(contentView)
                    .setCancelable(true)
                    .setPositiveButton(appstacks.message.R.string.TextAppearance_Compat_Notification_Info_Media, (dialog, which) -> {
                        dialog.dismiss();
                        saveSettings();
                        MultiCastTwitchEditorActivity.this.finish();
                    })
                    .setNegativeButton(appstacks.message.R.string.TextAppearance_AppCompat_Subhead, (dialog, which) -> {
                        dialog.dismiss();

                        MultiCastTwitchEditorActivity.this.finish();
                    })
                    .create();
        }

        if (!exitDialog.isShowing()) {
            exitDialog.show();
        }
    }

    @Override
    public String getActivityAlias() {
        return "multicast_twitch_editor";
    }

    @Override
    protected String applyStoredLocale() {
        return "multicast";
    }
}
