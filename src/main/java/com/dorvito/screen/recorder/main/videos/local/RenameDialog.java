/*
 * Builds a rename prompt around a single text field. The constructor inflates the layout, wires up
 * the editor and adds two buttons, and the positive button hands the field's current text to the
 * registered RenameListener. While the user types, a watcher removes characters that
 * sanitizeFileName rejects and disables the positive button whenever the field is empty. Callers
 * create the dialog, register a listener with setRenameListener and preload the current name with
 * showName.
 */
package com.dorvito.screen.recorder.main.videos.local;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.misc.RecordingUtils;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;

public class RenameDialog extends CustomDialog {

    private EditText nameEditor;
    private RenameListener renameListener;

    public RenameDialog(Context context) {
        super(context);
        // The view is inflated with a null parent, so explicit layout params are set next to make
        // it fill the dialog's width and wrap its height.
        View view = LayoutInflater.from(context).inflate(R.layout.durec_rename_dialog_layout, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setupNameEditor(view);
        setCustomView(view);
        // The listener is read when the button is clicked, not here, so setRenameListener may be
        // called after construction; with no listener set, the typed text is simply dropped.
        setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = nameEditor.getText().toString();
                        if (renameListener != null) {
                            renameListener.onRenamed(text);
                        }
                    }
                });
        setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, null);
        setCanceledOnTouchOutside(true);
    }

    private void setupNameEditor(View view) {
        nameEditor = view.findViewById(R.id.et_name_editor);
        nameEditor.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @SuppressLint("StringFormatInvalid")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Compares the text with its sanitized form, and the field is replaced only when
                // they differ. Calling setText fires this watcher again with the new text, which
                // is reset again only if sanitizing changes it once more. The cursor is then moved
                // to the end of the replaced text.
                String after = RecordingUtils.sanitizeFileName(s.toString());
                if (!TextUtils.equals(after, s.toString())) {
                    ToastUtils.showLong(getContext().getString(R.string.durec_rename_video_dialog_illegal_tip,
                            "* \\ / \" : ? | < >"));
                    nameEditor.setText(after);
                    nameEditor.setSelection(nameEditor.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString();
                // Runs after every change, including replacements from onTextChanged and showName,
                // so an empty field always leaves the inherited positive button disabled.
                positiveButton.setEnabled(content.length() > 0);
            }
        });

        nameEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Asks the window to keep the soft keyboard shown whenever the editor gains
                    // focus, as it does in showName.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    /**
     * Setting the text runs the watcher, so an illegal preloaded name is sanitized and a toast is
     * shown. selectAll makes the first keystroke replace the whole name.
     */
    public void showName(String fileName) {
        nameEditor.setText(fileName);
        nameEditor.setFocusable(true);
        nameEditor.setFocusableInTouchMode(true);
        nameEditor.requestFocus();
        nameEditor.selectAll();
    }

    public void setRenameListener(RenameListener listener) {
        // A null argument is ignored and keeps any previously set listener.
        if (listener != null) {
            renameListener = listener;
        }
    }

    public interface RenameListener {

        void onRenamed(String newName);
    }
}
