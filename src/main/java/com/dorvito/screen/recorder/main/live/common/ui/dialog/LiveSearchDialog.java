/*
 * Base for a search dialog with a text box, a search button, a spinner, a result list and an
 * empty-state view inside a CustomDialog. Subclasses set the resource ids in initContext, run the
 * query in search and show outcomes through showState and resultCallback. The search button and
 * the keyboard search key both go through performSearch, which calls beforeSearch, drops blank
 * input, switches to the loading state and passes the trimmed text to search. The view fields are
 * assigned only in show, so any member that uses them needs show to have run first.
 */
package com.dorvito.screen.recorder.main.live.common.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.utils.Logger;

public abstract class LiveSearchDialog implements View.OnClickListener {

    /**
     * Which of the three views showState leaves visible: result list, spinner or empty view.
     */
    public enum SearchState {
        LOADING,
        NORMAL,
        EMPTY
    }

    protected Context context;
    protected EditText searchInput;
    protected View searchButton;
    protected ProgressBar loadingView;
    protected RecyclerView resultList;
    protected View emptyView;
    protected TextView emptyPromptText;
    private ImageView emptyIcon;
    /**
     * Resource ids; a value of 0 or less keeps the layout's own text, hint or icon, and titleRes
     * falls back to a fixed string.
     */
    protected int titleRes;
    protected int promptRes;
    protected int searchHintRes;
    protected int emptyIconRes;
    protected CustomDialog dialog;

    public LiveSearchDialog(Context context) {
        this.context = context;
        // Called from this constructor, before any subclass constructor body or subclass field
        // initializer runs, so a subclass field assigned in initContext can be overwritten
        // afterwards by that field's own initializer.
        initContext(context);
    }

    protected abstract void initContext(Context context);

    public void show() {
        // Each call inflates a new layout and builds a new CustomDialog, replacing the view fields
        // and dialog left by any earlier call.
        View contentView = LayoutInflater.from(context).inflate(R.layout.durec_live_add_group_dialog, null);
        bindViews(contentView);

        dialog = new CustomDialog(context);
        dialog.setTitle(titleRes > 0 ? titleRes : appstacks.message.R.string.Base_Widget_AppCompat_Button_Borderless);
        dialog.setCustomView(contentView);
        dialog.setContentPadding(0, 0, 0, 0);
        dialog.setTitleVisible(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        // Dismissal is routed to onDialogDismissed so subclasses can override it; the base version
        // only logs.
        dialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onDialogDismissed(dialog);
                    }
                });
        if (promptRes > 0) {
            emptyPromptText.setText(promptRes);
        }
        if (searchHintRes > 0) {
            searchInput.setHint(searchHintRes);
        }
        if(emptyIconRes > 0) {
            emptyIcon.setImageResource(emptyIconRes);
        }
        dialog.show();
    }

    protected void onDialogDismissed(DialogInterface dialog) {
        Logger.debug("lisedialog", "LiveSearchDialog dismiss...");
    }

    private void bindViews(View contentView) {
        searchInput = (EditText) contentView.findViewById(R.id.add_group_edit_text);
        searchButton = contentView.findViewById(R.id.add_group_search);
        searchButton.setOnClickListener(this);
        loadingView = (ProgressBar) contentView.findViewById(R.id.add_group_loading);
        resultList = (RecyclerView) contentView.findViewById(R.id.add_group_recycler_view);
        resultList.setLayoutManager(new LinearLayoutManager(context));
        emptyView = contentView.findViewById(R.id.add_group_empty_view);
        emptyPromptText = (TextView) contentView.findViewById(R.id.search_empty_prompt_text);
        emptyIcon = (ImageView) contentView.findViewById(R.id.live_search_empty_icon);
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The dialog field is read when focus arrives; show assigns it right after
                    // bindViews and before showing. On focus the soft keyboard is forced to stay
                    // visible for this window.
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // beforeTextChanged runs before the edit is applied, so getText still holds the
                // old text. The hook therefore fires whenever an edit starts from an empty box,
                // such as the first typed character.
                if(TextUtils.isEmpty(searchInput.getText())) {
                    onSearchTextCleared();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is consumed; returning false leaves every other
                // action to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });
    }

    protected void onSearchTextCleared() {
        Logger.debug("lisedialog", "onSearchContentChanged");
    }

    private void performSearch() {
        // beforeSearch runs even when the input turns out to be blank and no search follows.
        beforeSearch();
        String text = searchInput.getEditableText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // The loading state is set before search is called, so a result delivered synchronously
        // can still switch to NORMAL or EMPTY afterwards. The list is scrolled back to the top for
        // the new results.
        showState(SearchState.LOADING);
        resultList.scrollToPosition(0);
        search(text);
    }

    @Override
    public void onClick(View v) {
        if (v == searchButton) {
            performSearch();
        }
    }

    protected abstract void search(String key);

    protected abstract void beforeSearch();

    protected void showState(SearchState state) {
        // Each state shows exactly one of the three views and removes the other two with GONE.
        resultList.setVisibility(state == SearchState.NORMAL ? View.VISIBLE : View.GONE);
        loadingView.setVisibility(state == SearchState.LOADING ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state == SearchState.EMPTY ? View.VISIBLE : View.GONE);
    }

    protected void hideKeyboard() {
        // Uses the window token of searchInput, so show must have run first.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    public interface ResultCallback {
        void onResult(Object result);
    }

    protected ResultCallback resultCallback;

    public void setResultCallback(ResultCallback callback) {
        this.resultCallback = callback;
    }
}
