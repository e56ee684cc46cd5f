/*
 * Lets the user create, edit or delete one custom auto-reply: its text of up to 200 characters, an
 * on/off switch and a repeat interval from 5 to 30 minutes. The launching intent sets the mode. A
 * CustomReplyItem extra is copied into originalItem and editedItem for edit mode; without one, a
 * default item is built for add mode. The controls write into editedItem, and save or back
 * compares it with originalItem before RobotHelper updates or deletes remotely behind a loading
 * overlay. A remote success returns the item and an operation code to the caller and finishes; a
 * failure hides the overlay and shows a toast.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.RobotHelper;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.model.CustomReplyItem;
import com.dorvito.screen.recorder.main.live.tools.analytics.LiveToolsReporter;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.DuSwitchButton;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;

public class CustomReplyEditActivity extends QuitReceiverActivity implements View.OnClickListener {
    private EditText contentInput;
    private TextView countView;
    private ViewGroup loadingView;
    private DuSwitchButton statusSwitch;
    private SeekBar durationSeekBar;
    private TextView durationValueView;
    private TextView deleteButton;

    /**
     * Snapshot of the item as passed in, assigned only when loading the intent. It stays null in
     * add mode and is the baseline that hasChanges compares against.
     */
    private CustomReplyItem originalItem;
    private TextView saveButton;
    /**
     * True while a remote save or delete is pending. The callbacks set a result and finish only
     * while it is still true, so hiding the overlay with back drops a late success.
     */
    private boolean loading;
    /**
     * Working copy that the switch, the seek bar and hasChanges write into; it is what gets saved
     * and returned to the caller.
     */
    private CustomReplyItem editedItem;
    private int mode;// 1 add, 2 edit, 3 delete; returned as the result operation

    /**
     * Save button: closes the keyboard, then runs the same save path as the confirm dialog's
     * positive button.
     */
    private final View.OnClickListener saveClickListener = v -> {
        hideKeyboard();
        showSettings();
    };

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The counter is refreshed before trimming, so pasting 205 characters briefly shows
            // 205. The setText below re-enters this method and sets the count back to 200.
            updateCounter(countView, s.length(), 200);
            if (s.toString().length() > 200) {
                // Keeps the first 200 characters and puts the cursor after the last one kept.
                contentInput.setText(s.subSequence(0, 200));
                contentInput.setSelection(200);
            }
        }
    };

    /**
     * Shared save step. With no changes it just finishes; with changes but empty trimmed text it
     * keeps the screen open and shows a toast; otherwise it shows the overlay and saves, and the
     * outcome arrives later in saveItemRemote's callback.
     */
    private void showSettings() {
        if (hasChanges()) {
            if (TextUtils.isEmpty(getInputText())) {
                ToastUtils.show(R.string.durec_robot_reply_content_empty_text);
            } else {
                showLoading();
                saveItemRemote(editedItem);
            }
        } else {
            finish();
        }
        Logger.d("cstmrplydtctvty", "item = " + editedItem.toString());
    }

    @Override
    protected String applyStoredLocale() {
        return "youtube";
    }

    /**
     * Runs the confirmed delete: it shows the overlay and asks RobotHelper to remove the reply
     * with editedItem's id.
     */
    private void unregisterQuitReceiver() {
        showLoading();
        deleteItemRemote(this.editedItem.replyId);
        Logger.d("cstmrplydtctvty", "item = " + editedItem.toString());
    }

    @Override
    public String getActivityAlias() {
        return "CustomReplyEditActivity";
    }

    private String getInputText() {
        if (contentInput != null && contentInput.getText() != null) {
            return contentInput.getText().toString().trim();
        }
        return "";
    }

    /**
     * The caller reads the item and operation code from the reply_extra_item and
     * reply_extra_operation extras, which are delivered once finish follows.
     */
    private void setResultWithOperation(int operation) {
        Intent intent = new Intent();
        intent.putExtra("reply_extra_item", editedItem);
        intent.putExtra("reply_extra_operation", operation);
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Copies the trimmed input into editedItem first, so the comparison and any later save use the
     * current text. In add mode originalItem is null, which under the equals contract makes every
     * new item count as changed.
     */
    private boolean hasChanges() {
        editedItem.content = getInputText();
        return !editedItem.equals(originalItem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_custom_reply_edit_activity);

        initToolbar();

        loadIntentItem(this.getIntent());
        LiveToolsReporter.reportCustomReplyEditShow(mode == 1);

        contentInput = (EditText) findViewById(R.id.textInputView);
        countView = (TextView) findViewById(R.id.textCountView);
        loadingView = (ViewGroup) findViewById(R.id.save_content_loading_view);
        statusSwitch = (DuSwitchButton) findViewById(R.id.reply_content_status_switch);
        durationSeekBar = (SeekBar) findViewById(R.id.custom_reply_duration_seekbar);
        durationValueView = (TextView) findViewById(R.id.custom_reply_current_value);
        deleteButton = (TextView) findViewById(R.id.custom_reply_delete_btn);
        deleteButton.setVisibility(mode == 2 ? View.VISIBLE : View.INVISIBLE);
        contentInput.addTextChangedListener(textWatcher);

        // A new item starts switched on, matching createDefaultItem. The listener is attached
        // after this call, so the initial state is not written into editedItem.
        statusSwitch.setChecked(originalItem == null || originalItem.enabled);
        statusSwitch.setOnCheckedChangeListener((compoundButton, enabled) -> editedItem.enabled = enabled);

        // Progress 0 to 25 maps to 5 to 30 minutes through progressToMinutes.
        durationSeekBar.setMax(25);
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                durationValueView.setText(String.valueOf(progressToMinutes(progress)) + "min");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // editedItem.interval changes only when the user releases the thumb. The
                // setProgress call below does not write it, so an untouched bar keeps the original
                // interval.
                editedItem.interval = minutesToMillis(progressToMinutes(seekBar.getProgress()));
                Logger.d("cstmrplydtctvty", "progress val save to edit item");
            }
        });

        // Converts the stored interval back to a bar index. The default 600000 ms rounds to 10
        // minutes, giving index 5 and a label of 10min; an interval under 5 minutes clamps to
        // index 0, shown as 5min.
        int defaultIndex = Math.max(0, millisToMinutes(originalItem == null
                ? 600000L
                : originalItem.interval) - 5);
        durationSeekBar.setProgress(defaultIndex);
        durationValueView.setText(String.valueOf(progressToMinutes(defaultIndex)) + "min");

        deleteButton.setOnClickListener(this);

        // Content is null in add mode; bindInitialText then leaves the field empty and shows a
        // count of zero.
        bindInitialText(contentInput, countView, 200, originalItem == null
                ? null
                : originalItem.content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        contentInput.postDelayed(this::showKeyboard, 200);
    }

    private void createDefaultItem() {
        editedItem = new CustomReplyItem();
        // The current time in milliseconds becomes the new reply's id, which deleteReply later
        // receives.
        editedItem.replyId = System.currentTimeMillis();
        editedItem.enabled = true;
        editedItem.interval = 600000L;
        mode = 1;
    }

    private void loadIntentItem(Intent intent) {
        if (intent != null) {
            Parcelable item = intent.getParcelableExtra("reply_extra_item");
            // An extra that is missing or is not a CustomReplyItem falls back to add mode. Two
            // separate copies are made so that the edited one can be compared with the original
            // later.
            if (item instanceof CustomReplyItem) {
                originalItem = new CustomReplyItem((CustomReplyItem) item);
                editedItem = new CustomReplyItem((CustomReplyItem) item);
                mode = 2;
            } else {
                createDefaultItem();
            }
        } else {
            createDefaultItem();
        }
    }

    private void bindInitialText(EditText inputView, TextView countView, int maxCount, String text) {
        if (inputView == null || countView == null) {
            return;
        }

        int currentCount = 0;
        if (!TextUtils.isEmpty(text)) {
            // Text longer than maxCount is cut before display, matching the limit the text watcher
            // enforces while typing. Setting the text also fires that watcher, since it is already
            // attached.
            if (text.length() > maxCount) {
                text = text.substring(0, maxCount);
            }
            inputView.setText(text);
            currentCount = text.length();
            inputView.setSelection(currentCount);
        }
        updateCounter(countView, currentCount, maxCount);
    }

    private void updateCounter(TextView countView, int currentCount, int maxCount) {
        if (countView == null) {
            return;
        }
        countView.setText(getResources().getString(R.string.durec_reply_content_text_counts, currentCount, maxCount));
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Back first cancels a pending wait by hiding the overlay. Only when nothing is loading does
     * it offer the unsaved-changes dialog or finish.
     */
    private void handleBack() {
        if (isLoading()) {
            hideLoading();
        } else if (hasChanges()) {
            showConfirmDialog(true);
        } else {
            finish();
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.durec_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        TextView titleView = (TextView) findViewById(R.id.durec_title);
        titleView.setText(R.string.durec_reply_content);

        findViewById(R.id.durec_back).setOnClickListener(v -> {
            hideKeyboard();
            handleBack();
        });

        saveButton = (TextView) findViewById(R.id.durec_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu);
        saveButton.setOnClickListener(this.saveClickListener);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && contentInput != null) {
            imm.showSoftInput(contentInput, 0);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && contentInput != null) {
            imm.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
        }
    }

    /**
     * Launch helper: a null item omits the extra, which opens the screen in add mode, and the
     * result comes back to the given activity under requestCode.
     */
    public static void start(Activity activity, CustomReplyItem item, int requestCode) {
        Intent intent = new Intent(activity, CustomReplyEditActivity.class);
        if (item != null) {
            intent.putExtra("reply_extra_item", item);
        }
        activity.startActivityForResult(intent, requestCode);
    }


    /**
     * With tips true this is the unsaved-changes prompt: positive saves through showSettings,
     * negative finishes without saving. With tips false it is the delete confirmation: positive
     * deletes, negative only closes the dialog.
     */
    protected void showConfirmDialog(final boolean tips) {
        View promptView = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView dialogImg = (ImageView) promptView.findViewById(R.id.emoji_icon);
        dialogImg.setImageResource(R.drawable.durec_share_guide_dialog_img);

        promptView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView messageView = (TextView) promptView.findViewById(R.id.emoji_message);
        messageView.setText(tips ? appstacks.message.R.string.Theme_AppCompat_Light_NoActionBar : R.string.durec_robot_reply_content_delete_text);

        CustomDialog.DialogBuilder dialogBuilder = new CustomDialog.DialogBuilder(this);
        dialogBuilder.setTitle(null)
                .setView(promptView)
                .setCancelable(true)
                .setPositiveButton(tips ? appstacks.message.R.string.TextAppearance_Compat_Notification_Info_Media : appstacks.message.R.string.TextAppearance_AppCompat_Body2,
                        (dialog, which) -> {
                            dialog.dismiss();
                            if (tips) {
                                showSettings();
                            } else {
                                unregisterQuitReceiver();
                            }
                        })
                .setNegativeButton(tips ? appstacks.message.R.string.TextAppearance_AppCompat_Subhead : appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown,
                        (dialog, which) -> {
                            dialog.dismiss();
                            if (tips) {
                                finish();
                            }

                        }).create().show();
    }

    private void showLoading() {
        if (!loading) {
            loading = true;
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        if (loading) {
            loading = false;
            loadingView.setVisibility(View.GONE);
        }
    }

    private boolean isLoading() {
        return loading;
    }

    private void saveItemRemote(CustomReplyItem save) {
        RobotHelper.updateCustomReply(save, new RobotHelper.UpdateReplyCallback() {
            @Override
            public void onSuccess() {
                // Logs a switch change only when the saved state differs from the starting one. A
                // new item starts enabled, so it counts only when saved disabled; an edited item
                // counts when its flag no longer matches the original.
                if ((originalItem == null && !editedItem.enabled)
                        || (originalItem != null && originalItem.enabled != editedItem.enabled)) {
                    LiveToolsReporter.reportCustomReplyOpenStateToggle(editedItem.enabled);
                }
                // Finishes only if the screen is still waiting and the activity is alive. If back
                // already hid the overlay, the remote save stands but no result is set.
                if (isLoading() && !isFinishing() && !isDestroyed()) {
                    setResultWithOperation(mode);
                    LiveToolsReporter.reportCustomMessageSuccess();
                    finish();
                }
            }

            @Override
            public void onFailure(String message) {
                // Failure hides the overlay whether or not it was still shown, and keeps the
                // screen open for another try.
                if (!isFinishing() && !isDestroyed()) {
                    hideLoading();
                    ToastUtils.show(R.string.durec_robot_custom_content_save_failed);
                }
            }
        });
    }

    private void deleteItemRemote(long saveId) {
        RobotHelper.deleteReply(saveId, new RobotHelper.DeleteReplyCallback() {
            @Override
            public void onSuccess() {
                // The delete success is reported even when the screen no longer waits for it; only
                // the result and finish depend on the loading flag.
                LiveToolsReporter.reportDeleteCustomMessageSuccess();
                if (isLoading() && !isFinishing() && !isDestroyed()) {
                    // mode becomes 3 so the caller is told the item was deleted.
                    mode = 3;
                    setResultWithOperation(mode);
                    finish();
                }
            }

            @Override
            public void onFailure(String message) {
                if (!isFinishing() && !isDestroyed()) {
                    hideLoading();
                    ToastUtils.show(appstacks.message.R.string.Theme_Design_Light_BottomSheetDialog);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == deleteButton) {
            Logger.d("cstmrplydtctvty", "delete");
            showConfirmDialog(false);
        }
    }

    private int millisToMinutes(long millis) {
        if (millis <= 0) {
            return 0;
        }
        // Rounds half up: 90000 ms is 1.5 minutes, plus 0.5 gives 2.0, which truncates to 2.
        return (int) (millis * 1.0f / (60 * 1000) + 0.5f);
    }

    // Seek bar progress 0 stands for 5 minutes
    private int progressToMinutes(int progress) {
        return progress + 5;
    }

    private long minutesToMillis(int minutes) {
        if (minutes <= 0) {
            return 0;
        }
        // Int arithmetic; within the bar's range minutes is at most 30, which gives 1800000.
        return minutes * 60 * 1000;
    }
}
