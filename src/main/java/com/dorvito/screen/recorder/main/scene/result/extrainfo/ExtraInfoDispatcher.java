/*
 * Chooses at most one extra-info entry to show on the recording result screen and builds the
 * matching view for it. getExtraInfoView checks the enable flag in ExtraInfoPrefs, reads a JSON
 * string from DataPipeProvider, and passes it to pickExtraInfo. pickExtraInfo parses the string
 * with ExtraInfoParser, keeps the eligible entries that share the smallest priority value, and
 * picks one of them at random. createView then maps the entry's type to a view subclass and binds
 * the data to it. Show counts and block flags are read from ExtraInfoPrefs, and picking an entry
 * writes its incremented count back there.
 */
package com.dorvito.screen.recorder.main.scene.result.extrainfo;

import android.content.Context;
import android.text.TextUtils;

import com.dorvito.screen.recorder.main.datapipe.DataPipeProvider;
import com.dorvito.screen.recorder.main.scene.result.extrainfo.model.ExtraInfoData;
import com.dorvito.screen.recorder.main.scene.result.extrainfo.model.ExtraInfoParser;
import com.dorvito.screen.recorder.main.scene.result.extrainfo.model.ExtraInfoPrefs;
import com.dorvito.screen.recorder.main.scene.result.extrainfo.view.AppRecommendView;
import com.dorvito.screen.recorder.main.scene.result.extrainfo.view.BannerView;
import com.dorvito.screen.recorder.main.scene.result.extrainfo.view.BaseExtraInfoView;
import com.dorvito.screen.recorder.main.scene.result.extrainfo.view.DialogView;
import com.dorvito.screen.recorder.main.scene.result.extrainfo.view.ItemView;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.PackageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExtraInfoDispatcher {

    /**
     * Returns null in three cases: the enable flag is off, the pipe string yields no eligible
     * entry, or the chosen entry's type has no view class. Callers must handle each of them.
     */
    public static BaseExtraInfoView getExtraInfoView(Context context) {
        if (!ExtraInfoPrefs.getInstance(context).isRayeEnabled()) {
            return null;
        }
        // The string for pipe id 19 is expected to be a JSON array of entries; a null or empty
        // string makes pickExtraInfo return null through the parser.
        DataPipeProvider pipeProvider = DataPipeProvider.getInstance(context);
        //19号
        String eimString = pipeProvider.getPipeId(19);


        ExtraInfoData data = pickExtraInfo(context, eimString);
        if (data == null) {
            return null;
        }

        return createView(context, data);
    }

    /**
     * Type strings map one to one: video to ItemView, apprecommender to AppRecommendView, function
     * to DialogView and banner to BannerView. Any other type, including null, returns null without
     * binding.
     */
    private static BaseExtraInfoView createView(Context context, ExtraInfoData data) {
        BaseExtraInfoView view = null;
        if (TextUtils.equals(data.type, "video")) {
            view = new ItemView(context);
        } else if (TextUtils.equals(data.type, "apprecommender")) {
            view = new AppRecommendView(context);
        } else if (TextUtils.equals(data.type, "function")) {
            view = new DialogView(context);
        } else if (TextUtils.equals(data.type, "banner")) {
            view = new BannerView(context);
        }
        if (view != null) {
            view.setExtraInfoData(data);
        }
        return view;
    }

    /**
     * The chosen entry's show count is incremented here, before any view exists, so an entry
     * counts as shown even if createView later returns null for its type.
     */
    private static ExtraInfoData pickExtraInfo(Context context, String eimString) {
        Logger.log("eim", eimString);
        List<ExtraInfoData> dataList = ExtraInfoParser.parse(eimString);
        if (dataList == null || dataList.isEmpty()) {
            return null;
        }

        //优先级升序
        Collections.sort(dataList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByPriority((ExtraInfoData) o1, (ExtraInfoData) o2);
            }

            public int compareByPriority(ExtraInfoData data1, ExtraInfoData data2) {
                // Clamps the difference to -1, 0 or 1 and sorts ascending, so the smallest
                // priority value comes first; Collections.sort is stable, so equal priorities keep
                // their parsed order.
                return Math.max(Math.min(data1.priority - data2.priority, 1), -1);
            }
        });
        //过滤
        //找到随机对象
        List<ExtraInfoData> extraInfoDataList = new ArrayList<>();
        // A value of -1 means no entry has been accepted yet. The loop accepts only the first run
        // of eligible entries that share one priority: for example, eligible priorities 1, 1, 2
        // accept both 1s and stop at the 2.
        int prevPriority = -1;
        boolean shouldBreak = false;
        for (ExtraInfoData data : dataList) {
            int count = ExtraInfoPrefs.getInstance(context).getInt(data.name);
            boolean isBlocked = ExtraInfoPrefs.getInstance(context).isBlocked(data.name);
            //是否被禁用
            if ((data.maxShow >= 0 && count >= data.maxShow) || isBlocked) {
                continue;
            }

            if (!isValid(context, data)) {
                continue;
            }

            if (prevPriority != -1) {
                if (prevPriority != data.priority) {
                    shouldBreak = true;
                }
            }

            if (shouldBreak) {
                break;
            }

            prevPriority = data.priority;
            extraInfoDataList.add(data);
        }

        int size = extraInfoDataList.size();
        if (size <= 0) {
            return null;
        }

        // Math.random() is in [0,1), so the index falls in 0..size-1; with 3 candidates, a draw of
        // 0.7 picks index 2.
        int random = (int) (Math.random() * size);
        ExtraInfoData randomData = extraInfoDataList.get(random);
        int count = ExtraInfoPrefs.getInstance(context).getInt(randomData.name);
        // The count is stored under the entry name, so entries with the same name share one
        // counter.
        ExtraInfoPrefs.getInstance(context).putInt(randomData.name, ++count);
        return randomData;
    }

    /**
     * Only apprecommender entries are checked. They need an action with a jump, a package name and
     * a jump data URI, and they are rejected when that package is already installed; every other
     * type passes.
     */
    private static boolean isValid(Context context, ExtraInfoData extraInfoData) {
        if (TextUtils.equals(extraInfoData.type, "apprecommender")) {
            if (extraInfoData.action == null
                    || extraInfoData.action.jump == null
                    || TextUtils.isEmpty(extraInfoData.pkgName)
                    || TextUtils.isEmpty(extraInfoData.action.jump.dataUri)
                    || PackageUtils.isInstalled(context, extraInfoData.pkgName)) {
                Logger.log("eim", "应用已安装或数据不合法");
                return false;
            }
        }
        return true;
    }
}
