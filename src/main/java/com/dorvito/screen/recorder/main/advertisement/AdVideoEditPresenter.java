/*
 * Drives the flow that turns a recorded video into an edit carrying the user's chosen ad pieces:
 * it checks that the ad setup is usable, loads the ad records, builds the ad settings for the edit
 * project, downloads and checks the ad files, and then starts the video edit. Control passes from
 * the UI thread to a LiveData callback, then to background work, and back to the UI thread for the
 * edit start and all result reporting to the AdView. One lock and the cancelled flag are shared by
 * every step, so a call to cancel or release stops each later step at its next check.
 */
package com.dorvito.screen.recorder.main.advertisement;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.api.model.reward.RewardResponse;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveADDetailActivity;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdReport;
import com.dorvito.capturefree.recorder.module.receivead.util.AdTimeValidChecker;
import com.dorvito.capturefree.recorder.module.receivead.content.repository.CurrentAdContentHelper;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.download.AdVideoDownloader;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.download.TimeShowRepository;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.advertisement.view.AdView;
import com.dorvito.screen.recorder.main.videos.edit.VideoEditFlow;
import com.dorvito.screen.recorder.main.videos.edit.VideoExporter;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.template.ProjectManager;
import com.dorvito.screen.recorder.media.VideoFrameGrabber;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.BitmapUtils;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Each showEditor call starts a fresh run, and cancel or release ends it; the same instance can be
 * started again after cancel because showEditor clears the cancelled flag.
 */
public class AdVideoEditPresenter {
    private AdView adView;
    private Context context;
    /**
     * Guards the cancelled flag and the writes to the ad part of editInfo, which happen on
     * background, downloader and UI threads.
     */
    private final Object lock = new Object();
    private EditProject editInfo;
    private VideoExporter editor;
    /**
     * Set by cancel and release and cleared by showEditor; every callback checks it before
     * touching the view or starting the next step.
     */
    private boolean cancelled = false;
    /**
     * Built up across the records in buildAdVideoInfo and read afterwards to pick which error to
     * show, so it has to be reset at the start of each run.
     */
    private boolean hasEnabledAd;

    public AdVideoEditPresenter(AdView adView, Context context) {
        this.adView = adView;
        this.context = context;
    }

    /**
     * Starts a run with no cached exporter and no project, so a new exporter is built and the
     * shared project is reset.
     */
    public void showEditor(String editVideoFilePath) {
        showEditor(editVideoFilePath, (VideoExporter) null, null);
    }

    /**
     * Both checks below return before any run state is reset, so a failed check leaves the
     * presenter as it was and never shows the loading state.
     */
    public void showEditor(String editVideoFilePath, final VideoExporter cachedEditor, EditProject editInfo) {
        if (TextUtils.isEmpty(editVideoFilePath)) {
            return;
        }
        // An expired ad period clears the stored current ad content, tells the user and opens the
        // ad detail screen to pick again.
        if (!AdTimeValidChecker.isAdTimeValid()) {
            CurrentAdContentHelper.clearCurrent(DuRecorderApplication.getAppContext());
            toastAndOpenAdDetail(R.string.durec_ytb_promotion_expired_prompt, null);
            ReceiveAdReport.reportInvalidGenerateAd("invalid_ad");
            return;
        }
        // An interval of zero or less is treated as no ad chosen; the same value is later used as
        // the ad id and as part of the download folder.
        if (context != null && ReceiveAdConfig.getInstance(context).getAdCheckInterval() <= 0) {
            toastAndOpenAdDetail(R.string.durec_receiver_ad_not_selected_at_least_one_ad, null);
            ReceiveAdReport.reportInvalidGenerateAd("ad_not_set");
            return;
        }
        final boolean withEditor;
        // Both flags are reset here, before any async work, so results from an earlier cancelled
        // run don't block or mislead this one.
        cancelled = false;
        hasEnabledAd = false;
        // A cached exporter is reused as is; without one, loadAdInfo builds a new exporter on the
        // background thread after the ad info is applied.
        withEditor = cachedEditor != null;
        if (withEditor) {
            editor = cachedEditor;
        }
        final String path = editVideoFilePath;
        setEditInfo(editInfo, path);
        // The success task starts the edit and the hide task only hides the loading state; both
        // are handed down to the async steps, which choose which one to run.
        final Runnable successTask = createSuccessTask(editVideoFilePath);
        final Runnable failTask = createHideTask();
        loadAdInfo(editVideoFilePath, successTask, failTask, withEditor);
    }

    /**
     * With no project given, the shared project from ProjectManager is reset and pointed at the
     * video; a given project is used without changing its video path.
     */
    private void setEditInfo(EditProject editInfo, String path) {
        if (editInfo == null) {
            ProjectManager.resetProject();
            this.editInfo = ProjectManager.getProject();
            this.editInfo.videoPath = path;
        } else {
            this.editInfo = editInfo;
        }
    }

    /**
     * Shows loading, then waits for one delivery of ad records; on a usable list it applies them,
     * builds the exporter if needed and starts the downloads, all off the UI thread.
     */
    private void loadAdInfo(final String editVideoFilePath, final Runnable successTask, final Runnable failTask,
                            final boolean withEditor) {
        setLoading(true);
        if (adView != null) {
            adView.onLoadStart();
        }
        if (context == null) {
            return;
        }
        long interval = ReceiveAdConfig.getInstance(context).getAdCheckInterval();
        String region = ReceiveAdConfig.getInstance(context).getAdRegion();
        String desc = ReceiveAdConfig.getInstance(context).getRecvDescription();
        String category = ReceiveAdConfig.getInstance(context).getAdCategory();
        // The config values are read once here and captured by the callbacks, so later config
        // changes don't affect a run already started.
        final LiveData<List<RewardResponse.RewardDetail>> loadedLiveData = TimeShowRepository.getInstance().loadMergedAdRecords(interval, category);
        // LiveData delivers onChanged on the main thread, which is why the heavy work below is
        // moved to a background thread.
        loadedLiveData.observeForever(new Observer<List<RewardResponse.RewardDetail>>() {
            @Override
            public void onChanged(final List<RewardResponse.RewardDetail> rewardDetailList) {
                // Removing the observer first makes the callback handle only the first delivery,
                // so a later update can't start a second download or edit.
                loadedLiveData.removeObserver(this);
                // A null list is taken as a failed load: the retry toast is skipped if the run was
                // cancelled, but loading is still hidden and the failure is reported.
                if (rewardDetailList == null) {
                    if (!cancelled) {
                        ToastUtils.show(R.string.durec_try_later);
                    }
                    failTask.run();
                    ReceiveAdReport.reportInvalidGenerateAd("obtain_ad_info_fail");
                    return;
                }
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An empty list or a list with no settled record both fail here;
                            // hasEnabledAd then picks the message, since it stays false when
                            // nothing was settled and is true when a settled record existed but
                            // the info could not be stored.
                            if (rewardDetailList.isEmpty() ||
                                    !applyAdInfo(interval, region, desc, category, rewardDetailList)) {
                                if (!hasEnabledAd) {
                                    toastAndRun(R.string.durec_receiver_ad_not_selected_at_least_one_ad, failTask);
                                } else {
                                    toastAndOpenAdDetail(appstacks.message.R.string.Widget_Design_AppBarLayout, failTask);
                                    ReceiveAdReport.reportInvalidGenerateAd("invalid_ad");
                                }
                                return;
                            }
                            // The exporter is built here, after the ad checks pass, so a run that
                            // fails early never creates one.
                            if (!withEditor) {
                                editor = new VideoExporter(editVideoFilePath, "video_menu");
                            }
                            Logger.debug("dddsprsnt", "editor ready...");
                            // The cancel check and the download start share one lock hold, so
                            // cancel either runs first and stops the download or runs after and
                            // cancels the started downloads.
                            synchronized (lock) {
                                if (cancelled) {
                                    return;
                                }
                                downloadAdsAndRun(interval, category, rewardDetailList, successTask);
                            }
                        } catch (Exception e) {
                            // Any exception in this background work only hides the loading state
                            // on the UI thread, with no toast.
                            ThreadUtils.runOnUiThread(failTask);
                        }
                    }
                });

            }
        });
    }

    /**
     * Returns true only when the interval is positive, buildAdVideoInfo finds at least one settled
     * record, and the run was not cancelled before the result was stored.
     */
    private boolean applyAdInfo(long interval, String region, String desc, String category, List<RewardResponse.RewardDetail> rewardDetailList) {
        EditProject.Bounds info;
        Logger.debug("dddsprsnt", "prepareAdVideoEditInfo");
        if (interval > 0) {
            info = buildAdVideoInfo(interval, region, desc, category, rewardDetailList);
            Logger.debug("dddsprsnt", "info = " + info);
            if (info != null) {
                // Storing under the lock keeps release, which clears editInfo under the same lock,
                // from racing with this write.
                synchronized (lock) {
                    if (cancelled) {
                        return false;
                    }
                    editInfo.adVideoInfo = info;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Posts to the UI thread; the cancelled check runs there, at post time, so a cancel that lands
     * between posting and running still suppresses the toast and the task.
     */
    private void toastAndRun(final int resId, final Runnable runnable) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (cancelled) {
                        return;
                    }
                }
                ToastUtils.show(resId);
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
    }

    /**
     * Same as toastAndRun, and then also opens the ad detail screen when a context is still held.
     */
    private void toastAndOpenAdDetail(final int resId, final Runnable runnable) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (cancelled) {
                        return;
                    }
                }
                ToastUtils.show(resId);
                if (runnable != null) {
                    runnable.run();
                }
                if (context != null) {
                    ReceiveADDetailActivity.start(context);
                }
            }
        });
    }

    /**
     * Runs on the UI thread once the ad files are ready; it passes the project, the exporter and a
     * callback that forwards each edit event to the AdView.
     */
    private Runnable createSuccessTask(final String editVideoFilePath) {
        return new Runnable() {
            @Override
            public void run() {
                Logger.debug("dddsprsnt", "getSuccessTask");
                // The lock is held only for the check, so the edit start itself never blocks
                // cancel.
                synchronized (lock) {
                    if (cancelled) {
                        return;
                    }
                }
                // Both are set to null by release, so this returns quietly after release even
                // though the cancel check above already covers that case.
                if (context == null || editInfo == null) {
                    return;
                }

                // The callback hides loading on success and on failure only; start and progress
                // just forward to the view.
                VideoEditFlow.startVideoEdit(context, editVideoFilePath, editInfo, editor, null, new VideoEditFlow.EditCallback() {

                    @Override
                    public void onStart() {
                        if (adView != null) {
                            adView.onEditStart();
                        }
                    }

                    @Override
                    public void onSuccess() {
                        if (adView != null) {
                            adView.onEditSuccess();
                        }
                        setLoading(false);
                    }

                    @Override
                    public void onFail() {
                        if (adView != null) {
                            adView.onEditFail();
                        }
                        setLoading(false);
                    }

                    @Override
                    public void onProgress(int percent) {
                        if (adView != null) {
                            adView.onEditProgress(percent);
                        }
                    }

                });
            }
        };
    }

    /**
     * Used as the failure task; hiding loading is the only cleanup a failed run needs here.
     */
    private Runnable createHideTask() {
        return new Runnable() {
            @Override
            public void run() {
                setLoading(false);
            }
        };
    }

    /**
     * Sets the flag and releases the exporter under the lock so no background step can start
     * downloads or store ad info after this returns.
     */
    public void cancel() {
        synchronized (lock) {
            cancelled = true;
            if (editor != null) {
                editor.release();
            }
            // Cancelling downloads may trigger the listener's cancel or failure callbacks, and
            // these see cancelled already set.
            AdVideoDownloader.getInstance().cancelDownloads();
            setLoading(false);
        }
    }

    /**
     * Builds the ad settings from the records by source; if no record is settled it returns null.
     * For example, an FBE record with settled false and a LOGO record with settled true give
     * intro/outro disabled, logo enabled, hasEnabledAd true and a non-null result.
     */
    private EditProject.Bounds buildAdVideoInfo(long interval,
                                                String region,
                                                String description,
                                                String category,
                                                List<RewardResponse.RewardDetail> rewardDetailList) {
        EditProject.Bounds info = null;
        Logger.debug("dddsprsnt", "time show entity = " + rewardDetailList.size());
        if (interval > 0) {
            Logger.debug("dddsprsnt", "start generate info , ad = " + interval);
            info = new EditProject.Bounds();
            info.enabled = true;
            // The ad id is taken from the check interval value, the same number used for the
            // download folder.
            info.adId = interval;
            info.region = region;
            info.description = description;
            info.category = category;
            // Each source gets a new object per record, so if two records share a source, the
            // later one overwrites the earlier one.
            for (RewardResponse.RewardDetail rewardDetail : rewardDetailList) {
                if ("FBE".equals(rewardDetail.source)) {
                    info.introOutro = new EditProject.IntroOutro();
                    info.introOutro.enabled = rewardDetail.settled;
                    info.introOutro.createTime = rewardDetail.createTime;
                    if (info.introOutro.enabled) {
                        info.introOutro.expireTime = rewardDetail.expireTime;
                        info.introOutro.verticalPath = rewardDetail.imageUrl;
                        info.introOutro.horizontalPath = rewardDetail.linkUrl;
                    }
                    // The OR keeps hasEnabledAd true once any record is settled; a record with an
                    // unknown source leaves it unchanged.
                    hasEnabledAd |= rewardDetail.settled;
                    Logger.debug("dddsprsnt", "adsInfo: intro outro enable = " + info.introOutro.enabled);
                } else if ("LOGO".equals(rewardDetail.source)) {
                    info.logo = new EditProject.Logo();
                    info.logo.enabled = rewardDetail.settled;
                    info.logo.createTime = rewardDetail.createTime;
                    if (info.logo.enabled) {
                        info.logo.remark = rewardDetail.remark;
                        info.logo.path = rewardDetail.currency;
                    }
                    hasEnabledAd |= rewardDetail.settled;
                    Logger.debug("dddsprsnt", "adsInfo: logo enable = " + info.logo.enabled);
                } else if ("VOV".equals(rewardDetail.source)) {
                    info.videoOverlay = new EditProject.VideoOverlay();
                    info.videoOverlay.enabled = rewardDetail.settled;
                    info.videoOverlay.createTime = rewardDetail.createTime;
                    if (info.videoOverlay.enabled) {
                        info.videoOverlay.updateTime = rewardDetail.updateTime;
                        info.videoOverlay.path = rewardDetail.channel;
                    }
                    hasEnabledAd |= rewardDetail.settled;
                    Logger.debug("dddsprsnt", "adsInfo: video enable = " + info.videoOverlay.enabled);
                }
            }
        }
        // Also covers an interval of zero or less, where no records are read and hasEnabledAd
        // stays false.
        if (!hasEnabledAd) {
            info = null;
        }
        return info;
    }

    /**
     * Called on a background thread while holding the lock; the nested lock in collectDownloadMap
     * works because Java monitors are reentrant.
     */
    private void downloadAdsAndRun(final long interval, final String category, final List<RewardResponse.RewardDetail> rewardDetailList, final Runnable runnable) {
        Logger.debug("dddsprsnt", " downloadAdsAndRunOnUi");
        // With no network, a long toast is shown and loading is hidden on the UI thread, and the
        // edit never starts.
        if (!NetworkUtils.isNetworkConnected(DuRecorderApplication.getAppContext(), false)) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showLong(appstacks.message.R.string.Widget_Design_CollapsingToolbar);
                    setLoading(false);
                }
            });
            return;
        }
        // Files for each interval go in their own folder, so files already there are reused by
        // later runs with the same interval.
        String path = RecordingPaths.GenericPaths.getGenericDir("/.ReceiveAd" + File.separator + interval);
        final String pathTmp = path;
        // Besides building the map of missing files, this call rewrites the project's ad paths to
        // local file paths, so it must run before the edit starts.
        Map<String, String> downloadMap = collectDownloadMap(pathTmp, category, rewardDetailList);
        if (!downloadMap.isEmpty()) {
            AdVideoDownloader.getInstance().startDownloads(pathTmp, downloadMap, new AdVideoDownloader.DownloadListener() {

                // Keeps the failure toast to one per download batch, since each batch has its own
                // listener.
                boolean failureToastShown = false;

                @Override
                public void onDownloadStart() {
                    Logger.debug("dddsprsnt", " onDownloadStart");
                }

                @Override
                public void onProgress(int progress) {
                    synchronized (lock) {
                        if (adView != null && !cancelled) {
                            Logger.debug("dddsprsnt", " onProgressUpdate = " + progress);
                            adView.onDownloadProgress(progress);
                        }
                    }
                }

                @Override
                public void onDownloadSuccess(final List<String> downloadedPaths) {
                    // No new files means nothing to check, so the success task is posted straight
                    // away unless cancelled.
                    if (downloadedPaths == null || downloadedPaths.isEmpty()) {
                        synchronized (lock) {
                            if (cancelled) {
                                return;
                            }
                            Logger.debug("dddsprsnt", " onDownloadSuccess = " + downloadedPaths);
                            ThreadUtils.runOnUiThread(runnable);
                        }
                    } else {
                        // Each new file is checked off the downloader's thread, since decoding a
                        // bitmap or grabbing a video frame can be slow.
                        ThreadUtils.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                boolean success = true;
                                // Files ending in .adimg must decode as a bitmap, .advod files
                                // must yield a frame, and any other name fails.
                                for (String path : downloadedPaths) {
                                    boolean checkResult;
                                    if (path.endsWith(".adimg")) {
                                        checkResult = BitmapUtils.isValidBitmap(path);
                                    } else if (path.endsWith(".advod")) {
                                        VideoFrameGrabber vg = new VideoFrameGrabber();
                                        checkResult = vg.canGrab(path);
                                    } else {
                                        checkResult = false;
                                    }
                                    // The check is computed before being combined, so every file
                                    // is still checked and each bad one deleted even after a
                                    // failure.
                                    success = success && checkResult;
                                    // Deleting a bad file means collectDownloadMap will see it as
                                    // missing and queue it again on the next run.
                                    if (!checkResult) {
                                        Logger.debug("dddsprsnt", "file:" + path + " download invalid...");
                                        FileHelper.deleteFile(new File(path), false);
                                    }
                                }
                                // The download success report is sent only when the run was not
                                // cancelled by the time the UI thread runs this.
                                if (success) {
                                    ThreadUtils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            synchronized (lock) {
                                                if (!cancelled) {
                                                    Logger.debug("dddsprsnt", " onDownloadSuccess = " + downloadedPaths);
                                                    ThreadUtils.runOnUiThread(runnable);
                                                    ReceiveAdReport.reportDownloadSuccess(ReceiveAdConfig.getInstance(context).getAdCategory());
                                                }
                                            }
                                        }
                                    });

                                } else {
                                    // A failed check goes through the same failure path as a real
                                    // download error, so the user sees one toast and loading is
                                    // hidden.
                                    ThreadUtils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onDownloadFailed("download file invalid.....");
                                        }
                                    });
                                }
                            }
                        });
                    }
                }

                // The failure is reported even after cancel, with the error replaced by cancel so
                // those reports can be told apart.
                @Override
                public void onDownloadFailed(String error) {
                    synchronized (lock) {
                        if (!cancelled) {
                            Logger.debug("dddsprsnt", " onDownloadFailed = " + error);
                            if (!failureToastShown) {
                                ToastUtils.show(appstacks.message.R.string.Base_Widget_AppCompat_Button);
                                failureToastShown = true;
                            }
                            setLoading(false);
                        }
                        if (cancelled) {
                            error = "cancel";
                        }
                        ReceiveAdReport.reportDownloadFail("video", interval, ReceiveAdConfig.getInstance(context).getAdCategory(), error);
                    }
                }

                // After a cancel from this presenter, cancel itself has already hidden loading, so
                // this only hides it for cancels from elsewhere.
                @Override
                public void onCancel() {
                    synchronized (lock) {
                        if (!cancelled) {
                            Logger.debug("dddsprsnt", " onCancel");
                            setLoading(false);
                        }
                    }
                }
            });
            ReceiveAdReport.reportDownloadStart(ReceiveAdConfig.getInstance(context).getAdCategory());
        } else {
            // With every file already on disk, the edit starts directly without any download
            // reports.
            if (runnable != null) {
                ThreadUtils.runOnUiThread(runnable);
            }
        }

    }

    /**
     * Maps each missing file name, an md5-based name plus .adimg or .advod, to its URL, and
     * records the local path for each settled piece. For example, a settled LOGO whose file exists
     * adds nothing to the map, but its path is still stored in the project.
     */
    private Map<String, String> collectDownloadMap(String path, String category, List<RewardResponse.RewardDetail> rewardDetailList) {
        Map<String, String> downloadMap = new ArrayMap<>();
        String introOutrAdsVPath = null;
        String introOutrAdsHPath = null;
        String logoPath = null;
        String vovPath = null;
        for (RewardResponse.RewardDetail rewardDetail : rewardDetailList) {
            // Records that are not settled are skipped, so their files are never downloaded and
            // their paths stay null below.
            if (rewardDetail.settled) {
                if ("FBE".equals(rewardDetail.source)) {
                    String name = AdVideoDownloader.md5Name(rewardDetail.imageUrl, ".adimg");
                    File vFile = AdVideoDownloader.getInstance().resolveFile(path, name);
                    introOutrAdsVPath = vFile.getAbsolutePath();
                    Logger.debug("dddsprsnt", "introOutrAdsVPath:" + introOutrAdsVPath);
                    // FBE needs two images, one from imageUrl and one from linkUrl, each queued
                    // only if missing.
                    if (!vFile.exists()) {
                        downloadMap.put(name, rewardDetail.imageUrl);
                    }
                    name = AdVideoDownloader.md5Name(rewardDetail.linkUrl, ".adimg");
                    File hFile = AdVideoDownloader.getInstance().resolveFile(path, name);
                    introOutrAdsHPath = hFile.getAbsolutePath();
                    Logger.debug("dddsprsnt", "introOutrAdsHPath:" + introOutrAdsHPath);
                    if (!hFile.exists()) {
                        downloadMap.put(name, rewardDetail.linkUrl);
                    }
                } else if ("LOGO".equals(rewardDetail.source)) {
                    String logoName = AdVideoDownloader.md5Name(rewardDetail.currency, ".adimg");
                    File logoFile = AdVideoDownloader.getInstance().resolveFile(path, logoName);
                    logoPath = logoFile.getAbsolutePath();
                    if (!logoFile.exists()) {
                        downloadMap.put(logoName, rewardDetail.currency);
                    }
                } else if ("VOV".equals(rewardDetail.source)) {
                    String vovName = AdVideoDownloader.md5Name(rewardDetail.channel, ".advod");
                    File vovFile = AdVideoDownloader.getInstance().resolveFile(path, vovName);
                    vovPath = vovFile.getAbsolutePath();
                    if (!vovFile.exists()) {
                        downloadMap.put(vovName, rewardDetail.channel);
                    }
                } else if ("LIVE_PAUSE".equals(rewardDetail.source)) {
                    String liveName = AdVideoDownloader.md5Name(rewardDetail.statusText, ".adimg");
                    File liveFile = AdVideoDownloader.getInstance().resolveFile(path, liveName);
                    if (!liveFile.exists()) {
                        downloadMap.put(liveName, rewardDetail.statusText);
                    }
                }
            }
        }
        // Missing pieces are created so the paths can be set; a source with no settled record
        // leaves a null path, which replaces the URL set by buildAdVideoInfo.
        synchronized (lock) {
            if (editInfo != null) {
                if (editInfo.adVideoInfo.introOutro == null) {
                    editInfo.adVideoInfo.introOutro = new EditProject.IntroOutro();
                }
                editInfo.adVideoInfo.introOutro.verticalPath = introOutrAdsVPath;
                Logger.debug("dddsprsnt", "intro outro v = " + editInfo.adVideoInfo.introOutro.verticalPath);
                editInfo.adVideoInfo.introOutro.horizontalPath = introOutrAdsHPath;
                Logger.debug("dddsprsnt", "intro outro h = " + editInfo.adVideoInfo.introOutro.horizontalPath);
                if (editInfo.adVideoInfo.logo == null) {
                    editInfo.adVideoInfo.logo = new EditProject.Logo();
                }
                editInfo.adVideoInfo.logo.path = logoPath;
                Logger.debug("dddsprsnt", "logo = " + editInfo.adVideoInfo.logo.path);
                if (editInfo.adVideoInfo.videoOverlay == null) {
                    editInfo.adVideoInfo.videoOverlay = new EditProject.VideoOverlay();
                }
                editInfo.adVideoInfo.videoOverlay.path = vovPath;
                Logger.debug("dddsprsnt", "vov = " + editInfo.adVideoInfo.videoOverlay.path);
            }
        }
        return downloadMap;
    }

    /**
     * Does nothing once release has cleared the view, so late callbacks can call it freely.
     */
    private void setLoading(boolean loading) {
        if (adView == null) {
            return;
        }
        if (loading) {
            adView.showLoading();
        } else {
            adView.hideLoading();
        }
    }

    /**
     * Drops the view, context and project under the lock so that every later callback finds them
     * null or sees cancelled and stops; unlike cancel, it neither releases the exporter nor stops
     * downloads.
     */
    public void release() {
        synchronized (lock) {
            cancelled = true;
            adView = null;
            context = null;
            editInfo = null;
        }
    }
}
