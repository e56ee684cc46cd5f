/*
 * Binds a cloud-video card and handles taps on the card, its share button and its delete button.
 * bind() stores the VideoCardInfo that all three handlers read, loads the thumbnail and title,
 * shows delete only for deletable items and applies the edit-mode look. Opening starts the jump
 * action and reports the click, plus an install when the card names an app id; sharing sends
 * title-plus-link text through the share dialog and reports it; deleting clears a digest-keyed
 * preference and hands the adapter position to the listener from setListener. Sharing and deleting
 * do not check edit mode here; in edit mode bind disables those buttons instead.
 */
package com.dorvito.screen.recorder.main.videos.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.share.ShareDialog;
import com.dorvito.screen.recorder.main.install.InstallReporter;
import com.dorvito.screen.recorder.main.misc.ActionIntentFactory;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.videos.local.LocalReporter;
import com.dorvito.screen.recorder.main.videos.local.VideoListAdapter;
import com.dorvito.screen.recorder.main.videos.loader.CardItem;
import com.dorvito.screen.recorder.main.videos.loader.CloudVideoCardLoader;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.utils.DeviceIdentity;

public class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Context                             context;
    private VideoListAdapter                    adapter;
    private VideoListAdapter.CloudVideoListener listener;
    private View                                container;
    private ImageView                           thumbView;
    private View                                thumbCover;
    private TextView                            titleView;
    private ImageView                           shareButton;
    private ImageView                           deleteButton;
    private View                                itemCover;
    private View                                itemFrame;

    private CloudVideoCardLoader.VideoCardInfo item;

    public VideoViewHolder (View itemView, VideoListAdapter adapter) {

        super(itemView);
        this.context = itemView.getContext();
        this.adapter = adapter;

        container = itemView.findViewById(R.id.durec_video_container);
        thumbView = itemView.findViewById(R.id.video_thumb_view);
        thumbCover = itemView.findViewById(R.id.video_thumb_cover);
        titleView = itemView.findViewById(R.id.video_title);
        shareButton = itemView.findViewById(R.id.video_share);
        deleteButton = itemView.findViewById(R.id.video_delete);
        itemCover = itemView.findViewById(R.id.video_item_cover);
        itemFrame = itemView.findViewById(R.id.video_item_frame);

        container.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    public void onClick (View v) {

        // One listener serves three views, so the tapped view is matched by identity.
        if (v == container) {
            openVideo();
        } else if (v == shareButton) {
            shareVideo();
        } else if (v == deleteButton) {
            deleteVideo();
        }
    }

    private void openVideo () {

        if (adapter.isEditMode()) {
            return;
        }
        if (item == null) {
            return;
        }
        ActionIntentFactory.ActionData jumpAction = item.jumpAction;
        // Without a jump action there is nothing to open, and no click is reported.
        if (jumpAction == null) {
            return;
        }

        jumpAction.start(context);
        // The report carries the dataUri, or the action name when dataUri is empty.
        LocalReporter.reportVideoBannerClick(TextUtils.isEmpty(jumpAction.dataUri) ? jumpAction.action : jumpAction.dataUri);
        if (!TextUtils.isEmpty(item.installAppId)) {
            InstallReporter.recordInstall(context, "vid_banner", item.installAppId);
        }
    }

    private void shareVideo () {

        // Sharing needs the jump action because its dataUri is the link that goes into the text.
        if (item == null || item.jumpAction == null) {
            return;
        }
        // For example, title "Tips" and dataUri "u" give "Tips u".
        String payload = item.title + " " + item.jumpAction.dataUri;
        MediaLauncher.share(context, payload, new ShareDialog.ShareCallback() {
            @Override
            public void onShared (String label, String packageName, String reportId) {
                // The dialog's label is prefixed, so label "x" is reported as "homepage_x".
                LocalReporter.reportVideoBannerShare("homepage_" + label);
            }

            @Override
            public String transformPath (String path, String packageName) {
                // Messenger gets the bare link instead of the title and link
                if ("com.facebook.orca".equals(packageName)) {
                    return item.jumpAction.dataUri;
                }
                // Every other target keeps the text it was given.
                return path;
            }

            @Override
            public void onCancel () {
            }
        });
        // This fires as soon as the dialog is launched, whether the user then shares or cancels; a
        // completed share is reported separately in onShared.
        LocalReporter.reportVideoBannerShareClick();
    }

    private void deleteVideo () {

        if (item == null) {
            return;
        }

        // NO_POSITION means the holder is being removed or not yet laid out, so no index is passed
        // to the listener then.
        int position = getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            String md5 = DeviceIdentity.digest(item.toString());
            AppPreferences.getInstance(context).setVersionChecked(md5, false);
            if (listener != null) {
                listener.onCloudClick(position);
            }
        }
    }

    public void bind (CardItem card, int position) {

        // Unchecked cast: the card data must be a VideoCardInfo.
        item = (CloudVideoCardLoader.VideoCardInfo) card.getData();

        // The delete button is visible only for items marked deletable.
        if (item.canDelete) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        ImageLoader.with(context).load(item.thumbUrl)
                   .placeholder(R.drawable.durec_local_video_placeholder)
                   .error(R.drawable.durec_local_video_placeholder)
                   .into(thumbView);

        titleView.setText(item.title);

        // Edit mode greys the card and disables share and delete; the else branch re-enables them
        // because holders are recycled.
        if (adapter.isEditMode()) {
            itemCover.setBackgroundColor(context.getResources().getColor(R.drawable.notification_template_icon_low_bg));
            thumbCover.setVisibility(View.VISIBLE);
            itemFrame.setVisibility(View.GONE);
            titleView.setEnabled(false);
            shareButton.setEnabled(false);
            deleteButton.setEnabled(false);
        } else {
            itemCover.setBackgroundResource(R.drawable.wide);
            thumbCover.setVisibility(View.GONE);
            itemFrame.setVisibility(View.VISIBLE);
            titleView.setEnabled(true);
            shareButton.setEnabled(true);
            deleteButton.setEnabled(true);
        }

        // Reported on every bind, including rebinds of recycled holders.
        LocalReporter.reportCardSource(card, "vid_banner_show");
    }

    public void setListener (VideoListAdapter.CloudVideoListener listener) {

        this.listener = listener;
    }
}
