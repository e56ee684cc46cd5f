/*
 * Holds one extra-info entry as filled in by ExtraInfoParser and read by ExtraInfoDispatcher and
 * the view classes. All fields are public and set directly, and toString joins them for logging,
 * printing a placeholder text when action or jump is null.
 */
package com.dorvito.screen.recorder.main.scene.result.extrainfo.model;

import com.dorvito.screen.recorder.main.misc.ActionIntentFactory.ActionData;

/**
 * type, name, priority and maxShow are required in the JSON; the other string fields hold an empty
 * string when their key is absent. Lower priority values are preferred, and a negative maxShow
 * removes the show cap.
 */
public class ExtraInfoData {
    /**
     * 类型
     */
    public String type;
    /**
     * 名字
     */
    public String name;
    /**
     * 优先级
     */
    public int priority;
    /**
     * 最大显示次数
     */
    public int maxShow;
    /**
     * 图标地址
     */
    public String icon;
    /**
     * 图片地址
     */
    public String imgSrc;
    /**
     * 是否强制显示
     */
    public boolean forceShow;
    /**
     * 标题
     */
    public String title;
    /**
     * 短描述
     */
    public String shortDesc;
    /**
     * 详细描述
     */
    public String description;
    /**
     * 是否含广告标记
     */
    public boolean showAdMark;
    /**
     * 应用包名
     */
    public String pkgName;
    /**
     * 动作
     */
    public ExtraInfoAction action;


    @Override
    public String toString() {
        return "ExtraInfoData " +
                "name:" + name +
                " type:" + type +
                " icon:" + icon +
                " imgSrc:" + imgSrc +
                " maxShow:" + maxShow +
                " priority:" + priority +
                " forceShow:" + forceShow +
                " title:" + title +
                " shortDesc:" + shortDesc +
                " description:" + description +
                " showAdMark:" + showAdMark +
                " pkgName:" + pkgName +
                " " + (action != null ? action.toString() : "action null");
    }

    /**
     * The parser sets action only when the jump object is absent or resolves, so a non-null action
     * may still have a null jump.
     */
    public static class ExtraInfoAction {
        /**
         * 跳转属性
         */
        public ActionData jump;

        @Override
        public String toString() {
            return "Action jump:" + (jump != null ? jump.toString() : "jump null");
        }
    }
}
