/*
 * Lists local videos and lets the user pick one to send as a promotion video. A row click opens
 * AddPromotionVideoDialog, whose ResultListener callback returns to onResult. A true result sets
 * the added flag and finishes, and the overridden finish then returns RESULT_OK to the caller that
 * started this screen with a request code. The video list reaches the adapter through a view model
 * observer built over the shared VideoRepository.
 */
package com.dorvito.capturefree.recorder.module.receivead.myvideo;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.adapter.LocalPromotionVideoAdapter;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.repository.VideoRepository;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.ui.AddPromotionVideoDialog;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.viewmodel.MyPromotionVideoViewModel;
import com.dorvito.screen.recorder.utils.Logger;

public class LocalPromotionVideoActivity extends BaseActivity implements AddPromotionVideoDialog.ResultListener {
    private RecyclerView recyclerView;
    private LocalPromotionVideoAdapter adapter;
    /**
     * Set only by a successful dialog result; finish reads it to decide whether to report
     * RESULT_OK.
     */
    private boolean added = false;
    private MyPromotionVideoViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_activity_receivead_local_video);
        showSettings();
        // resetView must run before applyStoredLocale, which hands the adapter to the observer; in
        // the reverse order the observer would hold a null adapter.
        resetView();
        applyStoredLocale();
    }

    private void showAddVideoDialog(String videoPath, long uri, long[] selectedRecordingId) {
        AddPromotionVideoDialog dialog = new AddPromotionVideoDialog(this);
        dialog.setResultListener(this);
        dialog.show(videoPath, uri, selectedRecordingId);
        // Counted once each time the dialog opens, whether or not the add later succeeds.
        PromotionReporter.reportFillUrlEntrance(PromotionReporter.SOURCE_MY_PROMOTION_LOCAL);
    }

    private void applyStoredLocale() {
        viewModel = ViewModelProviders.of(this, new MyPromotionVideoViewModel.ViewModelFactory(VideoRepository.getInstance())).get(MyPromotionVideoViewModel.class);
        // Each emitted list goes straight to adapter.setVideos through PromotionVideoListObserver,
        // with this activity passed as the owner.
        viewModel.observeVideos(this, PromotionVideoListObserver.create(adapter));
    }

    private void resetView() {
        recyclerView = (RecyclerView) findViewById(R.id.durec_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LocalPromotionVideoAdapter();
        adapter.setOnItemClickListener((s, l, longs) -> showAddVideoDialog(s, l, longs));
        recyclerView.setAdapter(adapter);
    }

    private void showSettings() {
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_my_promotion_video);
        findViewById(R.id.durec_back).setOnClickListener(view -> {
            finish();
        });
    }

    public static void start(Context context, int requestCode) {
        Intent intent = new Intent(context, LocalPromotionVideoActivity.class);
        // From a non-Activity context nothing is started, since startActivityForResult is only
        // available on an Activity.
        if (context instanceof Activity) {
            ((Activity)context).startActivityForResult(intent, requestCode);
        }

    }

    @Override
    public void onResult(boolean result) {
        Logger.log(getActivityAlias(), "add end:" + result);
        // A false result leaves the screen open and the added flag unchanged.
        if (result) {
            added = true;
            finish();
        }
    }

    @Override
    public void finish() {
        // Every exit passes here, the back button included; without a successful add no result is
        // set, so the caller gets the platform default RESULT_CANCELED.
        if (added) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    @Override
    public String getActivityAlias() {
        // Also used as the log tag in onResult.
        return "MyPromotionVideoActivity";
    }
}
