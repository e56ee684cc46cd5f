/*
 * Base fragment that keeps a context reference past detach and clears the child fragment manager
 * by reflection on detach. It times how long the page is user-visible through setUserVisibleHint
 * and logs entry and duration to Analytics under getPageName.
 */
package com.dorvito.capturefree.recorder.base.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dorvito.screen.recorder.report.Analytics;

import java.lang.reflect.Field;

public abstract class BaseFragment extends Fragment {
    private Context context;
    /**
     * Start time of the current visible stretch, or -1 when none is being timed.
     */
    private long visibleStartTime = -1;

    public abstract String getPageName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public Context getContext() {
        // Once super.getContext returns null, the context cached in onAttach is returned instead.
        Context context = super.getContext();
        if (context == null) {
            return this.context;
        } else {
            return context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Fails hard with RuntimeException if Fragment has no field named mChildFragmentManager or
        // the field cannot be written.
        try {
            Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
            field.setAccessible(true);
            field.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            onPageVisible();
        } else {
            onPageInvisible();
        }
    }

    protected void onPageVisible() {
        Analytics.logEvent(getPageName());
        visibleStartTime = System.currentTimeMillis();
    }

    protected void onPageInvisible() {
        // Logs only when onPageVisible stamped a start, so repeated invisible hints log a single
        // duration.
        if (visibleStartTime != -1) {
            long duration = System.currentTimeMillis() - visibleStartTime;
            Analytics.logTimed(getPageName(), "持续时间", null, duration);
            visibleStartTime = -1;
        }
    }


}
