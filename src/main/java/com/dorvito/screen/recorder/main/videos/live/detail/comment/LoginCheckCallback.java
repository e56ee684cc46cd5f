/*
 * Result listener for the login that a row tap starts. When login completes, it continues the
 * reply flow for the stored comment through ReplyActionListener.replyTo.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.comment;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.common.analytics.account.ResultListener;
import com.dorvito.screen.recorder.main.videos.live.report.LiveReport;
import com.dorvito.screen.recorder.ui.ToastUtils;

class LoginCheckCallback implements ResultListener {
    final ReplyActionListener replyListener;
    final CommentInfo comment;

    LoginCheckCallback(ReplyActionListener replyActionListener, CommentInfo commentInfo) {
        this.replyListener = replyActionListener;
        this.comment = commentInfo;
    }

    @Override
    public void onComplete() {
        replyListener.replyTo(comment);
    }

    public void onFailure(int errorCode, String message) {
        // Only error codes 1001 and 1005 show the log-in toast and report a send failure. Any
        // other code ends the flow with no message and no dialog.
        if (errorCode == 1001 || errorCode == 1005) {
            ToastUtils.showLong(R.string.durec_need_log_in_to_comment);
            LiveReport.reportCommentSendFail("page", " Not login");
        }
    }
}
