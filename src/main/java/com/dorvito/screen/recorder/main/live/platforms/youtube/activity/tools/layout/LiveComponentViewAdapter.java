/*
 * Builds preview views for live-stream overlay components (a donation ranking, a goal panel, a
 * goal icon, a message reminder and an audience count) from a map of component id to RectF
 * location. It places each view with FrameLayout margins and fills it with sample data. The
 * constructor and setLocations store the orientation and locations and re-read the screen sizes.
 * createComponents then rebuilds one holder per id and hands each view to the callback, and
 * setComponentVisible can toggle a component only after that. Most creators scale fractional
 * left/top values by the real screen size and clamp the result against the display size.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.donation.goal.GoalInfo;
import com.dorvito.screen.recorder.main.donation.ui.view.DonationRankView;
import com.dorvito.screen.recorder.main.donation.ui.view.LiveGoalViewGroup;
import com.dorvito.screen.recorder.main.donation.ui.view.MessageRemindView;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptions;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LiveComponentViewAdapter {

    /**
     * Keyed by component id and filled only by createComponents; setComponentVisible ignores ids
     * that have no holder here.
     */
    final SparseArray<ComponentHolder> componentHolders = new SparseArray<>();
    private Context context;
    private boolean landscape;
    /**
     * For most components left and top are fractions of the real screen size, but createGoalIcon
     * reads top/right or left/bottom as raw pixel margins, and the message view treats -1 as
     * "unset".
     */
    private SparseArray<RectF> locations;
    private int displayHeight;
    private int displayWidth;
    private int screenWidth;
    private int screenHeight;
    private Resources resources;
    private LiveOptions rewardSettings;

    public LiveComponentViewAdapter(Context context, boolean landscape, SparseArray<RectF> locations, LiveOptions rewardSettings) {
        this.context = context;
        this.landscape = landscape;
        this.locations = locations;
        this.rewardSettings = rewardSettings;
        this.resources = context.getResources();
        refreshScreenSize();
    }

    /**
     * Only stores the new values; views that already exist keep their old layout params until
     * createComponents runs again.
     */
    public void setLocations(boolean landscape, SparseArray<RectF> locations) {
        this.landscape = landscape;
        this.locations = locations;
        refreshScreenSize();
    }

    public void setComponentVisible(int viewId, boolean visible) {
        ComponentHolder view = componentHolders.get(viewId);
        if (view != null) {
            view.setVisible(visible);
        }
    }
    /**
     * Two size pairs come from DeviceRomUtils: the real width/height scale fractional locations
     * and the display width/height bound how far a view may be pushed.
     */
    private void refreshScreenSize() {
        displayHeight = DeviceRomUtils.getScreenHeight(context);
        displayWidth = DeviceRomUtils.getScreenWidth(context);

        screenWidth = DeviceRomUtils.getRealScreenWidth(context);
        screenHeight = DeviceRomUtils.getRealScreenHeight(context);
        Logger.log("LiveComponentViewAdapter", "sw=" + screenWidth + ",sh=" + screenHeight);
    }

    public void createComponents(ViewCallback callback) {
        // Cleared first so holders for ids missing from the new locations do not linger and answer
        // setComponentVisible.
        componentHolders.clear();
        for (int i = 0; i < locations.size(); i++) {
            int key = locations.keyAt(i);
            ComponentHolder component = createComponent(key, locations.get(key));
            componentHolders.put(key, component);
            // The views carry FrameLayout.LayoutParams, so the callback's parent must be a
            // FrameLayout for the margins and gravity to apply. SparseArray iterates keys in
            // ascending order, so views arrive in id order.
            callback.onViewCreated(component.getView());
        }
    }



    // the component id is also the tag set on the created view
    private ComponentHolder createComponent(int view, RectF location) {
        Logger.log("LiveComponentViewAdapter", "view : " + view + " , location : " + location);
        // Each creator tags its view with the same id, except the goal icon and the default case.
        // Ids with no case get an empty plain View, so every location still yields a holder.
        switch (view) {
            case 2:
                return new ComponentHolder(createDonationRankView(location)) {

                    @Override
                    public void setVisible(boolean visible) {
                        // The rank view keeps its own showing flag in step with its visibility.
                        DonationRankView view = (DonationRankView) getView();
                        view.setShowing(visible);
                        view.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                };
            case 4:
                return new ComponentHolder(createGoalView(location)) {

                    @Override
                    public void setVisible(boolean visible) {
                        // The visible argument is not read here; visibility comes from the reward
                        // options through bindGoalView.
                        LiveGoalViewGroup viewGroup = (LiveGoalViewGroup) getView();
                        bindGoalView(viewGroup);
                    }
                };
            case 16:
                return new ViewComponent(createGoalIcon(landscape,location));
            case 1:
                return new ViewComponent(createMessageRemindView(landscape, location));
            case 8:
                return new ViewComponent(createAudienceView(location));
            default:
                return new ViewComponent(new View(context));
        }
    }

    public View createGoalIcon(boolean landscape, RectF location) {
        ImageView mGoalBtn = new ImageView(context);
        mGoalBtn.setFocusable(false);
        // Landscape and portrait get different drawables and opposite corners.
        if (landscape){
            mGoalBtn.setImageResource(R.drawable.durec_livetool_goal_normal);
        }else {
            mGoalBtn.setImageResource(R.drawable.durec_livetool_goal_pressed);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        if (landscape){
            params.gravity = Gravity.RIGHT | Gravity.TOP;
            params.topMargin = (int) location.top;
            // Example: location.right = 20 puts the icon 20 px in from the right edge, with no
            // scaling by screen size.
            params.rightMargin = (int) location.right;
        }else {
            params.gravity = Gravity.LEFT | Gravity.BOTTOM;
            params.leftMargin = (int) (location.left);
            params.bottomMargin = (int) (location.bottom);
        }
        mGoalBtn.setLayoutParams(params);
        return mGoalBtn;
    }

    private void bindGoalView(LiveGoalViewGroup viewGroup) {
        // The panel is shown if either option is set. Each goal slot gets sample values or nulls
        // with 0 to clear it.
        boolean optionFirst = rewardSettings.isAnyOptionSet();
        boolean optionSecond = rewardSettings.isFourthOptionSet();
        boolean visible = optionFirst || optionSecond;
        viewGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (optionFirst){
            viewGroup.updateGoal(0, "$100", "$30", 30);
        }else {
            viewGroup.updateGoal(0, null, null, 0);
        }
        if (optionSecond){
            viewGroup.updateGoal(1, "100", "70", 70);
        }else {
            viewGroup.updateGoal(1, null, null, 0);
        }
    }

    private View createGoalView(RectF location) {

        LiveGoalViewGroup viewGroup = new LiveGoalViewGroup(context);
        viewGroup.setStyle(YouTubeLiveSettings.getInstance(context).getLiveVersionCode());
        viewGroup.setBackgroundResource(R.drawable.live_tool_reward_info_drag_bg);
        // Measured with UNSPECIFIED specs to get its natural size before layout, so that size can
        // be used to clamp the margins.
        viewGroup.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int w = viewGroup.getMeasuredWidth();
        int h = viewGroup.getMeasuredHeight();
        viewGroup.setTag(4);
        bindGoalView(viewGroup);

        int padding = DeviceRomUtils.dpToPx(context,4);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Clamped so the view plus padding stays inside the display. Example: screenWidth 1080,
        // left 0.9 gives 972; with displayWidth 1080, w 200 and padding 8 px the limit is 872, so
        // 872 is used.
        int leftMargin = Math.min((int) (screenWidth * location.left), displayWidth - (w + padding));
        int topMargin = Math.min((int) (screenHeight * location.top), displayHeight - (h + padding));
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;
        viewGroup.setLayoutParams(lp);
        viewGroup.setFocusable(true);
        return viewGroup;
    }

    @SuppressLint("WrongConstant")
    private View createMessageRemindView(boolean landscape, RectF location) {
        MessageRemindView view = new MessageRemindView(context);
        view.setTag(1);
        // Sample viewer entry for the preview.
        view.updateMessage(createNamedEntry("viewer42"));
        view.setBackgroundResource(R.drawable.live_tool_reward_info_drag_bg);

        if(landscape)
            view.setScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);
        else
            view.setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);

        // Measured with AT_MOST the real screen size, so the height saved below is the height the
        // view takes at this orientation.
        view.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();
        LiveToolsPrefs.getInstance(context).setHeightForOrientation(landscape, h);

        int leftMargin, topMargin;
        // -1 marks an unset edge. Left and top set means fractional placement from the top-left.
        // No clamping is applied in this method.
        if (location.left != -1 && location.top != -1) {
            leftMargin = (int) (screenWidth * location.left);
            topMargin = (int) (screenHeight * location.top);
        } else if (location.left == -1 && location.top == -1 && location.right == -1 && location.bottom == -1) {
            //default location
            leftMargin = (screenWidth - w) / 2;
            topMargin = (screenHeight - h) / 2;
        } else if (location.right != -1 && location.top != -1) {
            // Right-anchored placement. Example: screenWidth 1000, w 300, right 0.1 gives 1000 -
            // 300 - 100 = 600.
            leftMargin = (int) (screenWidth - w - location.right * screenWidth);
            topMargin = (int) (location.top * screenHeight);
        } else {
            Logger.log("LiveComponentViewAdapter", "no default donation info location:" + location);
            // Any other mix of -1 values falls back to the top-left corner.
            leftMargin = 0;
            topMargin = 0;
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;
        view.setLayoutParams(lp);

        // The VISIBLE/GONE state depends only on the first reward option.
        boolean plainVisible = rewardSettings.isFirstOptionSet();
        Logger.log("LiveComponentViewAdapter", "donation info visible:" + plainVisible);
        view.setVisibility(plainVisible ? View.VISIBLE : View.GONE);

        view.setFocusable(true);
        return view;
    }

    private View createDonationRankView(RectF location) {
        DonationRankView view = new DonationRankView(context);
        view.setTopDonationAreaVisible(LiveToolsPrefs.getInstance(context).isTopMaxDonation());
        view.setBackgroundResource(R.drawable.live_tool_reward_info_drag_bg);
        view.setTag(2);
        view.setVisibility(View.VISIBLE);
        List<GoalInfo> list = new ArrayList<>();
        list.add(createDonorEntry("Sam Carter", 3925.00f));
        list.add(createDonorEntry("Ella", 977.80f));
        list.add(createDonorEntry("Grace", 46.30f));
        view.setDonations(list);

        // Uses a fixed size from LiveToolsPrefs rather than measuring, so the clamp below uses
        // those values.
        int w = LiveToolsPrefs.getInstance(context).getBubbleWidth(context);
        int h = LiveToolsPrefs.getInstance(context).getDonationComponentHeight(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        int leftMargin = Math.min((int) (screenWidth * location.left), displayWidth - w);
        int topMargin = Math.min((int) (screenHeight * location.top), displayHeight - h);
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;
        view.setLayoutParams(lp);

        // Redraws run only while the view is attached to a window; detaching cancels the timer.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                Logger.log("LiveComponentViewAdapter", "attached:" + v);
                startInvalidating(v);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                Logger.log("LiveComponentViewAdapter", "detached:" + v);
                stopInvalidating();
            }
        });

        // Overrides the VISIBLE set above with the third reward option.
        boolean visible = rewardSettings.isThirdOptionSet();
        view.setShowing(visible);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);

        view.setFocusable(true);
        return view;
    }

    private Timer refreshTimer;
    private void startInvalidating(final View v) {
        // redraws the view every 50 ms until stopped
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so postInvalidate is used because it
                // may be called off the UI thread.
                if (v != null)
                    v.postInvalidate();
            }
        }, 0, 0x32);
    }

    private void stopInvalidating() {
        // The null check covers a detach that comes before any attach.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    private View createAudienceView(RectF location) {
        // Inflated with a null parent, so the layout XML root's params are dropped and replaced by
        // the ones built below.
        View view = LayoutInflater.from(context).inflate(R.layout.durec_live_info_location_layout, null);
        view.setTag(8);
        TextView textView = (TextView) view.findViewById(R.id.live_audience_text);
        textView.setText("189");
        view.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Sizes come from dimension resources because the view has not been measured; they bound
        // the margins as in the other creators.
        int w = resources.getDimensionPixelOffset(R.dimen.durec_live_info_location_layout_width);
        int h = resources.getDimensionPixelOffset(R.dimen.durec_live_info_location_layout_height);
        int leftMargin = Math.min((int) (screenWidth * location.left), displayWidth - w);
        int topMargin = Math.min((int) (screenHeight * location.top), displayHeight - h);
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;
        view.setLayoutParams(lp);
        view.setFocusable(true);

        boolean isMulticast = LiveController.isCurrentPlatform(LiveController.PlatformType.MULTICAST);
        // Shown only when the reward options accept the account check for the current platform,
        // with a multicast flag passed in.
        view.setVisibility(rewardSettings.checkAccount(isMulticast) ? View.VISIBLE : View.GONE);

        return view;
    }


    /**
     * Type 0 entries carry a name and amount for the rank list.
     */
    private GoalInfo createDonorEntry(String name, Float amount) {
        GoalInfo donation = new GoalInfo();
        donation.setName(name);
        donation.setAmount(amount);
        donation.setType(0);
        return donation;
    }

    /**
     * Type 1 entries carry only a name, with no amount set.
     */
    private GoalInfo createNamedEntry(String name) {
        GoalInfo donation = new GoalInfo();
        donation.setName(name);
        donation.setType(1);
        return donation;
    }

    /**
     * Pairs a created view with the way its visibility is toggled, so setComponentVisible can
     * treat all components alike.
     */
    abstract class ComponentHolder {
        private View view;

        public ComponentHolder(View v) {
            this.view = v;
        }

        public View getView() {
            return view;
        }

        public abstract void setVisible(boolean visible);
    }

    /**
     * Default holder: a plain VISIBLE/GONE switch on the wrapped view.
     */
    private class ViewComponent extends ComponentHolder {

        public ViewComponent(View view) {
            super(view);
        }

        @Override
        public void setVisible(boolean visible) {
            getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Called once for each view built by createComponents, in key order.
     */
    public interface ViewCallback {
        void onViewCreated(View v);
    }


}
