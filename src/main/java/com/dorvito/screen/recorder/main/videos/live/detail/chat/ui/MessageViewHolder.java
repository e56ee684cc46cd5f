/*
 * Renders one chat row as a single styled line. It has an optional robot icon, the author name in
 * its color, a colon, then the message text. Robot messages use a fixed resource color. Other
 * authors get a per-name color from ColorCache.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.chat.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.CenteredImageSpan;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.videos.live.detail.chat.model.ChatMessage;

class MessageViewHolder extends RecyclerView.ViewHolder {
    private Context context;

    private final TextView messageView;

    public MessageViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        messageView = (TextView) itemView.findViewById(R.id.message);
    }

    public void bind(ChatMessage message) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        int authorColor;
        // For the robot channel, the placeholder "icon " is appended. The image span covers only
        // its first four characters, because the end index is length minus 1, so the trailing
        // space remains as a gap before the name.
        if (TextUtils.equals(message.authorChannelId, LiveToolsPrefs.getInstance(context).getRobotChannelId(true))) {
            ssb.append("icon ");
            CenteredImageSpan centeredImageSpan = new CenteredImageSpan(DuRecorderApplication.getAppContext(), R.drawable.durec_robot_message_icon, 1);
            ssb.setSpan(centeredImageSpan, 0, "icon ".length() - 1, 1);
            authorColor = DuRecorderApplication.getAppContext().getResources().getColor(com.calrevel.R.color.tooltip_frame_light);
        } else {
            // The color is keyed by author name, so the same name gets the same color on every row
            // while it stays cached.
            authorColor = ColorCache.colorFor(message.authorName);
        }
        ForegroundColorSpan authorSpan = new ForegroundColorSpan(authorColor);
        // The span covers only the name. The ": " and the text appended after it keep the default
        // color because the span excludes its end.
        ssb.append(message.authorName, authorSpan, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb.append(": ");

        ssb.append(message.messageText);
        messageView.setText(ssb);
    }
}
