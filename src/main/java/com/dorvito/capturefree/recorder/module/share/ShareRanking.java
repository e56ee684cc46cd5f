/*
 * Routes each ranking and file URI request to one of two resolvers: ShareTargetResolver when
 * FlavorHelper.shouldUseChinaFlavor is true, ChannelUriResolver otherwise. The four rank methods
 * feed ShareTarget.rank in ShareDialog, where lower values sort first; each share type uses its
 * own lookup in either resolver, e.g. video uses indexOfVideoApp or resolveChannel.
 */
package com.dorvito.capturefree.recorder.module.share;

import android.content.Context;
import android.net.Uri;

import com.dorvito.capturefree.recorder.base.appops.FlavorHelper;
import com.dorvito.capturefree.recorder.module.share.target.ChannelUriResolver;
import com.dorvito.capturefree.recorder.module.share.target.ShareTargetResolver;

import java.io.File;

class ShareRanking {
    /**
     * The flavor check runs on every call, so once per listed app.
     */
    static int rankVideo(Context context, String packageName, String activityName) {
        if (FlavorHelper.shouldUseChinaFlavor(context)) {
            return ShareTargetResolver.indexOfVideoApp(packageName);
        } else {
            return ChannelUriResolver.resolveChannel(packageName, activityName);
        }
    }

    static int rankImage(Context context, String packageName, String activityName) {
        if (FlavorHelper.shouldUseChinaFlavor(context)) {
            return ShareTargetResolver.indexOfChatApp(packageName);
        } else {
            return ChannelUriResolver.resolveChannelAlt(packageName, activityName);
        }
    }

    static int rankText(Context context, String packageName, String activityName) {
        if (FlavorHelper.shouldUseChinaFlavor(context)) {
            return ShareTargetResolver.indexOfSocialApp(packageName);
        } else {
            return ChannelUriResolver.resolveChannelExtra(packageName, activityName);
        }
    }

    /**
     * Ranks for GIF shares, with the same resolver split as the other rank methods.
     */
    static int rankGif(Context context, String packageName, String activityName) {
        if (FlavorHelper.shouldUseChinaFlavor(context)) {
            return ShareTargetResolver.indexOfMessagingApp(packageName);
        } else {
            return ChannelUriResolver.resolveChannelOther(packageName, activityName);
        }
    }

    /**
     * Uri for sharing a video file, built by the chosen resolver from the receiving package name
     * and the file; getContentUri is the image counterpart.
     */
    static Uri getFileUri(Context context, String packageName, File sourceFile) {
        if (FlavorHelper.shouldUseChinaFlavor(context)) {
            return ShareTargetResolver.shareVideoUri(context, packageName, sourceFile);
        } else {
            return ChannelUriResolver.videoUri(context, packageName, sourceFile);
        }
    }

    static Uri getContentUri(Context context, String packageName, File sourceFile) {
        if (FlavorHelper.shouldUseChinaFlavor(context)) {
            return ShareTargetResolver.shareImageUri(context, packageName, sourceFile);
        } else {
            return ChannelUriResolver.imageUri(context, packageName, sourceFile);
        }
    }
}
