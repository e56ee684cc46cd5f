/*
 * Shows a themed dialog with a title, an optional subtitle and one text field, configured through
 * Builder. An InputValidator decides whether Send is enabled as the text changes, whether a sent
 * value is accepted, and how accepted text is rewritten. The rewritten text becomes what the field
 * shows the next time the dialog opens. The default validator accepts everything unchanged.
 */
package com.dorvito.screen.recorder.main.donation.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;

@SuppressWarnings("UnusedReturnValue")
public class EditDialog extends Dialog implements View.OnClickListener {
    private TextView cancelButton, sendButton;
    private EditText input;
    /**
     * Last accepted text, written back into the field on every show, so text typed before a cancel
     * is discarded.
     */
    private String text;
    private InputValidator validator = new InputValidator();

    private EditDialog(Context context, String title, String subtitle, int inputType, String value,
                       InputValidator validator, boolean adjustSoftInput) {
        super(context, R.style.DurecTheme_CustomDialog);
        // A null validator keeps the permissive default instead of causing a failure on first use.
        if (validator != null) {
            this.validator = validator;
        }
        setContentView(R.layout.durec_single_edittext_dialog);
        setCanceledOnTouchOutside(true);
        TextView addressTitle = (TextView) findViewById(R.id.title);
        TextView addressSubtitle = (TextView) findViewById(R.id.sub_title);
        input = (EditText) findViewById(R.id.input_editor);

        addressTitle.setText(title);
        // An empty or null subtitle hides its row.
        if (TextUtils.isEmpty(subtitle)) {
            addressSubtitle.setVisibility(View.GONE);
        } else {
            addressSubtitle.setVisibility(View.VISIBLE);
            addressSubtitle.setText(subtitle);
        }
        input.setInputType(inputType);
        this.text = value;

        sendButton = (TextView) findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        cancelButton = (TextView) findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checked after every edit, so a validator can keep Send disabled while the
                // text is unusable.
                sendButton.setEnabled(EditDialog.this.validator.canEnableSend(s.toString()));
            }
        });
        // String.valueOf turns a null value into the string "null" before this first check.
        sendButton.setEnabled(this.validator.canEnableSend(String.valueOf(value)));
        if (adjustSoftInput) {
            // Asks for the soft keyboard to appear when the dialog window gains focus.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    public void show() {
        input.setText(text);
        // Puts the cursor after the restored text.
        input.setSelection(input.length());
        super.show();
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            String value = input.getText().toString();
            // A rejected value leaves the dialog open with the typed text; only accepted text is
            // formatted, stored and dismissed.
            if (validator.isValid(value)) {
                text = validator.format(value);
                dismiss();
            }
        } else if (v == cancelButton) {
            dismiss();
        }
    }

    public static class Builder {
        private String title = "";
        private String subtitle = "";
        private int inputType = InputType.TYPE_CLASS_TEXT;
        private String value = "";
        /**
         * With no setters called, the dialog has an empty title, a hidden subtitle, plain text
         * input and an accept-all validator.
         */
        private InputValidator validator = new InputValidator();
        private boolean adjustSoftInput = false;
        private final Context context;


        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setInputType(int inputType) {
            this.inputType = inputType;
            return this;
        }

        public Builder setValue(String value) {
            this.value = value;
            return this;
        }

        public Builder setValidator(InputValidator validator) {
            this.validator = validator;
            return this;
        }

        public Builder setAdjustSoftInput(boolean adjustSoftInput) {
            this.adjustSoftInput = adjustSoftInput;
            return this;
        }

        public EditDialog build() {
            return new EditDialog(context, title, subtitle, inputType, value, validator, adjustSoftInput);
        }

    }

    /**
     * Base validator that accepts any value, always enables Send and returns text unchanged;
     * callers override only the methods they need.
     */
    public static class InputValidator {
        public boolean isValid(String value) {
            return true;
        }

        public boolean canEnableSend(String value) {
            return true;
        }

        public String format(String value) {
            return value;
        }
    }
}
