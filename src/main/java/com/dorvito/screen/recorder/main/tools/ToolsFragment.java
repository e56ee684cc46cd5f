/*
 * Shows a set of editing-tool entries and sends each tap to a media picker, a transfer screen or,
 * for photo and video editing, an interstitial ad first. The ads are built and start loading in
 * onCreate from remote config values. When an ad is shown, the editor does not open right away;
 * instead onResume sees isAdShowed, reloads that ad and then opens the matching editor. Each entry
 * asks for the storage permission group before it proceeds, and each picker is started on the host
 * activity with its own request code. The inflated layout is kept in a field and reused each time
 * the view is recreated.
 */
package com.dorvito.screen.recorder.main.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrevel.channel.admob.AdMobInterstitialOptions;
import com.calrevel.interstitial.MatrixInterstitialAd;
import com.renlero.welcome.MngntApp;
import com.rxconfig.app.RxConfigApp;
import com.rxconfig.app.RxConfigNode;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseFragment;
import com.dorvito.capturefree.recorder.base.andpermission.Permissions;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.capturefree.recorder.module.permission.PermissionRequester;
import com.dorvito.screen.recorder.main.picture.picker.MediaPicker;
import com.dorvito.screen.recorder.main.picture.picker.MediaPickerActivity;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;
import com.dorvito.screen.recorder.main.videos.edit.TrimDetailsReport;
import com.dorvito.screen.recorder.main.wifitrans.WiFiTransActivity;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.File;
import java.util.List;

public class ToolsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Root of the inflated layout, kept across onCreateView calls so the tool views and their
     * listeners are created only once.
     */
    private View toolsView;
    private View cutVideoView;
    /**
     * Child of cutVideoView. Its visibility is recomputed from ToolsPrefs on every resume.
     */
    private View cutVideoNewMark;
    private View stitchVideoView;
    private View wifiTransferView;
    private View stitchPictureView;
    private View videoToGifView;
    private View editPictureView;

    /**
     * Set in onAttach and read in onResume to reach ToolsPrefs.
     */
    private Context attachedContext;

    /**
     * Interstitials for the video and photo editor entries. Each is loaded in onCreate, shown on
     * tap if ready, and reloaded in onResume after it has been shown.
     */
    private MatrixInterstitialAd editVideoInter;
    private MatrixInterstitialAd editImageInter;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading starts at creation so an ad has time to finish loading before the user taps.
        // getContext is already set here because a fragment is attached before onCreate.
        preloadAds();
    }

    private void preloadAds() {
        RxConfigNode configNode = RxConfigApp.get().getNode1();

        String editVideoAdId = configNode.getEString("gad_it_edit_video");
        // TextUtils.isEmpty is true for both null and "", so a missing config value falls back to
        // the fixed id.
        if (TextUtils.isEmpty(editVideoAdId)) {
            editVideoAdId = "YOUR_EDIT_VIDEO_AD_UNIT_ID";
        }

        String editImageAdId = configNode.getEString("gad_it_edit_image");
        if (TextUtils.isEmpty(editImageAdId)) {
            editImageAdId = "YOUR_EDIT_IMAGE_AD_UNIT_ID";
        }
        // Each interstitial's enabled flag comes from its own config boolean, read with true as
        // the extra argument, and is passed to setEnabled in getInterstitial.
        editVideoInter = getInterstitial(editVideoAdId, configNode.getBool("gad_it_edit_video_live", true));
        editImageInter = getInterstitial(editImageAdId, configNode.getBool("gad_it_edit_image_live", true));
    }

    public static ToolsFragment newInstance() {

        return new ToolsFragment();
    }

    /**
     * Wraps the AdMob options in a MatrixInterstitialAd whose ad priority comes from the MngntApp
     * config, then starts loading before returning it.
     */
    private MatrixInterstitialAd getInterstitial(String admobId, boolean isLiveAdmob) {

        AdMobInterstitialOptions interAdmobOption = new AdMobInterstitialOptions.Builder()
                .setEnabled(isLiveAdmob)
                .setAdUnitId(admobId)
                .build();

        MatrixInterstitialAd interstitial = new MatrixInterstitialAd.Builder(getContext())
                .setAdPriority(MngntApp.get().getConfig().getAdPriority())
                .setAdMobOptions(interAdmobOption)
                .build();
        // Loading here is what lets isAdLoaded turn true later. Until it does, the showInter
        // methods skip the ad and open the editor directly.
        interstitial.load();
        return interstitial;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.attachedContext = context;
    }

    /**
     * When an interstitial has been shown, the fragment resumes after it closes. This check
     * reloads the ad for the next tap and then continues to the editor that tap asked for. If both
     * ads report shown, both editors are requested, photo first.
     */
    private void initPreloadAppOnResume() {
        if (editImageInter != null && editImageInter.isAdShowed()) {
            editImageInter.reload();
            openPhotoEditor();
        }
        if (editVideoInter != null && editVideoInter.isAdShowed()) {
            editVideoInter.reload();
            openVideoEditor();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates and binds only on the first call, so listeners are set once per fragment
        // instance.
        if (toolsView == null) {
            toolsView = inflater.inflate(R.layout.durec_picture_tools, null);

            bindViews();
        }

        // A reused view may still be attached to the previous container. Android throws
        // IllegalStateException when a view that already has a parent is added again, so it is
        // detached first.
        ViewGroup parent = (ViewGroup) toolsView.getParent();
        if (parent != null) {
            parent.removeView(toolsView);
        }

        return toolsView;
    }

    /**
     * A loaded ad is shown and the editor is deferred to onResume. Without a loaded ad, the
     * permission request and picker start immediately.
     */
    private void showInterEditVideo() {
        if (editVideoInter != null && editVideoInter.isAdLoaded()) {
            editVideoInter.show();
        } else {
            openVideoEditor();
        }
    }

    /**
     * Every tool view uses this fragment as its click listener. onClick then tells them apart by
     * object identity.
     */
    private void bindViews() {
        cutVideoView = toolsView.findViewById(R.id.durec_cut_video);
        cutVideoNewMark = cutVideoView.findViewById(R.id.durec_cut_video_new_mark);
        cutVideoView.setOnClickListener(this);

        stitchVideoView = toolsView.findViewById(R.id.durec_stitch_video);
        stitchVideoView.setOnClickListener(this);

        wifiTransferView = toolsView.findViewById(R.id.durec_wifi_transfer);
        wifiTransferView.setOnClickListener(this);

        stitchPictureView = toolsView.findViewById(R.id.durec_stitch_picture);
        stitchPictureView.setOnClickListener(this);

        videoToGifView = toolsView.findViewById(R.id.durec_video_to_gif);
        videoToGifView.setOnClickListener(this);

        editPictureView = toolsView.findViewById(R.id.durec_edit_picture);
        editPictureView.setOnClickListener(this);
    }

    private void showInterEditPiture() {
        if (editImageInter != null && editImageInter.isAdLoaded()) {
            editImageInter.show();
        } else {
            openPhotoEditor();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume because the preference may change while the fragment is not
        // visible. This uses attachedContext, which is set in onAttach.
        updateNewMarkVisibility();
        initPreloadAppOnResume();
    }

    private void updateNewMarkVisibility() {
        // GONE rather than INVISIBLE, so a hidden mark takes no layout space.
        cutVideoNewMark.setVisibility(ToolsPrefs.getInstance(attachedContext).isVideoEditAvailable() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Compares view references with ==, not ids. Each permission callback acts only when
        // access is granted; a denial does nothing here. The string argument tells
        // PermissionRequester which tool made the request.
        if (v == stitchPictureView) {
            PermissionRequester.request(getContext(), granted -> {
                if (granted) {
                    openStitchPicker();
                    reportStitchImage();
                }
            }, "tools_picture_stitch", Permissions.Group.STORAGE);
        } else if (v == videoToGifView) {
            PermissionRequester.request(getContext(), granted -> {
                if (granted) {
                    openGifPicker();
                    // The GIF entry is reported through TrimDetailsReport, while the other entries
                    // use Analytics.
                    TrimDetailsReport.reportEditAction("gif_tab");
                }
            }, "tools_video_to_gif", Permissions.Group.STORAGE);
        } else if (v == editPictureView) {
            // Photo and video editing do not request permission here. That happens inside
            // openPhotoEditor and openVideoEditor, after the ad when one is shown.
            showInterEditPiture();
        } else if (v == cutVideoView) {
            showInterEditVideo();
        }
        else if (v == stitchVideoView) {
            PermissionRequester.request(getContext(), granted -> {
                if (granted) {
                    openMergePicker();
                    reportMergeEnter();
                }
            }, "tools_video_stitch", Permissions.Group.STORAGE);

        } else if (v == wifiTransferView) {
            PermissionRequester.request(getContext(), granted -> {
                if (granted) {
                    openWifiTransfer();
                }
            }, "tools_wifi_tran", Permissions.Group.STORAGE);
        }

    }

    private void openStitchPicker() {
        // getActivity is null once the fragment is detached, and the picker needs an activity, so
        // the method returns without doing anything.
        if (getActivity() == null) return;
        MediaPicker.newBuilder()
                .setPreviewEnabled(true)
                .setMaxCount(10)
                .setMediaType(2)
                .setShowGif(false)
                .setShowCamera(false)
                .setItemCallback(new MediaPickerActivity.SelectionListener() {
                    @Override
                    public boolean interceptSelection(String path, boolean selectForVideo, List<MediaItem> currentSelectedItems) {
                        int currentSelectedCount = currentSelectedItems.size();
                        int adjustValue = selectForVideo ? -1 : 1;
                        if (currentSelectedCount + adjustValue > 10) {
                            // toast
                            ToastUtils.show(getContext().getResources().getString(R.string.__picker_over_max_count_tips, 10));
                            return true;
                        }
                        return false;
                    }
                })
                .start(getActivity(), 2);
    }

    private void openGifPicker() {
        if (getActivity() == null) return;

        // A single item with no preview, started with its own request code, 5.
        MediaPicker.newBuilder()
                .setPreviewEnabled(false)
                .setMaxCount(1)
                .setMediaType(0)
                .setShowCamera(false)
                .start(getActivity(), 5);
    }

    private void openPictureEditPicker() {
        if (getActivity() == null) return;
        MediaPicker.newBuilder()
                .setPreviewEnabled(false)
                .setMaxCount(1)
                .setMediaType(2)
                .setShowGif(false)
                .setShowCamera(false)
                .start(getActivity(), 1);
    }

    private void openVideoEditPicker() {
        if (getActivity() == null) return;
        MediaPicker.newBuilder()
                .setPreviewEnabled(false)
                .setMaxCount(1)
                .setMediaType(0)
                .setShowCamera(false)
                .start(getActivity(), 3);
    }

    // merge
    private void openMergePicker() {
        if (getActivity() == null) return;

        // setMaxCount is not called here, so picks are refused only by the size checks in the
        // callback.
        MediaPicker.newBuilder()
                .setPreviewEnabled(false)
                .setShowDuration(false)
                .setTitleRes(appstacks.message.R.string.Animation_AppCompat_DropDownUp)
                .setMediaType(0)
                .setShowCamera(false)
                .setItemCallback((selectedPath, selectForVideo, currentSelectedItems) -> {

                    int selectedCount = currentSelectedItems.size();

                    // The size checks run only when selectForVideo is false. Otherwise the
                    // callback falls through and allows the selection.
                    if (!selectForVideo) {
                        // Each selected item's name is used as a file path. File.length returns 0
                        // for a path that does not exist, so such items add nothing to the total.
                        long fileTotalSize = new File(selectedPath).length();
                        for (int i = 0; i < selectedCount; i++) {
                            fileTotalSize += (new File(currentSelectedItems.get(i).getName())).length();
                        }
                        final long KB = 1024;

                        // Adds 20*1024*1024 = 20971520 bytes of headroom to the estimated output
                        // size.
                        long reserved = 20 * KB * KB; // 20M
                        fileTotalSize += reserved;

                        Logger.log("mediapicker", "select merge video and size (KB):" + (fileTotalSize / KB));
                        // The limit is 4*1024^3 = 4294967296 bytes, computed in long because KB is
                        // long, so nothing overflows. For example, two 1.5 GiB clips plus a 1 GiB
                        // candidate make 4 GiB, and with the reserve added the pick is refused.
                        if (fileTotalSize >= 4 * KB * KB * KB) {
                            ToastUtils.show(appstacks.message.R.string.Theme_Design_BottomSheetDialog);
                            return true;
                        }

                        long totalSize = RecordingPaths.getTotalSpace();
                        long freeSpace = RecordingPaths.getFreeSpace();

                        // A total space of 0 is treated as no usable storage and refused.
                        // Otherwise the free space must cover the estimate, reserve included.
                        if (totalSize == 0 || freeSpace < fileTotalSize) {
                            ToastUtils.show(appstacks.message.R.string.Theme_Design_Light);
                            return true;
                        }
                    }

                    // Returning false accepts the selection.
                    return false;
                })
                .start(getActivity(), 4);
    }

    /**
     * An explicit intent with no extras. The permission check has already happened in onClick.
     */
    private void openWifiTransfer() {
        Intent intent = new Intent();
        intent.setClass(getContext(), WiFiTransActivity.class);
        startActivity(intent);
    }

    private void reportStitchImage() {
        Analytics.report("local_images", "stitch_image", "tool");
    }

    private void reportTrimEnter() {
        Analytics.report("local_details", "trim_enter", "tool");
    }

    private void reportMergeEnter() {
        // Unlike the other report helpers, this one passes null as the third argument instead of
        // "tool".
        Analytics.report("merge_details", "merge_enter", null);
    }

    private void reportEditImage() {
        Analytics.report("local_details", "edit_image", "tool");
    }

    /**
     * Reached either from a tap when no ad is ready or from onResume after an ad. In both cases
     * the picker opens only after storage permission is granted.
     */
    private void openPhotoEditor() {
        PermissionRequester.request(getContext(), (granted) -> {
            if (granted) {
                openPictureEditPicker();
                reportEditImage();
            }
        }, "tools_picture_edit", Permissions.Group.STORAGE);
    }

    private void openVideoEditor() {
        PermissionRequester.request(getContext(), (granted) -> {
            if (granted) {
                openVideoEditPicker();
                reportTrimEnter();
            }
        }, "tools_video_edit", Permissions.Group.STORAGE);
    }


    @Override
    public String getPageName() {
        return "编辑工具页面";
    }
}
