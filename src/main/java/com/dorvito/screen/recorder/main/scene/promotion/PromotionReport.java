/*
 * Static helpers that log promotion-page events through Analytics under the "video_details"
 * category, each with its own action key. Most labels join the promotion name and language with
 * underscores, and some add further parts. For example, reportVideoShow("a", "en", "42") logs
 * "a_en_42".
 */
package com.dorvito.screen.recorder.main.scene.promotion;

import com.dorvito.screen.recorder.report.Analytics;

public class PromotionReport {

    //show activity页面show
    public static void reportPageShow(String name, String lang){
        Analytics.logKeyValue("video_details","activitypage_show",name + "_"+lang);
    }

    //submit按钮点击
    public static void reportSubmitClick(String name, String lang){
        Analytics.logKeyValue("video_details","submit_button_click",name + "_"+lang);
    }

    //提交视频
    public static void reportSubmitVideo(String name, String lang){
        Analytics.logKeyValue("video_details","submit_video",name + "_"+lang);
    }

    //提交视频成功
    public static void reportSubmitSuccess(String name, String lang){
        Analytics.logKeyValue("video_details","submit_video_suc",name + "_"+lang);
    }

    //提交视频失败
    public static void reportSubmitFail(String name, String lang){
        Analytics.logKeyValue("video_details","submit_video_fail",name + "_"+lang);
    }

    //视频显示
    public static void reportVideoShow(String name, String lang, String id){
        // The video id is the third label part, so shows of different videos stay separate.
        Analytics.logKeyValue("video_details","activity_video_show",name + "_"+lang+"_" + id);
    }

    //视频点击
    public static void reportVideoClick(String name, String lang, String id){
        Analytics.logKeyValue("video_details","activity_video_click",name + "_"+lang+"_" + id);
    }

    //应用显示
    public static void reportAppShow(String name){
        // App show and click events carry only the name, with no language.
        Analytics.logKeyValue("video_details","activity_app_show",name);
    }

    //应用点击
    public static void reportAppClick(String name){
        Analytics.logKeyValue("video_details","activity_app_click",name);
    }

    //活动规则
    public static void reportRule(String name, String lang){
        Analytics.logKeyValue("video_details","activity_rule",name + "_"+lang);
    }

    //点击分享图标
    public static void reportShareIconClick(String name, String lang){
        // The fixed suffix "_activitypage" follows name and language, giving for example
        // "a_en_activitypage".
        Analytics.logKeyValue("video_details","vid_banner_shareclick",name + "_"+lang+"_activitypage");
    }

    //分享图标上报
    public static void reportShareIcon(String name, String lang, String method, String result){
        // The label is name_lang_activitypage_method_result. A null method or result appears as
        // the text "null" through string concatenation.
        Analytics.logKeyValue("video_details","vid_banner_share",name + "_"+lang+"_activitypage_"+method+"_"+result);
    }

    //分享
    public static void reportShareClick(String name, String lang){
        Analytics.logKeyValue("video_details","activity_share_click",name + "_"+lang);
    }

    //分享渠道
    public static void reportShare(String name, String lang,String resultPackage){
        // The package of the chosen share target ends the label.
        Analytics.logKeyValue("video_details","activity_share",name + "_"+lang + "_" + resultPackage);
    }
}
