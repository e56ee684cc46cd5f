/*
 * Shows one promotion page. The promotion name comes from the "promotion_name" intent extra, the
 * page is fetched as JSON through PromotionApi and parsed into a PromotionInfo, and
 * PromotionAdapter renders it as a detail header followed by one card per video. The activity
 * finishes itself when the network is down, the name is missing, the request fails, or the
 * response names another promotion or cannot be parsed. Once data is shown, the share button
 * builds a share text from the title and share URL, and the submit button opens a
 * SubmitVideoDialog. Both clicks and the page display are logged through PromotionReport.
 */
package com.dorvito.screen.recorder.main.scene.promotion;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.module.share.ShareDialog;
import com.dorvito.capturefree.recorder.module.share.ShareTextResolver;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.scene.promotion.model.PromotionInfo;
import com.dorvito.screen.recorder.main.scene.promotion.model.PromotionVideoInfo;
import com.dorvito.screen.recorder.main.scene.promotion.parser.PromotionInfoParser;
import com.dorvito.screen.recorder.main.scene.promotion.views.PromotionDetailView;
import com.dorvito.screen.recorder.main.scene.promotion.views.PromotionVideoCardView;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PromotionActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    private PromotionAdapter adapter;

    private View loadingView;
    private ImageView shareButton;
    private View submitLayout;
    private TextView submitButton;

    private PromotionApi promotionApi;
    /**
     * Set from the intent before any view exists, and used as the request key, the response check
     * and the first part of every report label.
     */
    private String promotionName;
    /**
     * Stays null until a response passes the name check and parses, and both click branches read
     * it.
     */
    private PromotionInfo promotionInfo;
    /**
     * Read from a string resource in resetView, then sent as the request's lang parameter and
     * passed to every report, to the detail view and to each video card.
     */
    private String lang;
    /**
     * Videos in display order; adapter position p shows items.get(p - 1), because position 0 is
     * the header.
     */
    private List<PromotionVideoInfo> items = new ArrayList<>();
    /**
     * For each video, whether its card has been bound before: showSettings sets every entry to
     * false and each bind sets it to true. A card therefore gets false only on its first bind.
     */
    private Map<PromotionVideoInfo,Boolean> itemStates = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("PromotionActivity", "PromotionActivity onCreate");
        // Connectivity is checked before the layout is inflated, so with no network the activity
        // shows a toast and finishes without building any views.
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            ToastUtils.show(R.string.durec_network_error);
            finish();
            return;
        }

        // A true result means no promotion name was supplied, so there is nothing to request and
        // the page closes.
        if (applyStoredLocale()) {
            finish();
            return;
        }

        setContentView(R.layout.durec_receive_ad_content_pick_recyclerview_header);

        loadingView = findViewById(R.id.durec_promotion_loading);
        recyclerView = (RecyclerView) findViewById(R.id.durec_promotion_recycleview);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAnimation(null);

        shareButton = (ImageView) findViewById(R.id.durec_promotion_share_button);
        shareButton.setOnClickListener(this);

        submitLayout = findViewById(R.id.durec_promotion_submit_video_layout);
        submitButton = (TextView) findViewById(R.id.durec_promotion_submit_video_btn);
        submitButton.setOnClickListener(this);

        // resetView runs last because its callbacks use loadingView and the views that
        // showSettings touches, which must already be found.
        resetView();
    }

    /**
     * Stores the "promotion_name" extra in promotionName. For a null or empty value it finishes
     * the activity and returns true; otherwise it returns false.
     */
    private boolean applyStoredLocale() {
        Intent intent = getIntent();
        promotionName = intent.getStringExtra("promotion_name");
        if (TextUtils.isEmpty(promotionName)) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == shareButton) {
            String what = getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
            // Fills the share-text resource with the title, reduced from HTML to plain text by
            // toSpanned, a second string resource and the share URL.
            String text = getString(R.string.durec_promotion_share_text,toSpanned(promotionInfo.title).toString(),what,promotionInfo.shareUrl);
            MediaLauncher.shareText(this, text, new ShareDialog.ShareCallback() {

                @Override
                public String transformPath(String packageName, String className) {
                    return ShareTextResolver.transformPath(this, packageName, className);
                }

                @Override
                public void onShared(String packageName, String className, String text) {
                    // The chosen target package is reported only when a share completes, while the
                    // click below is reported as soon as the share sheet is launched.
                    PromotionReport.reportShare(promotionName,lang,packageName);
                }

                @Override
                public void onCancel() {
                }
            });
            PromotionReport.reportShareClick(promotionName,lang);
        }else if(v == submitButton){
            // A new SubmitVideoDialog is built on each click, so its cached dialogs never carry
            // over from an earlier click.
            new SubmitVideoDialog().submit(this,promotionName,promotionInfo.id,promotionInfo.keyword,lang);
            PromotionReport.reportSubmitClick(promotionName,lang);
        }
    }

    /**
     * Parses an HTML string into styled text. If parsing throws or yields null, the raw string is
     * returned instead, so callers still get text to show.
     */
    private CharSequence toSpanned(String html){
        Spanned result = null;
        try {
            result = Html.fromHtml(html);// html为要转换的HTML文本
        } catch (Exception ex) {
            result = null;
        }

        return result != null ? result : html;
    }

    /**
     * Builds a fresh PromotionApi, shows the loading view and requests the page for lang and
     * promotionName. Both callbacks hide the loading view before anything else.
     */
    private void resetView() {
        promotionApi = new PromotionApi();
        loadingView.setVisibility(View.VISIBLE);
        lang = getResources().getString(appstacks.message.R.string.Theme_AppCompat_Light_Dialog_Alert);
        promotionApi.requestPromotion(lang, promotionName, new PromotionApi.LoadCallback() {
            @Override
            public void onLoaded(JSONObject info) {
                Logger.d("PromotionActivity", "Load data success");
                loadingView.setVisibility(View.GONE);
                boolean valid = false;
                String name = info.optString("promotion_name");
                // The response is accepted only if its "promotion_name" equals the requested name
                // exactly. For example, a request for "a" answered with "b" finishes the page.
                if (TextUtils.equals(name, promotionName)) {
                    promotionInfo = PromotionInfoParser.parsePromotion(info);
                    // A parser result of null also counts as invalid and closes the page.
                    valid = promotionInfo != null;
                }
                if (!valid) {
                    finish();
                } else {
                    showSettings();
                }
            }

            @Override
            public void onError() {
                Logger.d("PromotionActivity", "Load data onError");
                loadingView.setVisibility(View.GONE);
                ToastUtils.show(R.string.durec_network_status_poor);
                finish();
            }
        });
    }

    /**
     * Applies the loaded promotionInfo. It attaches the adapter on the first call and refreshes it
     * on later calls, reveals the share and submit controls when they are configured, reports the
     * page view, and then fills items and itemStates.
     */
    private void showSettings() {
        Logger.d("PromotionActivity", "PromotionInfo:" + promotionInfo);
        if (promotionInfo == null) {
            finish();
            return;
        }
        if (adapter == null) {
            adapter = new PromotionAdapter();
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // The share button is only ever made visible here, and only when a share URL is present.
        if(!TextUtils.isEmpty(promotionInfo.shareUrl)){
            shareButton.setVisibility(View.VISIBLE);
        }

        if(promotionInfo.canSubmit){
            submitLayout.setVisibility(View.VISIBLE);
            // The list's bottom margin is set to the submit bar's height, so the list ends where
            // the bar begins.
            int margin = getResources().getDimensionPixelSize(R.dimen.durec_promotion_page_submit_layout_height);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
            layoutParams.bottomMargin = margin;
        }

        PromotionReport.reportPageShow(promotionName,lang);

        // A null video list leaves items and itemStates as they were. Otherwise items is replaced
        // and every video is marked as not yet bound.
        if(promotionInfo.videos != null){
            items.clear();
            items.addAll(promotionInfo.videos);
            for (PromotionVideoInfo item : items) {
                itemStates.put(item,false);
            }
        }
    }

    @Override
    public String getActivityAlias() {
        return "promotion";
    }

    class VideoViewHolder extends RecyclerView.ViewHolder{

        public VideoViewHolder(View itemView) {
            super(itemView);
        }

        public PromotionVideoCardView getVideoView() {
            return (PromotionVideoCardView) itemView;
        }
    }

    class InfoViewHolder extends RecyclerView.ViewHolder{

        public InfoViewHolder(View itemView) {
            super(itemView);
        }

        public PromotionDetailView getInfoView() {
            return (PromotionDetailView) itemView;
        }
    }


    class SpacerViewHolder extends RecyclerView.ViewHolder{

        public SpacerViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Maps position 0 to the detail header and positions 1 to n to items 0 to n-1. The header
     * exists even when there are no videos.
     */
    class PromotionAdapter extends RecyclerView.Adapter {

        public PromotionAdapter() {
            super();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            if (i == TYPE_PROMOTION_INFO) {
                PromotionDetailView infoView = new PromotionDetailView(viewGroup.getContext());
                infoView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new InfoViewHolder(infoView);
            } else if(i == TYPE_PROMOTION_VIDEO){
                PromotionVideoCardView view = new PromotionVideoCardView(viewGroup.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new VideoViewHolder(view);
            }else{
                View spacerView = new View(viewGroup.getContext());
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(0,0);
                spacerView.setLayoutParams(layoutParams);
                return new SpacerViewHolder(spacerView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

            // position 0 is the info header, videos start at 1
            int pos = position - 1;

            if (viewHolder instanceof InfoViewHolder) {
                PromotionDetailView infoView = ((InfoViewHolder)viewHolder).getInfoView();
                infoView.setPromotion(promotionInfo,lang);

                // The divider under the header is shown only when at least one video card follows
                // it.
                if(items.size() > 0){
                    infoView.setDividerVisible(true);
                }else{
                    infoView.setDividerVisible(false);
                }
            } else if(viewHolder instanceof VideoViewHolder){
                PromotionVideoCardView videoView = ((VideoViewHolder)viewHolder).getVideoView();
                // pos is position minus one; for example, position 3 shows items.get(2).
                PromotionVideoInfo videoInfo = items.get(pos);

                // A video missing from itemStates counts as not bound. The first bind passes
                // false, and any rebind, such as a card scrolled away and back, passes true.
                Boolean isShown = itemStates.get(videoInfo);
                if(isShown == null){
                    isShown = false;
                }

                videoView.setData(promotionName, videoInfo,lang,isShown);

                itemStates.put(videoInfo,true);

            }
        }

        @Override
        public int getItemCount() {
            // One extra row for the header; for example, three videos give four rows.
            return items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is the header type; every other position is a video card.
            if(position == 0){
                return TYPE_PROMOTION_INFO;
            }else{
                return TYPE_PROMOTION_VIDEO;
            }
        }
    }

    /**
     * View type ids returned by getItemViewType and checked in onCreateViewHolder; any two
     * distinct values work.
     */
    private static final int TYPE_PROMOTION_INFO = 1;
    private static final int TYPE_PROMOTION_VIDEO = 2;
}
