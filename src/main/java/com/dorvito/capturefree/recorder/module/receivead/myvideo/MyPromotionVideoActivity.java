/*
 * Shows the user's submitted promotion videos with loading and empty states, and is the entry
 * point for adding and deleting them. The list comes from MyPromotionVideoViewModel.getVideos.
 * resetView observes it again after a successful delete, reported through the
 * MyPromotionManager.ResultCallback onResult, and after LocalPromotionVideoActivity returns
 * RESULT_OK for request code 1. Adding is refused with a toast when
 * ReceiveAdConfig.isYtbAdAblEnabled is true for the current live chat id, or when no unsubmitted
 * local recordings exist. Views must be looked up before the view model is observed, which fixes
 * the order of calls in onCreate.
 */
package com.dorvito.capturefree.recorder.module.receivead.myvideo;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.module.media.MediaScanner;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.adapter.MyPromotionVideoAdapter;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.repository.VideoRepository;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.viewmodel.MyPromotionVideoViewModel;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.NetworkUtils;

import java.util.List;

public class MyPromotionVideoActivity extends BaseActivity implements View.OnClickListener, MyPromotionManager.ResultCallback {
    private RecyclerView recyclerView;
    private MyPromotionVideoAdapter adapter;
    private View emptyGroup;
    private View addVideoButton;
    private View loadingView;

    private MyPromotionVideoViewModel viewModel;

    // 点击删除弹框事件
    private MyPromotionVideoAdapter.OnDeleteClickListener itemClickListener = video -> {
        // Runs on each row's delete tap. The shared emoji dialog layout is reused with its title
        // hidden, and the tap is reported as soon as the dialog shows. The confirm handler reports
        // a second event and starts the delete with this activity as the callback.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
        dialogView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView)dialogView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_delete_dialog_icon);
        ((TextView)dialogView.findViewById(R.id.emoji_message)).setText(R.string.durec_delete_promotion_video_alert);
        new CustomDialog.DialogBuilder(this).setView(dialogView).setCancelable(true).setNegativeButton(R.string.durec_common_cancel, (dialog, which) -> {
            dialog.dismiss();
        }).setPositiveButton(R.string.durec_common_confirm, (dialog, which) -> {
            PromotionReporter.reportDeleteVideoOk();
            // The id is cast to int to fit deleteVideo's parameter; the list reloads only when
            // onResult receives true.
            MyPromotionManager.deleteVideo((int) video.getId(), MyPromotionVideoActivity.this);
            dialog.dismiss();
        }).show();
        PromotionReporter.reportDeleteVideoClick();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_activity_receivead_myvideo);
        // Order matters: showSettings looks up loadingView, emptyGroup and the adapter, which
        // resetView (reached through applyStoredLocale) uses, so calling applyStoredLocale first
        // would dereference null fields.
        unregisterQuitReceiver();
        showSettings();
        applyStoredLocale();
        // Only warns; the screen still loads and the view model is still observed.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show(R.string.durec_network_error);
        }
    }

    private void applyStoredLocale() {
        viewModel = ViewModelProviders.of(this, new MyPromotionVideoViewModel.ViewModelFactory(VideoRepository.getInstance())).get(MyPromotionVideoViewModel.class);
        resetView();
    }

    private void resetView() {
        // Visible until the observer receives a value; each later call to resetView shows it again
        // until the next emission.
        loadingView.setVisibility(View.VISIBLE);
        viewModel.getVideos().observe(this, videos -> {
            loadingView.setVisibility(View.GONE);
            adapter.submitList(videos);
            // A null or empty list shows the empty group and hides the list; submitList still
            // receives the value first, null included.
            if (videos == null || videos.size() == 0) {
                emptyGroup.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyGroup.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showSettings() {
        recyclerView = (RecyclerView) findViewById(R.id.durec_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyPromotionVideoAdapter(this);

        adapter.setOnItemClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Adds extra bottom space only below the last item: with 5 items, position 4 gets
                // the thumb-height dimension added to its bottom offset and the others get none.
                if (parent.getChildAdapterPosition(view) == adapter.getItemCount() - 1) {
                    outRect.bottom += getResources().getDimensionPixelOffset(R.dimen.durec_main_local_video_thumb_height);
                }
            }
        });
        emptyGroup = findViewById(R.id.empty_group);
        addVideoButton = findViewById(R.id.add_video);
        loadingView = findViewById(R.id.loading);
        addVideoButton.setOnClickListener(this);

    }

    private void unregisterQuitReceiver() {
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_my_promotion_video);
        findViewById(R.id.durec_back).setOnClickListener(view -> {
            finish();
        });
    }

    /**
     * Starts without requesting a result, unlike LocalPromotionVideoActivity.start.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MyPromotionVideoActivity.class);
        context.startActivity(intent);
    }

    @Override
    public String getActivityAlias() {
        return "MyPromotionVideoActivity";
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.add_video) {
            // A true answer for the current live chat id blocks adding with a toast and skips the
            // add-video report.
            if (ReceiveAdConfig.getInstance(this).isYtbAdAblEnabled(YouTubeLiveSettings.getInstance(this).getLiveChatId())) {
                ToastUtils.show(R.string.durec_account_blocked_toast);
                return;
            }
            // Only the count is used here; the list itself is discarded.
            List<?> recordingList = MediaScanner.loadUnsubmittedRecordings(this);
            if (recordingList.size() == 0) {
                ToastUtils.show(R.string.durec_add_promotion_video_empty_toast);
            } else {
                PromotionReporter.reportAddVideoClick();
                // Request code 1 must match the check in onActivityResult for the list to reload
                // after an add.
                LocalPromotionVideoActivity.start(this, 1);
            }

        }
    }

    @Override
    public void onResult(boolean result) {
        // Only a successful delete triggers a reload; MyPromotionManager has already shown a toast
        // for a failure.
        if (result) {
            resetView();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            resetView();
        }
    }
}
