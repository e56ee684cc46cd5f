/*
 * Lets the user enter or edit one RTMP server entry (URL, stream key typed into the password
 * field, and a display name) and save it through ServerManagerViewModel. onCreate sets up views
 * and listeners. It then fills the form from a parcelable passed in the intent or, when the kecsi
 * flag is set, from the selected server once the view model's list arrives. The first text item on
 * the clipboard is cached in clipboardText and offered as a one-tap paste chip under each field; a
 * clipboard listener, focus listeners and text watchers keep those chips current. Saving validates
 * the URL, may first warn once that the URL names a platform the app streams to directly, and then
 * finishes; pressing back asks for confirmation when the fields differ from serverInfo.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.ui;

import android.arch.lifecycle.ViewModelProviders;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.appops.FlavorHelper;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.ui.select.LiveStartHelper;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfo;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.settings.RtmpLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.settings.RtmpReporter;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.viewmodel.ServerManagerViewModel;
import com.dorvito.screen.recorder.main.settings.DUFAQActivity;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.FontTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditServerActivity extends QuitReceiverActivity implements View.OnClickListener {
  /**
   * Opens an empty form for a new server; FLAG_ACTIVITY_NEW_TASK lets this overload be called from
   * a Context that is not an Activity.
   */
  public static void start(Context context, String source) {
    Intent intent = new Intent(context, EditServerActivity.class);
    intent.putExtra("source", source);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /**
   * Opens the form filled from data, which onCreate treats as an already saved server; unlike the
   * first overload, it sets no new-task flag.
   */
  public static void start(Context context, RtmpServerInfo data, String source) {
    Intent intent = new Intent(context, EditServerActivity.class);
    intent.putExtra("data", data);
    intent.putExtra("source", source);
    context.startActivity(intent);
  }

  /**
   * With the kecsi extra, onCreate loads the selected server once the view model reports a
   * non-empty list, and saving also opens RTMPLiveCreateActivity.
   */
  public static void startWithKecsi(Context context, String source) {
    Intent intent = new Intent(context, EditServerActivity.class);
    intent.putExtra("kecsi", true);
    intent.putExtra("source", source);
    context.startActivity(intent);
  }

  private EditText urlInput;
  private EditText passwordInput;
  private EditText customNameInput;

  private FontTextView urlErrorView;
  private FontTextView saveView;
  private TextView clipboardUrlView;
  private TextView clipboardPasswordView;

  private String urlText;//server url
  private String passwordText;
  private String customNameText;

  /**
   * Number formatted into the default-name hint: the stored custom name id for a saved server,
   * otherwise the view model's next sort order.
   */
  private int serverIndex;
  private boolean kecsiMode = false;
  /**
   * True once showSettings has filled the form; saveServer then leaves the entry's custom name id
   * and state as they were.
   */
  private boolean hasSavedServer = false;
  /**
   * True when the observed server list is null or empty; the new entry is then saved with state 1
   * and the live-create page opens.
   */
  private boolean isFirstServer = false;
  private String source = "entrance";

  /**
   * Text of the first clip item, or null when that item has no text; it keeps its previous value
   * when the clip is null or has no items.
   */
  private String clipboardText;

  private RtmpServerInfo serverInfo;

  private ClipboardManager clipboardManager;

  private ServerManagerViewModel viewModel;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.durec_rtmp_edit_server_layout);
    // Sets the toolbar title and the back and FAQ buttons; it must run after setContentView
    // because it looks up views in that layout.
    unregisterQuitReceiver();
    urlInput = findViewById(R.id.et_rtmp_url);
    passwordInput = findViewById(R.id.et_rtmp_password);
    clipboardUrlView = findViewById(R.id.tv_rtmp_url_clipboard);
    clipboardPasswordView = findViewById(R.id.tv_rtmp_psw_clipboard);
    customNameInput = findViewById(R.id.et_rtmp_custom_name);
    urlErrorView = findViewById(R.id.tv_rtmp_url_error);
    saveView = findViewById(R.id.tv_save);
    saveView.setOnClickListener(this);
    clipboardUrlView.setOnClickListener(this);
    clipboardPasswordView.setOnClickListener(this);
    findViewById(R.id.iv_rtmp_url_del).setOnClickListener(this);
    findViewById(R.id.iv_rtmp_psw_del).setOnClickListener(this);
    clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    // Registered here and removed in onDestroy; the refresh right after fills clipboardText before
    // any focus or text event can read it.
    clipboardManager.addPrimaryClipChangedListener(clipboardListener);
    refreshClipboard();
    urlInput.setOnFocusChangeListener(urlFocusListener);
    passwordInput.setOnFocusChangeListener(passwordFocusListener);
    urlInput.setSelectAllOnFocus(true);
    passwordInput.setSelectAllOnFocus(true);
    // The watchers are attached before showSettings calls setText, so filling the form also runs
    // them and updates the chip visibility.
    urlInput.addTextChangedListener(urlWatcher);
    passwordInput.addTextChangedListener(passwordWatcher);

    kecsiMode = getIntent().getBooleanExtra("kecsi", false);
    // getParcelableExtra returns null when no "data" extra was passed, which selects the
    // new-server branch.
    serverInfo = getIntent().getParcelableExtra("data");
    if (serverInfo != null) {
      showSettings();
    } else {
      serverInfo = new RtmpServerInfo();
      hasSavedServer = false;
    }
    viewModel = ViewModelProviders.of(this).get(ServerManagerViewModel.class);
    // The observer can fire more than once. Each emission recomputes isFirstServer and
    // serverIndex, and in kecsi mode every non-empty emission reloads the form from the selected
    // server.
    viewModel.getServers().observe(this, serverInfos -> {
      int size = serverInfos != null ? serverInfos.size() : 0;
      isFirstServer = size == 0;
      if (kecsiMode && size > 0) {
        serverInfo = viewModel.findSelected(serverInfos);
        showSettings();
      }
      // For example, a saved entry with custom name id 3 gets a hint formatted with 3, while a new
      // entry takes whatever nextSortOrder returns.
      if (hasSavedServer) {
        serverIndex = serverInfo.getCustomNameId();
      } else {
        serverIndex = viewModel.nextSortOrder(serverInfos);
      }
      // saveServer falls back to this hint as the name when the name field is left blank.
      String hint = getString(R.string.durec_rtmp_server_custom_config, serverIndex);
      customNameInput.setHint(hint);
    });

    source = getIntent().getStringExtra("source");
    RtmpReporter.reportEditPageShow(source);
  }

  /**
   * Selects the whole URL and shows the URL paste chip as if the field were focused; the chip
   * shows only if clipboardText is non-empty.
   */
  private void showSettings() {
    passwordInput.setText(serverInfo.getPassword());
    urlInput.setText(serverInfo.getServerUrl());
    customNameInput.setText(serverInfo.getName());
    hasSavedServer = true;
    urlInput.setSelection(0, urlInput.getText().length());
    updateUrlClipboardVisibility(true);
  }

  /**
   * The URL chip shows only when the field is focused and the clipboard holds text, and each
   * showing is reported.
   */
  private void updateUrlClipboardVisibility(boolean focused) {
    if (focused) {
      if (!TextUtils.isEmpty(clipboardText)) {
        clipboardUrlView.setVisibility(View.VISIBLE);
        RtmpReporter.reportShortcutPasteShow("rtmp");
        return;
      }
    }
    clipboardUrlView.setVisibility(View.GONE);
  }

  private void unregisterQuitReceiver() {
    ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_rtmp_edit_server_title);
    findViewById(R.id.durec_back).setOnClickListener(this);
    ImageView faq = findViewById(R.id.durec_fun);
    faq.setImageResource(R.drawable.durec_revenue_detail_toolbar_rule_icon);
    faq.setOnClickListener(this);
    faq.setVisibility(View.VISIBLE);
  }

  @Override
  public void onClick(final View clickedView) {
    if (clickedView.getId() == R.id.durec_back) {
      onBackPressed();
    } else if (clickedView.getId() == R.id.tv_save) {
      // saveServer reads urlText rather than the field, so it has to be set here; the dialog's
      // save-anyway path relies on this same value.
      urlText = urlInput.getText().toString().trim();

      // The platform check runs only under the China flavor and only until a warning has been
      // shown once; after that, Save goes straight to saveServer.
      if (FlavorHelper.shouldUseChinaFlavor(this) && !hasShownWarning) {
        // Builds a case-insensitive alternation. "facebook" is always included and the other names
        // depend on preferences; with only YouTube enabled, the pattern is "facebook|youtube".
        String platformsStr = "facebook";
        if (AppPreferences.getInstance(this).isYoutubeLoginEnabled()) {
          platformsStr += "|" + "youtube";
        }
        if (AppPreferences.getInstance(this).isReEnabled()) {
          platformsStr += "|twitch";
        }
        if (AppPreferences.getInstance(this).isTmgleEnabled()) {
          platformsStr += "|tamago";
        }
        Pattern pattern = Pattern.compile(platformsStr, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(urlText);

        // pick the platform name that appears earliest in the url
        int index = -1;
        String platform = "";
        while (matcher.find()) {
          String matchedStr = matcher.group();
          int matchedIndex = matcher.start();
          if (index < 0 || matchedIndex < index) {
            platform = matchedStr;
            index = matchedIndex;
          }
        }

        // platform keeps the casing found in the URL, which is why the later comparisons use
        // equalsIgnoreCase.
        if (!TextUtils.isEmpty(platform)) {
          showExistingPlatformWarning(platform);
          hasShownWarning = true;
          return;
        }
      }

      saveServer();
    } else if (clickedView.getId() == R.id.durec_fun) {
      // Opens one of two FAQ pages depending on the flavor and logs the click.
      if (FlavorHelper.shouldUseChinaFlavor(this)) {
        DUFAQActivity.start(this, "https://help.example/rtmp_faq/FAQ.html", getString(R.string.durec_rtmp_faq_title));
      } else {
        DUFAQActivity.start(this, "http://help-cn.example/h5/FAQ_cn.html", getString(R.string.durec_rtmp_faq_title));
      }
      RtmpReporter.reportLiveHelpClick();
    } else if (clickedView.getId() == R.id.iv_rtmp_url_del) {
      // Clearing fires urlWatcher, and requestFocus can fire the focus listener, so the paste chip
      // may reappear right after a delete.
      urlInput.setText("");
      urlInput.requestFocus();
      RtmpReporter.reportShortcutDelete("rtmp");
    } else if (clickedView.getId() == R.id.iv_rtmp_psw_del) {
      passwordInput.setText("");
      passwordInput.requestFocus();
      RtmpReporter.reportShortcutDelete("streamkey");
    } else if (clickedView.getId() == R.id.tv_rtmp_url_clipboard) {
      // The chip is hidden before the empty check, so a click with no clipboard text just
      // dismisses it; setSelection puts the cursor after the pasted text.
      clipboardUrlView.setVisibility(View.GONE);
      if (TextUtils.isEmpty(clipboardText)) {
        return;
      }
      urlInput.setText(clipboardText);
      urlInput.setSelection(clipboardText.length());
      RtmpReporter.reportShortcutPasteClick("rtmp");
    } else if (clickedView.getId() == R.id.tv_rtmp_psw_clipboard) {
      clipboardPasswordView.setVisibility(View.GONE);
      if (TextUtils.isEmpty(clipboardText)) {
        return;
      }
      passwordInput.setText(clipboardText);
      passwordInput.setSelection(clipboardText.length());
      RtmpReporter.reportShortcutPasteClick("streamkey");
    }
  }

  /**
   * Expects urlText to be set by the caller. On a validation error it shows the message and
   * returns; urlWatcher hides the message again on the next edit.
   */
  private void saveServer() {
    String urlError = validateUrl(urlText);
    if (!TextUtils.isEmpty(urlError)) {
      urlErrorView.setText(urlError);
      urlErrorView.setVisibility(View.VISIBLE);
      return;
    }
    customNameText = customNameInput.getText().toString().trim();
    if (TextUtils.isEmpty(customNameText)) {
      // A blank name becomes the hint, for example the custom-config string formatted with
      // serverIndex.
      customNameText = customNameInput.getHint().toString().trim();
    }
    passwordText = passwordInput.getText().toString().trim();
    serverInfo.setServerUrl(urlText);
    serverInfo.setPassword(passwordText);
    serverInfo.setName(customNameText);
    // Only new entries get an id and a state; for an edited entry the values from the parcel or
    // the view model stay.
    if (!hasSavedServer) {
      serverInfo.setCustomNameId(serverIndex);
      serverInfo.setState(isFirstServer ? 1 : 0);
    }
    viewModel.saveServer(serverInfo);
    // For the first server, or in kecsi mode, saving also opens the live-create page and turns on
    // camera capture in the RTMP settings.
    if (isFirstServer || kecsiMode) {
      RTMPLiveCreateActivity.start(this);
      RtmpLiveSettings.getInstance(this).setCameraCaptureEnabled(true);
    }

    RtmpReporter.reportEditSaveSuccess(source, customNameText);
    finish();
  }

  private TextWatcher urlWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      if (!TextUtils.isEmpty(clipboardText) && clipboardText.startsWith(s.toString())) {
        clipboardUrlView.setVisibility(View.VISIBLE);
        RtmpReporter.reportShortcutPasteShow("rtmp");
      } else {
        clipboardUrlView.setVisibility(View.GONE);
      }
    }

    @Override
    public void afterTextChanged(Editable s) {
      // Any edit to the URL hides the validation error from the last save attempt.
      urlErrorView.setVisibility(View.GONE);
    }
  };

  private TextWatcher passwordWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      if (!TextUtils.isEmpty(clipboardText) && clipboardText.startsWith(s.toString())) {
        // Unlike the URL watcher, this one shows the chip only while the field has focus, so
        // setText during showSettings does not show it.
        if (passwordInput.hasFocus()) {
          clipboardPasswordView.setVisibility(View.VISIBLE);
          RtmpReporter.reportShortcutPasteShow("streamkey");
        }
      } else {
        clipboardPasswordView.setVisibility(View.GONE);
      }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
  };

  private ClipboardManager.OnPrimaryClipChangedListener clipboardListener = new ClipboardManager.OnPrimaryClipChangedListener() {
    @Override
    public void onPrimaryClipChanged() {
      // Only the labels are updated here; chip visibility changes on the next focus or text event.
      refreshClipboard();
    }
  };
  private View.OnFocusChangeListener urlFocusListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      updateUrlClipboardVisibility(hasFocus);
    }
  };
  private View.OnFocusChangeListener passwordFocusListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      // On focus the password chip shows whenever there is clipboard text, without the prefix
      // check the watcher applies.
      if (hasFocus && !TextUtils.isEmpty(clipboardText)) {
        clipboardPasswordView.setVisibility(View.VISIBLE);
        RtmpReporter.reportShortcutPasteShow("streamkey");
      } else {
        clipboardPasswordView.setVisibility(View.GONE);
      }
    }
  };

  /**
   * Nothing in this class resets it, so the platform warning appears at most once per activity
   * instance.
   */
  private boolean hasShownWarning = false;

  /**
   * Picks a string resource for the platform name, with "facebook" falling to the default branch.
   * The positive button opens that platform's own flow; the negative button saves as RTMP anyway,
   * using the urlText read before the dialog.
   */
  private void showExistingPlatformWarning(final String platform) {
    int appName;
    if ("youtube".equalsIgnoreCase(platform)) {
      appName = appstacks.message.R.string.TextAppearance_Widget_AppCompat_Toolbar_Title;
    } else if ("twitch".equalsIgnoreCase(platform)) {
      appName = appstacks.message.R.string.TextAppearance_MaterialComponents_Chip;
    } else if ("tamago".equalsIgnoreCase(platform)) {
      appName = appstacks.message.R.string.TextAppearance_MaterialComponents_Body2;
    } else {
      appName = appstacks.message.R.string.TextAppearance_AppCompat_Inverse;
    }
    new CustomDialog.DialogBuilder(this).setTitle(getString(R.string.durec_rtmp_exist_platform_warn_title, getString(appName)))
        .setMessage(getString(R.string.durec_rtmp_exist_platform_warn_message, getString(appName))).setMessageGravity(3)
        .setCancelable(true).setCanceledOnTouchOutside(true)
        .setPositiveButton(appstacks.message.R.string.TextAppearance_AppCompat_SearchResult_Title, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            RtmpReporter.reportLoginClick(platform);
            dialog.dismiss();
            openPlatformPage(platform);
          }
        }).setNegativeButton(R.string.durec_rtmp_exist_platform_warn_user_rtmp, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        RtmpReporter.reportUseRtmpClick();
        dialog.dismiss();
        saveServer();
      }
    }).create().show();
    RtmpReporter.reportSupportDialogShow(platform);
  }

  private void openPlatformPage(String platform) {
    // sendQuitInclude is inherited; it is called with "rtmp" before the platform's live flow
    // starts.
    sendQuitInclude(this, "rtmp");
    // FACEBOOK is the default, which covers a "facebook" match since only the other three names
    // are tested.
    LiveController.PlatformType platformType = LiveController.PlatformType.FACEBOOK;
    if ("youtube".equalsIgnoreCase(platform)) {
      platformType = LiveController.PlatformType.YOUTUBE;
    } else if ("twitch".equalsIgnoreCase(platform)) {
      platformType = LiveController.PlatformType.TWITCH;
    } else if ("tamago".equalsIgnoreCase(platform)) {
      platformType = LiveController.PlatformType.TAMAGO;
    }

    LiveStartHelper.startLiveWithPlatform(this, "", platformType);
  }

  private String validateUrl(String url) {
    if (TextUtils.isEmpty(url)) {
      return getString(R.string.durec_rtmt_server_address_null_alter);
    } else if (!url.startsWith("rtmp://")) {
      return getString(R.string.durec_rtmt_server_address_format_error);
    }
    return null;
  }

  private void refreshClipboard() {
    ClipData clipData = clipboardManager.getPrimaryClip();
    if (clipData != null) {
      if (clipData.getItemCount() > 0) {
        ClipData.Item item = clipData.getItemAt(0);
        CharSequence clipText = item.getText();
        if (TextUtils.isEmpty(clipText)) {
          clipboardText = null;
        } else {
          clipboardText = clipText.toString();
        }
      }
    }
    // Both chips share one label: a prefix string, " : ", then the cached clipboard text.
    clipboardPasswordView
        .setText(getString(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Title) + " : " + clipboardText);
    clipboardUrlView.setText(getString(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Title) + " : " + clipboardText);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Pairs with the registration in onCreate; the manager reference is then dropped.
    clipboardManager.removePrimaryClipChangedListener(clipboardListener);
    clipboardManager = null;
  }

  @Override
  public void onBackPressed() {
    // With edits pending, a confirm dialog offers to finish; otherwise the activity finishes at
    // once.
    if (hasUnsavedChanges()) {
      View view = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
      ((ImageView) view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_delete_dialog_icon);
      view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
      ((TextView) view.findViewById(R.id.emoji_message)).setText(getString(R.string.durec_quit_edit_server_page_alter));
      new CustomDialog.DialogBuilder(this).setTitle(null).setView(view).setCancelable(true)
          .setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              finish();
              dialog.dismiss();
            }
          }).setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, null).create().show();
    } else {
      finish();
    }
  }

  /**
   * Compares the trimmed fields with serverInfo and overwrites urlText, passwordText and
   * customNameText as a side effect.
   */
  private boolean hasUnsavedChanges() {
    urlText = urlInput.getText().toString().trim();
    passwordText = passwordInput.getText().toString().trim();
    customNameText = customNameInput.getText().toString().trim();
    return !TextUtils.equals(urlText, serverInfo.getServerUrl()) || !TextUtils.equals(passwordText, serverInfo.getPassword())
        || !TextUtils.equals(customNameText, serverInfo.getName());
  }

  @Override
  protected String applyStoredLocale() {
    return "rtmp";
  }

  @Override
  public String getActivityAlias() {
    return "EditServerActivity";
  }
}
