/*
 * Shows a dialog for entering a caption's text together with its start and end times, and reports
 * the result through a CaptionEditCallback. The confirm button checks the input in order: the text
 * must not be empty, start must be before end, and the caption must last at least 1000 ms. Only
 * when every check passes does it set confirmed, call onConfirm and dismiss the dialog. Any other
 * dismissal reaches onCancel through the dismiss listener. Because confirmed is only ever set to
 * true, a dialog that was confirmed once will not report a cancel later, so the caller should set
 * the callback before show and build a new dialog for each edit.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.edit.timepicker.TimePickerView;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;

public class CaptionEditDialog {
    private CustomDialog dialog;

    private CaptionEditCallback callback;
    private Context context;
    /**
     * Read by the dismiss listener so that a dismissal caused by a successful confirm is not also
     * reported as a cancel.
     */
    private boolean confirmed;

    private TextView titleView;
    private TimePickerView startPicker;
    private TimePickerView endPicker;
    private EditText editText;

    /**
     * Shared by both time pickers: it hides the soft keyboard as soon as either picker starts
     * scrolling, so the keyboard does not cover the wheels.
     */
    private TimePickerView.TimeScrollListener scrollListener = new TimePickerView.TimeScrollListener() {
        @Override
        public void onScrollStart() {
            InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 2);
        }

        @Override
        public void onScrollEnd() {

        }
    };

    public CaptionEditDialog(Context context) {
        this.context = context;

        dialog = new CustomDialog(context);
        View view = LayoutInflater
                .from(context.getApplicationContext())
                .inflate(R.layout.durec_caption_add_or_edit, null);
        dialog.setView(view);
        bindViews(view);

        dialog.setShowButtons(false);
        dialog.setCanceledOnTouchOutside(true);
        // Runs for every dismissal: the negative button, a touch outside the dialog, the back key,
        // and the confirm path.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!confirmed && callback != null) {
                    callback.onCancel();
                }
            }
        });

        int cellHeight = context.getResources().getDimensionPixelSize(com.calrevel.R.dimen.search_go_btn);
        int labelHeight = context.getResources().getDimensionPixelSize(com.calrevel.R.dimen.spread);
        int gap = context.getResources().getDimensionPixelSize(com.calrevel.R.dimen.search_mag_icon);
        // The content height is the sum of 4 gaps, 3 cells and 2 labels. For example, gap 8, cell
        // 48 and label 20 px give 32 + 144 + 40 = 216 px.
        int height = gap * 4 + cellHeight * 3 + labelHeight * 2;
        dialog.setContentHeight(height);
    }

    private void bindViews(View view) {
        titleView = (TextView) view.findViewById(R.id.durec_caption_dialog_title);
        titleView.setText(appstacks.message.R.string.Base_Widget_AppCompat_ButtonBar_AlertDialog);
        editText = (EditText) view.findViewById(R.id.durec_caption_dialog_edittext);
        // Gaining focus switches the dialog window to keep the keyboard visible. The window can be
        // null before the dialog is shown, hence the check.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Window win = dialog.getWindow();
                    if (win != null) {
                        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });
        // On press this stops the parent from intercepting touches, so the text field can scroll
        // its own content, and it restores interception on release. Returning false leaves normal
        // EditText handling in place.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        view.findViewById(R.id.durec_caption_dialog_edittext_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        startPicker = (TimePickerView) view.findViewById(R.id.start_time_picker);
        startPicker.setOnTimeScrollingListener(scrollListener);
        endPicker = (TimePickerView) view.findViewById(R.id.end_time_picker);
        endPicker.setOnTimeScrollingListener(scrollListener);
        view.findViewById(R.id.neg_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.pos_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editText.getText().toString();
                // When a check fails, a toast is shown and the method returns without dismissing,
                // so the dialog stays open for correction.
                if (TextUtils.isEmpty(text)) {
                    ToastUtils.show(appstacks.message.R.string.Widget_AppCompat_ButtonBar_AlertDialog);
                    return;
                }
                long start = startPicker.getTime();
                long end = endPicker.getTime();
                if (start >= end) {
                    ToastUtils.showLong(R.string.durec_subtitles_time_warn);
                    return;
                }

                //a caption must last at least one second
                if (start + 1000L > end){
                    // For example, start 5000 and end 5800 give 6000 > 5800, so the prompt is
                    // shown. End 6000 would pass.
                    ToastUtils.showLong(R.string.durec_subtitle_duration_limit_prompt);
                    return;
                }

                // Set before onConfirm and dismiss so that the dismiss listener, which runs during
                // dismiss, already sees the confirmation.
                confirmed = true;
                if (callback != null) {
                    callback.onConfirm(text, start, end);
                }
                dialog.dismiss();
            }
        });
    }

    public void setTitle(int hint){
        setTitle(context.getResources().getString(hint));
    }

    public void setTitle(String hint){
        if (titleView != null){
            titleView.setText(hint);
        }

    }
    /**
     * The hour, minute and second values are narrowed to int before they reach the picker.
     */
    public void setStartTime(long hour, long minute, long second) {
        startPicker.setRange((int) hour, (int) minute, (int) second);
    }

    public void setEndTime(long hour, long minute, long second) {
        endPicker.setRange((int) hour, (int) minute, (int) second);
    }

    /**
     * The text must be non-null, because its length is used to move the cursor to the end of the
     * new text.
     */
    public void setEditorText(String text){
        if (editText != null){
            editText.setText(text);
            editText.setSelection(text.length());
            editText.invalidate();
        }
    }

    public void setCallback(CaptionEditCallback callback) {
        this.callback = callback;
    }

    public void show() {
        dialog.show();
    }

    /**
     * onConfirm always receives non-empty text with start + 1000 <= end in picker time units.
     * onCancel fires for every other dismissal.
     */
    public interface CaptionEditCallback {
        void onConfirm(String text, long start, long end);
        void onCancel();
    }

}
