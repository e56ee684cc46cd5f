/*
 * Collects a video link for a promotion and sends it to the server. submit shows an input dialog,
 * prefilled when the clipboard holds a YouTube link. Its positive button rejects text of 300 or
 * more characters; otherwise doSubmit checks connectivity, the YouTube host and the promotion
 * keyword before it queues the upload, closes the input dialog and shows a confirmation banner.
 * The input dialog is cached until it is closed or a submission succeeds, while the banner dialog
 * lives as long as this object. Each step is reported through PromotionReport.
 */
package com.dorvito.screen.recorder.main.scene.promotion;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.volley.RequestQueues;
import com.dorvito.capturefree.recorder.base.volley.UrlBuilder;
import com.dorvito.screen.recorder.config.DebugConfig;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

public class SubmitVideoDialog {

    /**
     * Its button and text listeners capture the arguments of the call that built it. Setting the
     * field to null on close or success forces a rebuild next time.
     */
    private CustomDialog dialog;
    private CustomDialog bannerDialog;

    public void submit(Context context, String promotionName, int promotionId, String keyword, String lang) {

        showInputDialog(context, promotionName,promotionId,keyword,lang);
    }

    /**
     * inclusion is the keyword that the link must contain, passed to doSubmit.
     */
    private void showInputDialog(final Context context,final String promotionName, final int promotionId, final String inclusion, final String lang){
        if(dialog == null){
            View view = LayoutInflater.from(context).inflate(R.layout.durec_receive_ad_showtime_product_video_item, null);
            final EditText editText = (EditText) view.findViewById(R.id.durec_promotion_submit_dialog_edittext);
            CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(context);
            builder.setView(view)
                    .setCancelable(true)
                    .setPositiveButton(appstacks.message.R.string.TextAppearance_Design_Hint, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String text = editText.getText().toString();

                            // Text of 300 characters or more only shows a toast; shorter text is
                            // reported and handed to doSubmit.
                            if(text.length() >= 300){
                                ToastUtils.showLong(context,R.string.durec_report_youtube_url_char_max_length);
                            }else{
                                PromotionReport.reportSubmitVideo(promotionName,lang);
                                doSubmit(context,text,promotionName,promotionId,inclusion,lang);
                            }
                        }
                    });
            dialog = builder.build();

            view.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(dialog != null){
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Button 1 is enabled only while the field holds text.
                    if(TextUtils.isEmpty(s)){
                        dialog.setButtonEnabled(1,false);
                    }else{
                        dialog.setButtonEnabled(1,true);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        // The field is cleared on every show, so text left in a reused dialog does not persist.
        EditText text = (EditText)dialog.findViewById(R.id.durec_promotion_submit_dialog_edittext);

        if(text != null){
            text.setText("");
        }

        CharSequence clipboardText = ClipboardHelper.getClipboardText();

        // Clipboard text is used only if it passes the same YouTube check as submission. The
        // clipboard is then cleared, so the same link is not offered again.
        if(clipboardText != null && isYoutubeUrl(clipboardText.toString())){

            if(text != null){
                text.setText(clipboardText);
                text.setSelection(clipboardText.length());
                ClipboardHelper.clearClipboard();
            }

            dialog.setButtonEnabled(1,true);
        }else{
            // With no clipboard link, button 1 starts disabled until the text watcher sees input.
            dialog.setButtonEnabled(1,false);
        }

        dialog.show();
    }

    private void doSubmit(Context context,String text, String promotionName,int promotionId, String inclusion, String lang){

        // Checks run in order: network, YouTube host, keyword. Each failure shows a toast and
        // returns before the upload. The first two also report a failure, while a keyword mismatch
        // does not.
        if(!NetworkUtils.isNetworkConnected(context)){
            ToastUtils.showLong(appstacks.message.R.string.Widget_AppCompat_Button_Small);
            PromotionReport.reportSubmitFail(promotionName,lang);
            return;
        }

        if(!isYoutubeUrl(text)){
            ToastUtils.showLong(appstacks.message.R.string.Widget_AppCompat_ButtonBar);
            PromotionReport.reportSubmitFail(promotionName,lang);
            return;
        }

        // An empty keyword skips this check. Otherwise it is a case-insensitive substring match;
        // for example, keyword "Fun" accepts a link containing "fun".
        if(!TextUtils.isEmpty(inclusion)){

            String lowCaseText = text.toLowerCase();
            String lowCaseInclusion = inclusion.toLowerCase();

            if(DebugConfig.DEBUG){
                Logger.d("psm","lowCaseText:"+lowCaseText);
                Logger.d("psm","lowCaseInclusion:"+lowCaseInclusion);
            }
            if(!lowCaseText.contains(lowCaseInclusion)){
                ToastUtils.showLong(context.getString(R.string.durec_report_youtube_url_char_limit,inclusion));
                return;
            }

        }

        // The upload is only queued here. The dialog closes, the banner shows and success is
        // reported without waiting for the server's answer.
        uploadVideo(promotionId, promotionName, text);

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        showBannerDialog(context);

        PromotionReport.reportSubmitSuccess(promotionName,lang);
    }

    private boolean isYoutubeUrl(String text) {

        if(DebugConfig.DEBUG){
            Logger.d("SubmitVideo","You input text is:"+text);
        }
        text = text.toLowerCase();

        boolean isMatch = text.contains("youtu.be") || text.contains("youtube.com");

        if(DebugConfig.DEBUG){
            Logger.d("SubmitVideo","Match?"+isMatch);
        }

        return isMatch;
    }

    private void showBannerDialog(final Context context) {

        // Built on first use with the current context and reused for later submissions on this
        // object.
        if(bannerDialog == null){
            View view = LayoutInflater.from(context).inflate(R.layout.durec_record_result_dialog_banner, null);
            bannerDialog = new CustomDialog.DialogBuilder(context)
                    .setView(view)
                    .setCancelable(true)
                    .setPositiveButton(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (bannerDialog != null) {
                                        bannerDialog.dismiss();
                                    }
                                }
                            })
                    .build();

        }

        bannerDialog.show();
    }

    private void uploadVideo(int id, final String name, String videoUrl) {
        // A null path prefix is passed here, unlike the "/v2/" prefix in PromotionApi.
        String url = UrlBuilder.buildUrl(null, "portal/upload.do", buildUploadParams(id, name, videoUrl));
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Only a response is logged; a null error listener is passed.
                Logger.d("reportSubmitVideo response:",s);
            }
        }, null);
        RequestQueues.add(request);
    }

    private Map<String, String> buildUploadParams(int id, String name, String videoUrl) {
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(id));
        params.put("name", name);
        params.put("url", videoUrl);
        params.put("token","YOUR_UPLOAD_TOKEN");
        // "_" carries the current time in milliseconds, so every upload URL differs.
        params.put("_",String.valueOf(System.currentTimeMillis()));
        return params;
    }
}
