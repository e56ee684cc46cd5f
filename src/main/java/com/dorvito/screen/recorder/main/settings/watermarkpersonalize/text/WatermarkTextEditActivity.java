/*
 * Text entry screen for a watermark. It opens with the "extra_text" extra and keeps the save
 * button enabled only while the field holds non-blank text. On save it returns the typed text to
 * its caller under the same key with RESULT_OK. A TextWatcher drives the save button and reports
 * entry into an empty field, using wasEmpty and skipNextChange so the prefill from onCreate is not
 * reported. The back arrow first hides the soft keyboard if it is open and closes the screen only
 * when it is not.
 */
package com.dorvito.screen.recorder.main.settings.watermarkpersonalize.text;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.WatermarkReporter;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.WatermarkSettings;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

public class WatermarkTextEditActivity extends BaseActivity {
    private EditText editText;
    /**
     * Set when a change starts from an empty field; cleared only when an entry is reported.
     */
    private boolean wasEmpty;
    /**
     * Set in onCreate so afterTextChanged skips reporting for the prefill; cleared by the first
     * change that leaves non-blank text.
     */
    private boolean skipNextChange;
    private TextView saveButton;

    private void setSaveEnabled(boolean enabled) {
        saveButton.setEnabled(enabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_activity_watermark_edit_text);
        applyStoredLocale();
        editText = (EditText) findViewById(R.id.textInputView);
        editText.addTextChangedListener(textWatcher);
        editText.requestFocus();

        String initText = getIntent().getStringExtra("extra_text");
        if (!TextUtils.isEmpty(initText)) {
            // Must be set before setText, which runs the watcher at once. For prefill "abc",
            // beforeTextChanged sees "" and sets wasEmpty, and afterTextChanged skips the report
            // and clears this flag. wasEmpty stays set, so the user's next non-blank edit reports.
            skipNextChange = true;
            editText.setText(initText);
            editText.setSelection(initText.length());
        }
        setSaveEnabled(!TextUtils.isEmpty(initText));
    }

    /**
     * Sets up the toolbar title, back arrow and save button; saveButton is assigned here, so this
     * must run before setSaveEnabled.
     */
    private void applyStoredLocale() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.durec_toolbar);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        TextView title = (TextView) findViewById(R.id.durec_title);
        title.setText(appstacks.message.R.string.Base_Widget_AppCompat_CompoundButton_CheckBox);
        View backArrow = findViewById(R.id.durec_back);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resetView()) {
                    showSettings();
                } else {
                    finish();
                }
            }
        });
        saveButton = findViewById(R.id.durec_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu);
        saveButton.setOnClickListener(saveClickListener);
    }

    // True while the soft keyboard takes up part of the screen
    private boolean resetView() {
        Rect displayFrame = new Rect();
        findViewById(android.R.id.content).getGlobalVisibleRect(displayFrame);
        // On a 2000 px screen the limit is 1800, so a visible height of 1200 px counts as keyboard
        // open.
        return displayFrame.height() < DeviceRomUtils.getRealScreenHeight(this) * 0.9f;
    }

    private void showSettings() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The keyboard is hidden through the edit field's window token; the screen stays open.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent result = new Intent();
            // The text is returned untrimmed, leading and trailing spaces included.
            result.putExtra("extra_text", editText.getText().toString());
            setResult(RESULT_OK, result);
            WatermarkReporter.reportTextOk(WatermarkSettings.isLive() ? "live" : "record");
            finish();
        }
    };

    public static void startWithoutText(Activity context, int requestCode) {
        // Passing null leaves the extra out, so the field starts empty with save disabled.
        startWithText(context, null, requestCode);
    }

    public static void startWithText(Activity context, String text, int requestCode) {
        Intent intent = new Intent(context, WatermarkTextEditActivity.class);
        if (text != null) {
            intent.putExtra("extra_text", text);
        }
        context.startActivityForResult(intent, requestCode);
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Only marks the field as empty; this callback never clears the flag.
            if (TextUtils.isEmpty(s)) {
                wasEmpty = true;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Whitespace-only text counts as empty and disables save.
            if (TextUtils.isEmpty(s.toString().trim())) {
                setSaveEnabled(false);
            } else {
                setSaveEnabled(true);
                if (wasEmpty && !skipNextChange) {
                    WatermarkReporter.reportTextEnter(WatermarkSettings.isLive() ? "live" : "record");
                    wasEmpty = false;
                }
                if (skipNextChange) {
                    skipNextChange = false;
                }
            }
        }
    };

    @Override
    public String getActivityAlias() {
        return "WatermarkTextEditActivity";
    }
}
