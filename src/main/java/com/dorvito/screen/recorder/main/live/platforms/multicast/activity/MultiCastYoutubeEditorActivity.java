/*
 * Lets the user edit YouTube settings for a multicast session: title, description, privacy status
 * and game category, plus whether the title is copied to other platforms. launch stores the
 * caller's MulticastState in a static field, and onCreate reads it from there. Title and
 * description go into config.platformInfo through setChannelId and setAvatarUrl. Privacy and
 * category go into YouTubeLiveSettings, and the category id also goes into config.youtubeLive.
 * Text watchers strip angle brackets as the user types and report the first entry.
 * hasUnsavedChanges compares against values captured in showSettings, and exitEditor either closes
 * or offers a save/discard dialog whose save path runs saveSettings.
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
import com.dorvito.capturefree.recorder.api.playlist.Playlist;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.account.facebook.FacebookLoginManager;
import com.dorvito.screen.recorder.main.account.twitch.TwitchLoginManager;
import com.dorvito.screen.recorder.main.live.platforms.multicast.MultiCastSettings;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.dorvito.screen.recorder.main.live.platforms.multicast.report.MulticastReport;
import com.dorvito.screen.recorder.main.live.platforms.multicast.ui.MulticastPlatformController;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.report.YoutubeLiveReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.privacy.PrivacyLabels;
import com.dorvito.screen.recorder.main.live.platforms.youtube.tools.ViewerFilter;
import com.dorvito.screen.recorder.main.live.platforms.youtube.ui.PrivacyDialogBuilder;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.PackageUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiCastYoutubeEditorActivity extends QuitReceiverActivity implements View.OnClickListener {

    /**
     * Set by launch and read in onCreate. If the activity is recreated after this static has been
     * cleared, onCreate sees null and finishes.
     */
    private static MulticastState config;

    private TextView saveView;
    /**
     * Built by updateTitleSuffix. Its length is reserved out of the description limit.
     */
    private String titleSuffix;
    private boolean initialChecked = false;
    /**
     * Trimmed lengths from the last text change, -1 until each watcher first runs. Reports fire
     * only on a step from exactly 0 to a non-zero length.
     */
    private int previousDescriptionLength = -1;
    private int previousTitleLength = -1;
    private CheckBox syncCheckBox;
    private CustomDialog exitDialog;

    private EditText titleInput;
    private EditText descriptionInput;

    private TextView statusView;
    private TextView categoryView;

    private ImageView arrowImage;

    /**
     * Labels captured at open time. Status and category changes are detected by comparing label
     * text.
     */
    private String initialStatus;
    private String initialCategory;

    /**
     * Stays null until the user picks in the status dialog. While it is null, saveSettings leaves
     * the stored privacy untouched.
     */
    private PrivacyDialogBuilder.SelectedItem selectedStatus;
    /**
     * Current category choice, where null means none. It decides the arrow's behaviour and the
     * title hint.
     */
    private Playlist.PlaylistItem selectedCategory;

    public static void launch(Activity activity, int requestCode, MulticastState config) {
        MultiCastYoutubeEditorActivity.config = config;
        Intent intent = new Intent(activity, MultiCastYoutubeEditorActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a config there is nothing to edit, so the screen closes before inflating a
        // layout.
        if (config == null) {
            finish();
            return;
        }
        setContentView(R.layout.durec_multicast_youtube_editor_activity);
        resetView();
        showSettings();
    }

    private void resetView() {
        TextView mTitle = findViewById(R.id.durec_title);
        mTitle.setText(appstacks.message.R.string.TextAppearance_Widget_AppCompat_Toolbar_Title);
        findViewById(R.id.durec_back).setOnClickListener(this);
        saveView = findViewById(R.id.durec_save);
        saveView.setVisibility(View.VISIBLE);
        saveView.setText(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu);
        saveView.setOnClickListener(this);
    }

    private void showSettings() {
        findViewById(R.id.platform_edit_description_item_line).setVisibility(View.GONE);

        View statusItem = findViewById(R.id.item_live_to);
        TextView mTitle = statusItem.findViewById(R.id.platform_edit_choose_item_title);
        mTitle.setText(R.string.durec_live_status);

        this.statusView = statusItem.findViewById(R.id.platform_edit_choose_item_summary);
        // The label comes from the privacy value already stored in YouTubeLiveSettings.
        statusView.setText(PrivacyLabels.getPrivacyLabel(this,
                YouTubeLiveSettings.getInstance(this).getPrivacyStatus()));
        initialStatus = statusView.getText().toString();

        View categoryItem = findViewById(R.id.item_choose_game);
        mTitle = categoryItem.findViewById(R.id.platform_edit_choose_item_title);
        mTitle.setText(appstacks.message.R.string.TextAppearance_AppCompat_Large_Inverse);

        this.arrowImage = categoryItem.findViewById(R.id.platform_edit_choose_item_right_arrow);

        this.categoryView = categoryItem.findViewById(R.id.platform_edit_choose_item_summary);
        // Loads the stored PlaylistItem. This sets selectedCategory, which updateTitleHint reads a
        // few steps later.
        updateCategory(YouTubeLiveSettings.getInstance(this).getLiveCredentials());
        initialCategory = categoryView.getText().toString();

        syncCheckBox = findViewById(R.id.platform_edit_title_item_check_box);
        initialChecked = MultiCastSettings.getInstance(this).isYoutubeApplyToAll();
        syncCheckBox.setChecked(initialChecked);
        // The apply-to-all flag is written to MultiCastSettings on every change, not deferred to
        // saveSettings.
        syncCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> MultiCastSettings.getInstance(this).setYoutubeApplyToAll(isChecked));

        statusItem.setOnClickListener(this);
        categoryItem.setOnClickListener(this);
        arrowImage.setOnClickListener(this);
        findViewById(R.id.platform_edit_title_item_check_box_container).setOnClickListener(this);

        titleInput = findViewById(R.id.platform_edit_title_item_input_view);
        titleInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                getMaxTitleLength())});
        updateTitleHint();
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Removes brackets as they are typed. For example, "a<b>" becomes "ab", a toast is
                // shown, the text is replaced and the cursor moves to the end. That setText
                // re-enters this watcher with clean text, and the outer pass then reads the
                // already filtered field.
                String filteredStr = stripAngleBrackets(s.toString());
                if (!TextUtils.equals(filteredStr, s.toString())) {
                    ToastUtils.showLong(getString(R.string.durec_rename_video_dialog_illegal_tip, "< >"));
                    titleInput.setText(filteredStr);
                    titleInput.setSelection(titleInput.length());
                }

                // The trimmed length decides whether this edit is the first non-empty title.
                int newLength = titleInput.getText().toString().trim().length();
                if (previousTitleLength == 0 && newLength != 0) {
                    MulticastReport.reportYoutubeTitleClick();
                }

                previousTitleLength = newLength;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        descriptionInput = findViewById(R.id.platform_edit_description_item_input_view);
        descriptionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same bracket stripping and first-entry report as the title field, using its own
                // length counter.
                String filteredStr = stripAngleBrackets(s.toString());
                if (!TextUtils.equals(filteredStr, s.toString())) {
                    ToastUtils.showLong(getString(R.string.durec_rename_video_dialog_illegal_tip, "< >"));
                    descriptionInput.setText(filteredStr);
                    descriptionInput.setSelection(descriptionInput.length());
                }

                int newLength = descriptionInput.getText().toString().trim().length();
                if (previousDescriptionLength == 0 && newLength != 0) {
                    MulticastReport.reportYoutubeDescClick();
                }

                previousDescriptionLength = newLength;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Must run before getMaxDescriptionLength, which reads titleSuffix. If titleSuffix were
        // still null, the reserved text would be "\n\nnull".
        updateTitleSuffix();
        final int maxContentLen = getMaxDescriptionLength();
        descriptionInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxContentLen)});

        // The title is kept in platformInfo's channel id. The watcher is attached, so this setText
        // also runs the title watcher.
        String title = config.platformInfo.getChannelId();
        if (!TextUtils.isEmpty(title)) {
            titleInput.setText(title);
            titleInput.setSelection(title.length());
        }

        // The description is kept in platformInfo's avatar URL. Unlike the title, the cursor is
        // not moved.
        String description = config.platformInfo.getAvatarUrl();
        if (!TextUtils.isEmpty(description)) {
            descriptionInput.setText(description);
        }
    }

    /**
     * 移除title和description中包含的"<"和">"字符
     */
    public String stripAngleBrackets(String expressionStr) {
        // Compiles the pattern on every call and deletes every < and > character. For example,
        // "<b>x</b>" becomes "bx/b".
        Pattern pattern = Pattern.compile("[<>]");
        Matcher matcher = pattern.matcher(expressionStr);
        return matcher.replaceAll("");
    }

    /**
     * Shows the title or the choose prompt, swaps the arrow icon and records the choice. It does
     * not touch the hint, so callers follow it with updateTitleHint.
     */
    private void updateCategory(Playlist.PlaylistItem category) {
        if (category == null) {
            categoryView.setText(R.string.durec_live_choose_category);
        } else {
            categoryView.setText(category.title);
        }
        arrowImage.setImageResource(category == null
                ? R.drawable.durec_settings_detail_btn_selector
                : R.drawable.durec_live_category_delete_icon);
        selectedCategory = category;
    }

    /**
     * Three cases: with no category, a generic hint naming the app; with a category whose
     * description ViewerFilter.isOtherViewers rejects, a hint built from the category title;
     * otherwise the hint is left unchanged.
     */
    private void updateTitleHint() {
        if (selectedCategory == null) {
            String appName = getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
            titleInput.setHint(getString(R.string.durec_live_with_app, appName));
        } else if (!ViewerFilter.isOtherViewers(selectedCategory.description)) {
            titleInput.setHint(getString(R.string.durec_youtube_live_title_with_game_category_default, selectedCategory.title, getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
        }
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
                saveSettings();
                finish();
                break;
            }
            case R.id.item_live_to:
                openStatusPicker();
                break;
            case R.id.platform_edit_choose_item_right_arrow:
                if (selectedCategory == null) {
                    openCategoryPicker();
                } else {
                    updateCategory((Playlist.PlaylistItem) null);
                    // Refreshing the hint after clearing brings back the generic app hint.
                    updateTitleHint();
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
     * Shared by the toolbar back button and the system back key. With no changes it uses the
     * superclass back handling, and no result is set here.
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
     * Any of five differences counts as a change. Title and description are compared trimmed, with
     * null and "" treated alike. Status and category are compared by their shown labels.
     */
    private boolean hasUnsavedChanges() {
        return !textEquals(config.platformInfo.getChannelId(), getTitleText()) ||
                !textEquals(config.platformInfo.getAvatarUrl(), getDescriptionText()) ||
                initialChecked != syncCheckBox.isChecked() ||
                !TextUtils.equals(initialStatus, statusView.getText().toString()) ||
                !TextUtils.equals(initialCategory, categoryView.getText().toString());
    }

    /**
     * Makes null and "" equal, which TextUtils.equals alone does not. An empty field with nothing
     * stored therefore counts as unchanged.
     */
    private boolean textEquals(String str1, String str2) {
        if (TextUtils.isEmpty(str1) && TextUtils.isEmpty(str2)) return true;
        return TextUtils.equals(str1, str2);
    }

    private String getTitleText() {
        return titleInput.getText().toString().trim();
    }

    private String getDescriptionText() {
        return descriptionInput.getText().toString().trim();
    }

    /**
     * Reserves room for two newlines plus titleSuffix inside 5000 characters. For example, a
     * 30-character suffix makes the appended text 32 long, leaving a limit of 4968.
     */
    private int getMaxDescriptionLength() {
        final int YOUTUBE_MAX_DESCRIPTION_LENGTH = 5000;

        String append = "\n\n" + titleSuffix;
        return YOUTUBE_MAX_DESCRIPTION_LENGTH - append.length();
    }

    /**
     * Combines a string resource and PackageUtils.getAppName into the suffix that shortens the
     * description limit.
     */
    private void updateTitleSuffix() {
        String app = PackageUtils.getAppName(this);
        titleSuffix = getString(R.string.durec_live_title_suffix,
                getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem), app);
    }

    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && titleInput != null) {
            imm.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
        }
    }

    /**
     * Preselects this session's earlier pick, or else the stored privacy. A pick only updates
     * selectedStatus and the label; it is written to YouTubeLiveSettings in saveSettings.
     */
    private void openStatusPicker() {
        PrivacyDialogBuilder builder = new PrivacyDialogBuilder(this);
        builder.setTitleResId(R.string.durec_live_status)
                .setDefaultValue(selectedStatus == null
                        ? YouTubeLiveSettings.getInstance(this).getPrivacyStatus()
                        : selectedStatus.privacy)
                .setItemClickListener((view, position, selected) -> {
                    selectedStatus = selected;
                    statusView.setText(selectedStatus.text);
                });
        builder.show();
        MulticastReport.reportYoutubePublicnessClick();
    }

    /**
     * Applies the picked item as the category and then refreshes the hint. The click report is
     * sent on each open.
     */
    private void openCategoryPicker() {
        MulticastPlatformController multicastPlatformController = new MulticastPlatformController(this);
        multicastPlatformController.setResultCallback(item -> {
            updateCategory((Playlist.PlaylistItem) item);
            updateTitleHint();
        });
        multicastPlatformController.show();
        YoutubeLiveReport.reportGameCategoryClick("multicase");
    }

    private void toggleSyncCheckBox() {
        // performClick toggles the box and fires its change listener, so tapping the container
        // writes the setting as well.
        syncCheckBox.performClick();
    }

    /**
     * The trimmed title is stored through setChannelId. When apply-to-all is checked, it is also
     * copied through setChannelName if FacebookLoginManager reports a login, and through
     * setChannelUrl if TwitchLoginManager does.
     */
    private void saveSettings() {
        String title = getTitleText();
        config.platformInfo.setChannelId(title);
        if (syncCheckBox.isChecked()) {
            if (FacebookLoginManager.getInstance().isLoggedIn()) {
                config.platformInfo.setChannelName(title);
            }
            if (TwitchLoginManager.getInstance().isLoggedIn()) {
                config.platformInfo.setChannelUrl(title);
            }
        }

        String description = getDescriptionText();
        config.platformInfo.setAvatarUrl(description);

        // Privacy is written only if the status dialog was used this session.
        if (selectedStatus != null) {
            YouTubeLiveSettings.getInstance(this).setPrivacyStatus(selectedStatus.privacy);
        }

        // Both branches store selectedCategory in YouTubeLiveSettings. They differ only in whether
        // the config's category id is null or the item's id.
        if (selectedCategory == null) {
            config.youtubeLive.setCategoryId(null);
            YouTubeLiveSettings.getInstance(this).setLiveCredentials(this.selectedCategory);
        } else {
            config.youtubeLive.setCategoryId(selectedCategory.id);
            YouTubeLiveSettings.getInstance(this).setLiveCredentials(this.selectedCategory);
        }

        setResult(RESULT_OK);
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
     * The dialog is built once and reused, and isShowing prevents stacking. The positive button
     * runs saveSettings and finishes. The negative button finishes without saving, so RESULT_OK is
     * not set on that path.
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

                        MultiCastYoutubeEditorActivity.this.finish();
                    })
                    .setNegativeButton(appstacks.message.R.string.TextAppearance_AppCompat_Subhead, (dialog, which) -> {
                        dialog.dismiss();

                        MultiCastYoutubeEditorActivity.this.finish();
                    })
                    .create();
        }

        if (!exitDialog.isShowing()) {
            exitDialog.show();
        }
    }

    @Override
    public String getActivityAlias() {
        return "multicast_youtube_editor";
    }

    @Override
    protected String applyStoredLocale() {
        return "multicast";
    }
}
