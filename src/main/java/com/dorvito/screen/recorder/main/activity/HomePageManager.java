/*
 * Decides whether to show a promotional image dialog on the home page, then shows it. checkAndShow
 * moves the work to a worker thread. There, selectAndShow reads a JSON array from pipe 21 and
 * stops if the dialog was already shown on the same day. It then parses the entries, keeps those
 * whose audience rule and per-channel show cap allow, sorts them by target and takes the first.
 * That entry goes to the UI thread, where its image is preloaded; the dialog is launched only
 * after the image loads. Launching records the time and increments the stored count for the
 * entry's channel id. The static dialog field lets the close and image clicks dismiss the open
 * dialog.
 */
package com.dorvito.screen.recorder.main.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.datapipe.DataPipeProvider;
import com.dorvito.screen.recorder.main.misc.ActionIntentFactory;
import com.dorvito.screen.recorder.main.misc.ActionIntentFactory.ActionData;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.recorder.permission.DialogActivity;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.utils.ThreadUtils;
import com.dorvito.screen.recorder.utils.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Home page dialog manager. */
public class HomePageManager {

    /**
     * The body is empty, so every diagnostic message passed in below is discarded.
     */
    private static void log(String content) {
    }

    /**
     * Returns at once; reading preferences and parsing run off the calling thread, and only the
     * image load and dialog are posted back.
     */
    public static void checkAndShow(Context context) {
        ThreadUtils.runOnWorkerThread(() -> selectAndShow(context));
    }

    private static void selectAndShow(Context context) {
        // A null or empty configuration string ends the check with nothing shown and nothing
        // recorded.
        String data = DataPipeProvider.getInstance(context).getPipeId(21);
        if (TextUtils.isEmpty(data)) {
            log("未拉取到数据通道数据");
            return;
        }

        long lastShowTime = ActivityPrefs.getInstance(context).getLastShowTime();
        long current = System.currentTimeMillis();

        // The same-day check uses one stored time shared by all entries and channels, so a show
        // for any channel blocks every other entry until TimeUtil.isSameDay reports a new day.
        if (TimeUtil.isSameDay(lastShowTime, current)) {
            log("当日已经展示过");
            return;
        }

        List<HomePageInfo> infos = parseHomePageInfos(context, data);
        if (infos == null || infos.isEmpty()) {
            log("解析数据失败");
            return;
        }

        List<HomePageInfo> eligibles = new ArrayList<>();
        // A passing check also fills info.alreadyShowTimes and info.channelId, which showDialog
        // later uses to write the incremented count. Any target other than 0, 1 or 2 falls through
        // to the all-users rule.
        for (HomePageInfo info : infos) {
            if (info.target == TARGET_HOST) {
                if (isEligibleForHost(context, info)) {
                    eligibles.add(info);
                }
            } else if (info.target == TARGET_NON_HOST) {
                if (isEligibleForNonHost(context, info)) {
                    eligibles.add(info);
                }
            } else if (info.target == TARGET_ALL_LOGGED_IN) {
                if (isEligibleForAllLoggedIn(context, info)) {
                    eligibles.add(info);
                }
            } else {
                if (isEligibleForAll(context, info)) {
                    eligibles.add(info);
                }
            }
        }
        // Collections.sort is stable, so entries that compare equal keep their JSON order. For
        // example, targets [3, 1, 2, 0] sort to [1, 0, 2, 3], because 1 and 0 tie.
        Collections.sort(eligibles);

        if (eligibles.isEmpty()) {
            log("无满足条件数据，不展示");
            return;
        }

        // Only the first entry is shown, meaning the smallest target, with 0 and 1 counted as
        // equal.
        HomePageInfo info = eligibles.get(0);
        log("满足条件数据:" + info);

        ThreadUtils.runOnUiThread(() -> preloadAndShow(context, info));
    }

    /**
     * Returns null for malformed JSON, a missing required field or an empty array. Entries with
     * neither a usable jump nor a send action are skipped, so the returned list may be empty.
     */
    private static List<HomePageInfo> parseHomePageInfos(Context context, String data) {
        try {
            JSONArray array = new JSONArray(data);
            int length = array.length();
            if (length <= 0) {
                log("数据有误");
                return null;
            }
            List<HomePageInfo> list = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                JSONObject obj = array.getJSONObject(i);

                String imageUrl = obj.getString("imageUrl");
                int showTimes = obj.getInt("showTimes");
                int target = obj.getInt("target");

                // check jump.
                ActionData jumpAction = null;
                // "action" is required: if it is missing, getJSONObject throws and the whole parse
                // returns null, not just this entry.
                JSONObject action = obj.getJSONObject("action");

                JSONObject jsonObject = action.optJSONObject("jump");
                boolean jumpValid = false;
                if (jsonObject != null) {
                    jumpAction = ActionIntentFactory.parseAction(jsonObject);
                    if (jumpAction != null) {
                        // A jump counts as valid only if it can resolve on this device. A jump
                        // that cannot resolve is still stored on the entry when a valid send
                        // action keeps the entry.
                        jumpValid = jumpAction.canResolve(context);
                    }
                }

                // check send.
                ActionData sendAction = null;
                boolean sendValid = false;
                jsonObject = action.optJSONObject("send");
                if (jsonObject != null) {
                    // A send action counts as valid as soon as it parses; no resolve check is
                    // made.
                    sendAction = ActionIntentFactory.parseLocalAction(jsonObject);
                    if (sendAction != null) {
                        sendValid = true;
                    }
                }

                if (!jumpValid && !sendValid) {
                    log("jump and send are both invalid.");
                    continue;
                }

                HomePageInfo info = new HomePageInfo();
                info.imageUrl = imageUrl;
                info.showTimes = showTimes;
                info.target = target;

                info.jumpAction = jumpAction;
                info.sendAction = sendAction;
                list.add(info);
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }

    private static final int TARGET_HOST = 0;
    private static final int TARGET_NON_HOST = 1;
    private static final int TARGET_ALL_LOGGED_IN = 2;
    private static final String DEFAULT_CHANNEL_ID = "defaultChannelId";

    /**
     * Raw Comparable: compareTo casts its argument, so comparing with any object that is not a
     * HomePageInfo throws ClassCastException.
     */
    static class HomePageInfo implements Comparable {
        public String imageUrl;
        public int showTimes;
        public int target;

        public ActionData jumpAction;
        public ActionData sendAction;

        // init in eligible condition.
        public int alreadyShowTimes;
        public String channelId;

        /*
        Host and non-host targets compare as equal to each other;
        otherwise the entries are ordered by target.
         */
        @Override
        public int compareTo(Object o) {
            return compareTarget((HomePageInfo) o);
        }

        public int compareTarget(HomePageInfo another) {
            if ((target == TARGET_HOST || target == TARGET_NON_HOST)
                    && (another.target == TARGET_HOST || another.target == TARGET_NON_HOST)) {
                return 0;
            }
            // The difference is clamped to -1..1. For example, target 3 against 0 gives 3, which
            // is clamped to 1, and target 2 against 3 gives -1.
            int compare = target - another.target;
            compare = Math.min(compare, 1);
            compare = Math.max(compare, -1);
            return compare;
        }

        @Override
        public String toString() {
            return "HomePageActivityInfo{"
                    + "imageUrl='"
                    + imageUrl
                    + '\''
                    + ", showTimes="
                    + showTimes
                    + ", target="
                    + target
                    + ", alreadyShowTimes="
                    + alreadyShowTimes
                    + ", channelId='"
                    + channelId
                    + '\''
                    + '}';
        }
    }

    /**
     * Host means logged in with a non-empty live chat id and VIP granted. That live chat id is
     * also used as the channelId key for the show counter.
     */
    private static boolean isEligibleForHost(Context context, HomePageInfo info) {
        log("-------------------");
        log("目标为登录主播");
        if (!isYoutubeLoggedIn(context)) {
            log("不符合条件:非有效登录(未登录或者未获取到channelId)");
            return false;
        }

        if (!isVip(context)) {
            log("不符合条件:不是vip");
            return false;
        }

        String channelId = YouTubeLiveSettings.getInstance(context).getLiveChatId();

        int alreadyShowTimes = ActivityPrefs.getInstance(context).getShowCount(channelId);
        // Eligible only while the stored count is below showTimes, so a showTimes of 0 or less
        // never qualifies.
        if (alreadyShowTimes >= info.showTimes) {
            log("不符合条件:该用户展示次数已经达到上限:" + info.showTimes);
            return false;
        }

        log("符合条件，放入待定区域");
        info.alreadyShowTimes = alreadyShowTimes;
        info.channelId = channelId;
        return true;
    }

    /**
     * Same as the host check except that VIP must not be granted, so a logged-in user matches
     * exactly one of host or non-host.
     */
    private static boolean isEligibleForNonHost(Context context, HomePageInfo info) {
        log("-------------------");
        log("目标为登录非主播");
        if (!isYoutubeLoggedIn(context)) {
            log("不符合条件:非有效登录(未登录或者未获取到channelId)");
            return false;
        }

        if (isVip(context)) {
            log("不符合条件:是vip");
            return false;
        }

        String channelId = YouTubeLiveSettings.getInstance(context).getLiveChatId();

        int alreadyShowTimes = ActivityPrefs.getInstance(context).getShowCount(channelId);
        if (alreadyShowTimes >= info.showTimes) {
            log("不符合条件:该用户展示次数已经达到上限:" + info.showTimes);
            return false;
        }

        log("符合条件，放入待定区域");
        info.alreadyShowTimes = alreadyShowTimes;
        info.channelId = channelId;
        return true;
    }

    private static boolean isEligibleForAllLoggedIn(Context context, HomePageInfo info) {
        log("-------------------");
        log("目标为所有登录用户");
        if (!isYoutubeLoggedIn(context)) {
            log("不符合条件:非有效登录(未登录或者未获取到channelId)");
            return false;
        }

        String channelId = YouTubeLiveSettings.getInstance(context).getLiveChatId();

        // There is no VIP condition here. The counter key is the same live chat id used by host
        // and non-host entries, so shows from any of them count toward this cap.
        int alreadyShowTimes = ActivityPrefs.getInstance(context).getShowCount(channelId);
        if (alreadyShowTimes >= info.showTimes) {
            log("不符合条件:该用户展示次数已经达到上限:" + info.showTimes);
            return false;
        }

        log("符合条件，放入待定区域");
        info.alreadyShowTimes = alreadyShowTimes;
        info.channelId = channelId;
        return true;
    }

    private static boolean isEligibleForAll(Context context, HomePageInfo info) {
        log("-------------------");
        log("目标为所有用户");
        // All-users entries count against one fixed key whatever the login state, separate from
        // the per-chat-id counters.
        int alreadyShowTimes = ActivityPrefs.getInstance(context).getShowCount(DEFAULT_CHANNEL_ID);
        if (alreadyShowTimes >= info.showTimes) {
            log("不符合条件:该用户展示次数已经达到上限:" + info.showTimes);
            return false;
        }

        log("符合条件，放入待定区域");
        info.alreadyShowTimes = alreadyShowTimes;
        info.channelId = DEFAULT_CHANNEL_ID;
        return true;
    }

    private static void preloadAndShow(Context context, HomePageInfo info) {
        // If the context is an Activity that is finishing or destroyed, nothing is loaded or
        // shown; any other context skips this check.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
        }

        log("预拉取图片资源");
        ImageLoader.with(context)
                .load(info.imageUrl)
                .listener(
                        new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(
                                    GlideException e,
                                    Object model,
                                    Target<Drawable> target,
                                    boolean isFirstResource) {
                                // On failure no dialog is shown and nothing is recorded, so a
                                // later check on the same day may try again.
                                log("预拉取图片失败:" + (e != null ? e.getMessage() : ""));
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(
                                    Drawable resource,
                                    Object model,
                                    Target<Drawable> target,
                                    DataSource dataSource,
                                    boolean isFirstResource) {
                                log("预拉取图片成功,展示弹窗");
                                // The dialog is built only once the preload has succeeded, so the
                                // dialog's own load of the same URL runs after the image was
                                // fetched.
                                showDialog(context, info);
                                return false;
                            }
                        })
                .preload();
    }

    /**
     * Set by DialogActivity's callback when the dialog is created and cleared by its dismiss
     * listener. Being static, it tracks only the most recent dialog.
     */
    private static CustomDialog dialog;

    private static void showDialog(Context context, HomePageInfo info) {
        View view = createDialogView(context, info);
        DialogActivity.launch(
                context,
                new CustomDialog.DialogBuilder(context)
                        .setTitle(null)
                        .setView(view)
                        .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                        .setCanceledOnTouchOutside(true)
                        .setCancelable(true)
                        .setOnDismissListener(dialog -> HomePageManager.dialog = null),
                true,
                false,
                dialog -> HomePageManager.dialog = dialog,
                "HomePageActivity");
        // Both values are written right after launch, before the user acts. For example, with
        // alreadyShowTimes 2 the stored count becomes 3, and an entry with showTimes 3 is no
        // longer eligible.
        ActivityPrefs.getInstance(context).setLastShowTime(System.currentTimeMillis());
        ActivityPrefs.getInstance(context)
                .setShowCount(info.channelId, info.alreadyShowTimes + 1);

        reportShow();
    }

    private static View createDialogView(Context context, HomePageInfo info) {
        View view =
                LayoutInflater.from(context)
                        .inflate(R.layout.durec_activity_home_page, null);
        ImageView close = view.findViewById(R.id.home_page_activity_close);
        close.setOnClickListener(
                v -> {
                    dismissDialog();
                    reportCloseClick();
                });

        ImageView image = view.findViewById(R.id.home_page_activity_image);
        image.setOnClickListener(
                v -> {
                    ActionData jumpAction = info.jumpAction;
                    ActionData sendAction = info.sendAction;
                    // With neither action the click is ignored and the dialog stays open. When
                    // both exist, the jump starts first and then the send runs.
                    if (jumpAction == null && sendAction == null) {
                        return;
                    }
                    if (jumpAction != null) {
                        jumpAction.start(context);
                    }
                    if (sendAction != null) {
                        sendAction.send(context);
                    }
                    dismissDialog();
                    reportJumpClick();
                });
        // Loads the same URL that preloadAndShow fetched before the dialog was launched.
        ImageLoader.with(context).load(info.imageUrl).into(image);
        return view;
    }

    private static void dismissDialog() {
        // A null dialog, before the creation callback or after dismissal, is a no-op. Any
        // exception from dismiss is caught and ignored.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    private static boolean isYoutubeLoggedIn(Context context) {
        // Being logged in counts only with a non-empty live chat id, because that id keys the show
        // counter.
        return YouTubeLoginManager.getInstance(context).isLoggedIn() && !TextUtils.isEmpty(YouTubeLiveSettings.getInstance(context).getLiveChatId());
    }

    private static boolean isVip(Context context) {
        return LiveToolsPrefs.getInstance(context).isVipGranted();
    }

    private static void reportShow() {
        Bundle bundle = new Bundle();
        // The show, jump and close events share this page value; the click events add a btn value.
        bundle.putString("page", "home_page_activity_dialog");
        Analytics.logBundle("show", bundle);
    }

    private static void reportJumpClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "home_page_activity_dialog");
        bundle.putString("btn", "jump");
        Analytics.logBundle("click", bundle);
    }

    private static void reportCloseClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "home_page_activity_dialog");
        bundle.putString("btn", "close");
        Analytics.logBundle("click", bundle);
    }
}
