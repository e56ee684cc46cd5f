/*
 * Receives the result of a Facebook pages request on behalf of a TargetDialog, which it reaches
 * through the DialogRef it holds. With a page list, it hands the pages to the dialog's session
 * host and turns each page into a type-2 SubTarget under the dialog's header row. It then notifies
 * the listener and checks whether the saved live target, when that target is a page, is among the
 * results. onFinish and onDone both call collapsePages, and onFinish also calls collapseGroups.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.target;

import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.platforms.facebook.FacebookUtils;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbJsonUtil;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookPage;
import com.dorvito.screen.recorder.ui.target.SubTarget;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

class PagesLoadCallback implements FacebookUtils.ItemListCallback {
    final DialogRef ref;

    PagesLoadCallback(DialogRef dialogRef) {
        this.ref = dialogRef;
    }

    @Override
    public void onItemList(List<FacebookPage> targetPageList) {
        List<FacebookPage> pageList = targetPageList;
        ref.targetDialog.host.setGroups(pageList);
        // The saved live target is decoded from preferences; only a FacebookPage result takes part
        // in the matching below.
        Object target = FbJsonUtil.toTargetJson(FbLivePrefs.getInstance(DuRecorderApplication.getAppContext())
                .getLiveTarget());
        boolean isPageTarget = target instanceof FacebookPage;
        boolean haveTargetPage = false;

        // Without a header row only setGroups runs: no sub-targets, no listener calls, no adapter
        // refresh and no toggle.
        if (ref.targetDialog.headerItem != null) {
            List<SubTarget> subTargetList = new ArrayList<>();
            for (int i = 0; i < pageList.size(); i++) {
                FacebookPage page = pageList.get(i);
                SubTarget subTarget = new SubTarget();
                subTarget.displayName = page.name;
                subTarget.value = page;
                subTarget.type = 2;
                subTargetList.add(subTarget);
                // A page matches when its non-empty id equals the saved target's id. For example,
                // a saved id "7" and pages with ids "3" and "7" set the flag on the second page,
                // after which the flag skips further comparisons.
                if (isPageTarget && !haveTargetPage && !TextUtils.isEmpty(page.id) && page.id.equals(((FacebookPage) target).id)) {
                    haveTargetPage = true;
                }
            }

            ref.targetDialog.headerItem.subTargets = subTargetList;
            if (ref.targetDialog.listener != null) {
                ref.targetDialog.listener.onPagesLoaded(subTargetList);
            }
            // onNoMatchingPage fires after onPagesLoaded, and only when the saved target was a
            // page that no loaded page matched; an empty list with a saved page target also
            // triggers it.
            if (isPageTarget && !haveTargetPage && ref.targetDialog.listener != null) {
                ref.targetDialog.listener.onNoMatchingPage();
            }
            if (ref.targetDialog.adapter != null) {
                ref.targetDialog.adapter.notifyDataSetChanged();
            }

            //刷新 展开-收起状态
            if (ref.targetDialog.pagesItem != null) {
                ref.targetDialog.pagesItem.toggle();
            } else {
                Logger.log(TargetDialog.TAG, "mPagesItem = null");
            }
        }

    }

    @Override
    public void onFinish() {
        ref.targetDialog.collapsePages();
        ref.targetDialog.collapseGroups();
        Logger.log(TargetDialog.TAG, "fbcreateActivity -- onAccessTokenInvalid");
    }

    @Override
    public void onDone() {
        ref.targetDialog.collapsePages();
    }
}
