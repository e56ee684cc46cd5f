/*
 * Binds an image-banner card in the video list to its views and handles taps on the card and on
 * its delete button. bind() stores the card's ImageCardInfo in a field that the click handlers
 * read later, loads the thumbnail, and switches the covers and the delete button by the adapter's
 * edit mode. A tap on the card starts the item's jump and/or send actions and reports the click. A
 * tap on delete clears a preference keyed by a digest of the item and passes the adapter position
 * to the listener given through setListener. Both handlers do nothing in edit mode or before the
 * first bind.
 */
package com.dorvito.screen.recorder.main.videos.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.install.InstallReporter;
import com.dorvito.screen.recorder.main.misc.ActionIntentFactory;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.main.videos.local.LocalReporter;
import com.dorvito.screen.recorder.main.videos.local.VideoListAdapter;
import com.dorvito.screen.recorder.main.videos.loader.CardItem;
import com.dorvito.screen.recorder.main.videos.loader.CloudImageCardLoader;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.utils.DeviceIdentity;

public class BannerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Context                             context;
    private VideoListAdapter                    adapter;
    private VideoListAdapter.CloudVideoListener listener;
    private View                                container;
    private ImageView                           thumbView;
    private View                                thumbCover;
    private ImageView                           deleteButton;
    private View                                itemCover;

    private CloudImageCardLoader.ImageCardInfo item;

    public BannerViewHolder (View itemView, VideoListAdapter adapter) {

        super(itemView);
        this.context = itemView.getContext();
        this.adapter = adapter;

        container = itemView.findViewById(R.id.image_card_container);
        thumbView = itemView.findViewById(R.id.image_card_image);
        thumbCover = itemView.findViewById(R.id.image_cover);
        deleteButton = itemView.findViewById(R.id.image_card_delete);
        itemCover = itemView.findViewById(R.id.image_item_cover);

        container.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    public void onClick (View v) {

        // One listener serves both clickable views, so the tapped view is matched by identity.
        if (v == container) {
            openBanner();
        } else if (v == deleteButton) {
            deleteItem();
        }
    }

    private void openBanner () {

        if (adapter.isEditMode()) {
            return;
        }
        if (item == null) {
            return;
        }
        ActionIntentFactory.ActionData jumpAction = item.jumpAction;
        ActionIntentFactory.ActionData sendAction = item.sendAction;
        if (jumpAction == null && sendAction == null) {
            return;
        }

        // Both targets are appended with no separator; a jump action with an empty dataUri
        // contributes its action name instead.
        StringBuilder sb = new StringBuilder();
        if (jumpAction != null) {
            jumpAction.start(context);
            sb.append(TextUtils.isEmpty(jumpAction.dataUri) ? jumpAction.action : jumpAction.dataUri);
        }
        if (sendAction != null) {
            sendAction.send(context);
            sb.append(sendAction.dataUri);
        }

        LocalReporter.reportPicBannerClick(sb.toString());
        // Install attribution is recorded under the "pic_banner" source, and only when the card
        // names an app id.
        if (!TextUtils.isEmpty(item.installAppId)) {
            InstallReporter.recordInstall(context, "pic_banner", item.installAppId);
        }
    }

    private void deleteItem () {

        if (adapter.isEditMode()) {
            return;
        }
        if (item == null) {
            return;
        }
        // getAdapterPosition returns NO_POSITION while the item is being removed or before layout,
        // so the guard keeps an invalid index from reaching the listener.
        int position = getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            // The flag is keyed by a digest of the item's string form, so the same item only maps
            // to the same key if toString is stable.
            String md5 = DeviceIdentity.digest(item.toString());
            AppPreferences.getInstance(context).setVersionChecked(md5, false);
            if (listener != null) {
                listener.onCloudClick(position);
            }
        }
    }

    public void bind (CardItem card, int position) {

        // Unchecked cast: the adapter must only bind cards whose data is an ImageCardInfo, or this
        // throws ClassCastException.
        item = (CloudImageCardLoader.ImageCardInfo) card.getData();

        if (item.canDelete) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        ImageLoader.with(context).load(item.thumbUrl)
                   .placeholder(R.drawable.tv_header_title)
                   .error(R.drawable.tv_header_title)
                   .into(thumbView);

        // The container stays clickable in edit mode, which is why openBanner checks edit mode
        // again; the else branch has to restore every view because holders are recycled.
        if (adapter.isEditMode()) {
            thumbCover.setVisibility(View.VISIBLE);
            itemCover.setBackgroundColor(context.getResources().getColor(R.drawable.notification_template_icon_low_bg));
            deleteButton.setEnabled(false);
        } else {
            thumbCover.setVisibility(View.GONE);
            itemCover.setBackgroundResource(R.drawable.wide);
            deleteButton.setEnabled(true);
        }

        // Show events fire on every bind, so a holder that is scrolled back into view reports
        // again.
        LocalReporter.reportCardSource(card, "pic_banner_show");
        ReportEvents.showImageBanner();
    }

    public void setListener (VideoListAdapter.CloudVideoListener listener) {

        this.listener = listener;
    }
}
