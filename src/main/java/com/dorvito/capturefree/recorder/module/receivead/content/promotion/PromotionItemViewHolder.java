/*
 * Binds one promotion row and handles its two actions. bindItem loads the thumbnail and fills the
 * title and a bonus line and icon that depend on the type. It also styles the select button by
 * whether the item's id equals the selected id passed in by the adapter. Tapping the row opens
 * TimeShowActivity with the item's details. Tapping the button either clears the current choice
 * through clearSettings or, for another item, runs selectPromotion in the background to store the
 * item as the current ad content. Neither action rebinds the list here; the selected look changes
 * only when the adapter is given a new selected id.
 */
package com.dorvito.capturefree.recorder.module.receivead.content.promotion;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.capturefree.recorder.module.receivead.content.PromotionReporter;
import com.dorvito.capturefree.recorder.module.receivead.content.repository.CurrentAdContentHelper;
import com.dorvito.capturefree.recorder.module.receivead.content.model.AdContentData;
import com.dorvito.capturefree.recorder.module.receivead.content.model.ContentItem;
import com.dorvito.capturefree.recorder.module.receivead.content.model.ContentSection;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.model.TimeShowAdInfoEntity;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.model.TimeShowDatabase;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.ui.TimeShowActivity;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.advertisement.prefs.AdPrefs;
import com.dorvito.screen.recorder.main.misc.RoundedBitmapTransform;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.List;

public class PromotionItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * Taken from the item view at construction; used for image loading and for the singletons
     * reached by the click actions.
     */
    Context context;
    View container;
    ImageView thumbnailView;
    ImageView typeIconView;
    TextView titleView;
    TextView bonusView;
    View checkboxView;
    TextView selectButton;

    public PromotionItemViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        container = itemView.findViewById(R.id.ad_promotion_content_item_container);
        thumbnailView = itemView.findViewById(R.id.ad_promotion_content_item_pic);
        typeIconView = itemView.findViewById(R.id.ad_promotion_content_item_type_icon);
        titleView = itemView.findViewById(R.id.ad_promotion_content_item_title);
        bonusView = itemView.findViewById(R.id.ad_promotion_content_item_bonus);
        checkboxView = itemView.findViewById(R.id.ad_promotion_content_item_checkbox);
        selectButton = itemView.findViewById(R.id.ad_promotion_content_item_select_btn);
    }

    /**
     * Returns without touching the views when the section or its item is null, so a recycled
     * holder then keeps its previous content.
     */
    public void bindItem(ContentSection item, final long selectedId) {
        if (item == null || item.getItem() == null) {
            return;
        }
        final ContentItem contentItem = item.getItem();
        // Applies the rounded transform with 5 and then a circle crop, and shows the same
        // placeholder while loading and on error.
        ImageLoader.with(context).load(contentItem.imageUrl)
                .transform(new RoundedBitmapTransform(context, 5))
                .circleCrop()
                .placeholder(R.drawable.durec_local_video_placeholder)
                .error(R.drawable.durec_local_video_placeholder)
                .into(thumbnailView);

        // The listener captures this bind's contentItem and is replaced on every bind; the
        // content-set report follows the activity launch.
        container.setOnClickListener(v -> {
            TimeShowActivity.start(v.getContext(), contentItem.id, contentItem.type,
                    contentItem.title, contentItem.priceText, contentItem.rateText,
                    contentItem.keyword,contentItem.imageUrl);
            PromotionReporter.reportSetContent(contentItem.type);
        });

        titleView.setText(contentItem.title);
        // Strings and colors come from the application context's resources, not the holder's
        // context.
        Resources res = DuRecorderApplication.getAppContext().getResources();
        // IMPRESSION rows show the reward text and SALE rows the price text; rows of any other
        // type keep the bonus text and icon from an earlier bind.
        if (TextUtils.equals(contentItem.type, "IMPRESSION")) {
            bonusView.setText(res.getString(R.string.durec_ad_receive_place_bonus, contentItem.rewardText));
            typeIconView.setImageResource(R.drawable.msc_ic_toolbar_read_all);
        } else if (TextUtils.equals(contentItem.type, "SALE")) {
            bonusView.setText(res.getString(R.string.durec_expect_sale_order, contentItem.priceText));
            typeIconView.setImageResource(R.drawable.tool_home_top);
        }

        // Example: with selectedId 7, the row whose id is 7 shows the checkbox and the
        // disabled-style Selected button, and every other row shows the normal Select button.
        if (contentItem.id == selectedId) {
            checkboxView.setVisibility(View.VISIBLE);
            selectButton.setBackgroundResource(R.drawable.durec_common_ok_btn_disable);
            selectButton.setText(R.string.durec_common_selected);
            selectButton.setTextColor(res.getColor(R.color.durec_white));
        } else {
            checkboxView.setVisibility(View.GONE);
            selectButton.setBackgroundResource(R.drawable.durec_common_ok_btn_normal);
            selectButton.setText(R.string.durec_common_select);
            selectButton.setTextColor(res.getColor(R.color.durec_colorPrimary));
        }
        // selectedId is the value captured at bind time: pressing the button on the selected row
        // clears it, and pressing it on any other row selects that row.
        selectButton.setOnClickListener(v -> {
            if (contentItem.id == selectedId) {
                // unselect
                clearSettings();
            } else {
                selectPromotion(contentItem);
            }
        });
    }

    /**
     * Runs on a background thread because it queries the TimeShow database; the only toast is
     * posted back to the main thread.
     */
    private void selectPromotion(final ContentItem contentItem) {
        ThreadUtils.runOnBackground(() -> {
            // Looks up the time-show entries stored under this item's id.
            List<TimeShowAdInfoEntity> infoList = TimeShowDatabase.getInstance(context)
                    .getTimeShowDao().getBySetId(contentItem.id);
            // A null or empty list skips the check and saves at once; a non-empty list needs at
            // least one enabled entry, otherwise the save is dropped after a toast.
            if (infoList != null && !infoList.isEmpty()) {
                boolean hasEnableInfo = false;
                // The loop stops at the first enabled entry, so hasEnableInfo ends true only when
                // such an entry exists.
                for (TimeShowAdInfoEntity info : infoList) {
                    hasEnableInfo = info.isAdInfoEnable();
                    if (hasEnableInfo) {
                        break;
                    }
                }
                if (!hasEnableInfo) {
                    ThreadUtils.runOnMain(() -> {
                        ToastUtils.showLong(R.string.durec_receive_ad_timeshow_choice_at_least_one);
                    });
                    return;
                }
            }

            // Copies id, type, title, times and image into a new record marked enabled; price,
            // rate and keyword are not copied here.
            AdContentData contentData = new AdContentData();
            contentData.id = contentItem.id;
            contentData.type = contentItem.type;
            contentData.title = contentItem.title;
            contentData.startTime = contentItem.startTime;
            contentData.endTime = contentItem.endTime;
            contentData.imageUrl = contentItem.imageUrl;
            contentData.enabled = true;

            // save
            CurrentAdContentHelper.saveCurrent(DuRecorderApplication.getAppContext(), contentData);
            // The select event is reported only after the save call returns, still on the
            // background thread.
            PromotionReporter.reportSelect(contentItem.id, contentItem.title, contentItem.type);
        });
    }

    /**
     * The report, the current-content clear and the ad path reset run on the calling thread; only
     * the database wipe moves to a background thread.
     */
    private void clearSettings() {
        ReceiveAdConfig config = ReceiveAdConfig.getInstance(context);
        // The unselect report reads the current check interval, region and category before
        // anything is cleared.
        PromotionReporter.reportUnselect(config.getAdCheckInterval(),
                config.getAdRegion(), config.getAdCategory());
        CurrentAdContentHelper.clearCurrent(context);
        AdPrefs.getInstance(context).setAdPath(null);
        ThreadUtils.runOnBackground(() -> {
            // deleteAll removes every stored time-show entry, not only this item's; the success
            // toast appears only after it finishes.
            TimeShowDatabase.getInstance(context).getTimeShowDao().deleteAll();
            ThreadUtils.runOnMain(() -> {
                ToastUtils.showLong(R.string.durec_receiver_ad_clear_settings_success);
            });
        });
    }
}
