/*
 * Singleton that reads update details from data pipe entry 2 and shows an update dialog.
 * checkUpdate parses on a ThreadUtils worker into the fields. tryShowUpdate reads those fields
 * later and returns false until a non-zero version code has been stored, so checkUpdate must have
 * completed first. Dialog buttons lead to startUpdate, the registered listener and analytics
 * events tagged with the trigger source.
 */
package com.dorvito.screen.recorder.main.update;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.datapipe.DataPipeProvider;
import com.dorvito.screen.recorder.main.recorder.permission.DialogActivity;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.utils.MarketLauncher;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;
import com.dorvito.screen.recorder.utils.PackageUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;
import com.dorvito.screen.recorder.utils.TimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateManager {

    /**
     * Zero means nothing has been parsed yet; tryShowUpdate treats it as not ready.
     */
    private int versionCode;

    private String updateText;
    private String versionName;
    private String downloadUrl;
    private boolean forceUpdate;
    private boolean manualCheck;
    private Context appContext;
    /**
     * Cleared when parsing fails. No code here sets it back to true, so after that tryShowUpdate
     * keeps returning false.
     */
    private boolean valid = true;
    /**
     * Set before the worker starts and cleared after parsing, so calls made while a check is
     * running return at once.
     */
    private boolean checking = false;

    private static AppUpdateManager instance;

    private int updateTrigger;
    private String triggerSource;

    private UpdateListener updateListener;

    private AppUpdateManager(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; it is reduced to the application context, and later
     * contexts are ignored.
     */
    public static  AppUpdateManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AppUpdateManager.class) {
                if (instance == null) {
                    instance = new AppUpdateManager(context);
                }
            }
        }

        return instance;
    }

    public void checkUpdate() {
        if (checking) {
            return;
        }

        checking = true;
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                parseUpdateInfo();
                checking = false;
            }
        });
    }

    private void parseUpdateInfo() {
        DataPipeProvider provider = DataPipeProvider.getInstance(appContext);
        // An empty entry leaves all fields as they were, including a version code of zero.
        String pipeContent = provider.getPipeId(2);
        if (TextUtils.isEmpty(pipeContent)) {
            Logger.debug("AppVersionUpdateManager", "app update is empty.");
            return;
        }

        // A missing network is only logged; parsing continues.
        if (!NetworkUtils.isNetworkAvailable(DuRecorderApplication.getAppContext())) {
            Logger.debug("AppVersionUpdateManager", "network is not available.");
        }

        try {
            // All five keys are required. Every value is read before any field is assigned, so a
            // missing "download_url", for example, leaves the previous values intact and only sets
            // valid to false.
            JSONObject object = new JSONObject(pipeContent);
            int vc = object.getInt("version_code");
            String vn = object.getString("version");
            String ut = object.getString("update_text");
            boolean isForce = object.getBoolean("update_forced");
            String url = object.getString("download_url");

            versionName = vn;
            updateText = ut;
            forceUpdate = isForce;
            downloadUrl = url;
            versionCode = vc;

            Logger.debug("AppVersionUpdateManager", "version:" +  versionName + "\n version code:" + versionCode +
                    "\n update text:" + updateText + "\n force update:" + forceUpdate + "\n download_url:" + downloadUrl);
        } catch (JSONException e) {
            valid = false;
        }
    }

    public boolean tryShowUpdate(Context context, int triggerSource, boolean manualCheck) {
        if (versionCode == 0) {
            Logger.debug("AppVersionUpdateManager", "The parse is not finish");
            return false;
        }

        // Sources 0 and 1 map to "auto" and 2 to "settings"; any other value keeps the previous
        // string, which starts as null.
        updateTrigger = triggerSource;
        if (updateTrigger == 1 || updateTrigger == 0) {
            this.triggerSource = "auto";
        } else if (updateTrigger == 2) {
            this.triggerSource = "settings";
        }

        this.manualCheck = manualCheck;

        Logger.debug("AppVersionUpdateManager", "mShow:" + valid + "  mVersionCode:" + versionCode);
        // A remote version code not above the installed one, for example 120 against 120, marks
        // the user as not new and shows nothing.
        if (!valid || versionCode <= PackageUtils.getVersionCode(DuRecorderApplication.getAppContext())) {
            AppPreferences.getInstance(context).setNewUser(false);
            return false;
        } else {
            AppPreferences.getInstance(context).setNewUser(true);
        }

        // Forced updates skip the once-per-day check below.
        if (forceUpdate) {
            showUpdateDialog(context, versionName, updateText, forceUpdate);
            return true;
        }

        long tryTime = AppPreferences.getInstance(context).getUpdateDownloadListTime();
        long nowTime = System.currentTimeMillis();
        // Manual checks show the dialog only when the last dialog was on another day; automatic
        // checks always show it.
        if (this.manualCheck) {
            if (!TimeUtil.isSameDay(tryTime, nowTime)) {
                showUpdateDialog(context, versionName, updateText, forceUpdate);
                return true;
            } else {
                return false;
            }
        } else {
            showUpdateDialog(context, versionName, updateText, forceUpdate);
            return true;
        }
    }

    /**
     * The positive button logs update_click, starts the update and calls onUpdate. The negative
     * button logs later_click and calls onDismissed. Cancelling calls onDismissed without an
     * event. The dialog is cancelable even when the update is forced.
     */
    private void showUpdateDialog(final Context context, String versionNumber, String text, final boolean isForce) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View content = layoutInflater.inflate(R.layout.durec_emoji_dialog_layout, null);
        TextView updateTitle = (TextView) content.findViewById(R.id.emoji_title);
        updateTitle.setTextColor(context.getResources().getColor(com.calrevel.R.color.tooltip_frame_dark));
        TextView updateText = (TextView) content.findViewById(R.id.emoji_message);
        ImageView updateIcon = (ImageView) content.findViewById(R.id.emoji_icon);

        updateTitle.setText(context.getString(R.string.durec_update_title, versionNumber));
        updateText.setText(text);
        updateIcon.setImageResource(R.drawable.durec_emoji_smile);
        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(context).setTitle(null);
        builder.setView(content).setCancelable(true)
                .setPositiveButton(R.string.durec_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reportEvent("update_click");
                        startUpdate(context);
                        if (updateListener != null) {
                            updateListener.onUpdate(isForce);
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.durec_update_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportEvent("later_click");

                if (updateListener != null) {
                    updateListener.onDismissed(isForce);
                }
                dialog.dismiss();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (updateListener != null) {
                    updateListener.onDismissed(isForce);
                }
            }
        });

        DialogActivity.launch(context, builder, true, false, null, "应用升级");
        // Stored when the dialog is launched, not when a button is pressed; tryShowUpdate compares
        // against it for the same-day rule.
        AppPreferences.getInstance(context).setUpdateDownloadListTime(System.currentTimeMillis());
        reportEvent("update_visit");
    }

    private void startUpdate(Context context) {
        if (!TextUtils.isEmpty(downloadUrl)) {
            Uri uri = Uri.parse(downloadUrl);
            // For a URL whose host is exactly play.google.com with query id=a.b, "a.b" is passed
            // to MarketLauncher; a launch failure is swallowed. Any other host is opened as a
            // plain URL.
            if (TextUtils.equals(uri.getHost(), "play.google.com")) {
                String pkg = uri.getQueryParameter("id");
                if (!TextUtils.isEmpty(pkg)) {
                    try {
                        MarketLauncher.playVideo(context, pkg, "update");
                    } catch (MarketLauncher.AppLaunchException e) {

                    }
                } else {
                    Logger.debug("AppVersionUpdateManager", "GP package name is empty!");
                }
            } else {
                PackageUtils.openUrl(context, downloadUrl);
            }

        } else {
            Logger.debug("AppVersionUpdateManager", "download url is empty!");
        }
    }

    public void setUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    private void reportEvent(String event) {
        // The trigger source string is the logged value, so it is null until tryShowUpdate has
        // mapped a known source.
        Analytics.logKeyValue("settings_details", event, triggerSource);
    }

    /**
     * Both callbacks receive the force flag the dialog was shown with.
     */
    public interface UpdateListener {
        public void onUpdate(boolean force);
        public void onDismissed(boolean force);
    }
}
