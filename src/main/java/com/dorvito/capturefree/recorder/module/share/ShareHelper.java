/*
 * Builds explicit send intents aimed at a single activity, named by a ShareTarget's package and
 * activity names, and starts them for a video, one or more images, or plain text. File paths
 * become stream URIs: on Android N and later they come from ShareRanking helpers keyed by the
 * target package, and below N they are plain file URIs. Video sends also add caption text whose
 * shape depends on the target package, while image sends choose single or multiple streams by
 * count. Two further helpers build a brace-delimited string from per-file values in AttachTracker
 * and log a watermark flag to Analytics.
 */
package com.dorvito.capturefree.recorder.module.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.appops.LanguageUtil;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.config.attach.AttachTracker;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.PackageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareHelper {

    /**
     * Passes an empty title, so the title check below is skipped and nothing is put in front of
     * the tagline.
     */
    public static void shareVideo(Context context, ShareTarget shareTarget, String videoPath) {
        shareVideo(context, shareTarget, videoPath, "");
    }

    public static void shareVideo(Context context, ShareTarget shareTarget, String videoPath, String videoTitle) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setComponent(new ComponentName(shareTarget.packageName, shareTarget.activityName));
        shareIntent.setType("video/*");
        // setFlags replaces every flag, so the grant flags further down must be added after it
        // with addFlags or they would be wiped.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri videoUri;
        File videoFile = new File(videoPath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            videoUri = ShareRanking.getFileUri(context, shareTarget.packageName, videoFile);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            videoUri = Uri.fromFile(videoFile);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);

        Resources res = context.getResources();
        String appName = res.getString(R.string.app_name);
        String appVersion = PackageUtils.getAppVersionName(context);
        // A non-empty title gets two newlines so it stands as its own paragraph above the tagline;
        // an empty title stays empty and adds nothing to the subject built below.
        if (!TextUtils.isEmpty(videoTitle)) {
            videoTitle = videoTitle + "\n\n";
        }
        // Formatted once with the app name and version name and used by two of the three caption
        // branches.
        String shareMsg = res.getString(R.string.durec_share_record_video_message, appName, appVersion);
        // Three caption cases: the first matched package gets title, tagline and message as
        // EXTRA_SUBJECT and only the app name as text; the second gets a different one-argument
        // resource message as text and no subject; every other package gets the formatted message
        // as text.
        if (TextUtils.equals(shareTarget.packageName, "com.google.android.youtube")) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, videoTitle + buildShareTagline(res) + shareMsg);
            shareIntent.putExtra(Intent.EXTRA_TEXT, appName);
        } else if (TextUtils.equals(shareTarget.packageName, "com.facebook.katana")) {
            String shareMsgFb = res.getString(R.string.durec_share_video_content, appName);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsgFb);
        } else {
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
        }
        // Any exception from startActivity, for example when the target activity is not installed,
        // is dropped, so callers get no sign of failure.
        try {
            context.startActivity(shareIntent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Produces '#' plus the untranslated app name and, only when the current language name equals
     * the fixed label in the check, a space and a second hashtag from the localized app name. It
     * always ends in a newline so the following message starts on its own line; with a name X and
     * any other language the result is "#X\n".
     */
    private static String buildShareTagline(Resources res) {
        StringBuilder tagline = new StringBuilder();
        tagline.append("#").append(res.getString(R.string.durec_no_translate_app_name));
        if (TextUtils.equals(LanguageUtil.getCurrentLanguageName(), "简体中文")) {
            tagline.append(" ");
            tagline.append("#").append(res.getString(R.string.app_name));
        }
        tagline.append("\n");
        return tagline.toString();
    }

    /**
     * A one-element list makes shareImages take its single-stream branch.
     */
    public static void shareImage(Context context, ShareTarget shareTarget, String imagePath) {
        List<String> imageList = new ArrayList<>(1);
        imageList.add(imagePath);
        shareImages(context, shareTarget, imageList);
    }

    /**
     * With an empty list and a non-matching package, the multiple-send branch runs and sends an
     * empty stream list; with an empty list and the matched package, get(0) throws
     * IndexOutOfBoundsException outside the try.
     */
    public static void shareImages(Context context, ShareTarget shareTarget, List<String> imagePaths) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setComponent(new ComponentName(shareTarget.packageName, shareTarget.activityName));
        shareIntent.setType("image/*");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The single-stream form is used for exactly one path, or for any package whose name
        // contains the matched substring, and then only the first path is sent. Example: three
        // paths to another package go as ACTION_SEND_MULTIPLE with three URIs; the same three to
        // the matched package go as one URI.
        if (imagePaths.size() == 1 || shareTarget.packageName.contains("com.twitter.android")) {
            Uri imageUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Images use getContentUri, while the video path uses getFileUri.
                imageUri = ShareRanking.getContentUri(context, shareTarget.packageName, new File(imagePaths.get(0)));
            } else {
                imageUri = Uri.fromFile(new File(imagePaths.get(0)));
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        } else {
            // Changing the action after construction keeps the component, type and flags already
            // set.
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> uriArrayList = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                for (String imagePath : imagePaths) {
                    uriArrayList.add(ShareRanking.getContentUri(context, shareTarget.packageName, new File(imagePath)));
                }
            } else {
                for (String imagePath : imagePaths) {
                    uriArrayList.add(Uri.fromFile(new File(imagePath)));
                }
            }
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArrayList);
        }
        // Unlike shareVideo, the grant flags are added on every SDK level, and after setFlags so
        // they survive.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            context.startActivity(shareIntent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Text needs no URI grants; as with the other sends, launch failures are dropped.
     */
    public static void shareText(Context context, ShareTarget shareTarget, String textMsg) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setComponent(new ComponentName(shareTarget.packageName, shareTarget.activityName));
        shareIntent.setType("text/plain");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.putExtra(Intent.EXTRA_TEXT, textMsg);
        try {
            context.startActivity(shareIntent);
        } catch (Exception ignored) {
        }
    }

    public static String buildAttachmentInfo(String filePath) {
        List<String> filePathList = new ArrayList<>();
        filePathList.add(filePath);
        return buildAttachmentInfo(filePathList);
    }

    /**
     * Each path yields '{', up to five AttachTracker values read under fixed keys, the first four
     * each followed by '#' and the last with none, then '}'. A null value is left out together
     * with its separator. Example: values a, b, null, d, e give "{a#b#d#e}", and two paths give
     * two adjacent groups. A null list returns an empty string.
     */
    public static String buildAttachmentInfo(List<String> filePathList) {
        StringBuilder attachmentInfoBuilder = new StringBuilder();
        if (filePathList != null) {
            // Uses the application context, so callers need not supply one.
            Context context = DuRecorderApplication.getAppContext();
            for (String filePath : filePathList) {
                attachmentInfoBuilder.append("{");
                String clsName = AttachTracker.getInstance(context).get(filePath, "attach_classname_");
                if (clsName != null) {
                    attachmentInfoBuilder.append(clsName).append("#");
                }
                String pkgName = AttachTracker.getInstance(context).get(filePath, "attach_pkgname_");
                if (pkgName != null) {
                    attachmentInfoBuilder.append(pkgName).append("#");
                }
                String appName = AttachTracker.getInstance(context).get(filePath, "attach_appname_");
                if (appName != null) {
                    attachmentInfoBuilder.append(appName).append("#");
                }
                String appFirst = AttachTracker.getInstance(context).get(filePath, "attach_app_first");
                if (appFirst != null) {
                    attachmentInfoBuilder.append(appFirst).append("#");
                }
                String appLast = AttachTracker.getInstance(context).get(filePath, "attach_app_last");
                if (appLast != null) {
                    attachmentInfoBuilder.append(appLast);
                }
                attachmentInfoBuilder.append("}");
            }
        }
        return attachmentInfoBuilder.toString();
    }

    /**
     * Logs one event to the "other" channel, with state 1 when a watermark is present and 0 when
     * it is not.
     */
    public static void reportWatermarkState(boolean hasWatermark) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "share_dialog");
        bundle.putString("event", "share_video_watermark_state");
        bundle.putInt("state", hasWatermark ? 1 : 0);
        Analytics.logBundle("other", bundle);
    }
}
