/*
 * Full-screen pager that previews a list of media paths and opens at a given position. When its
 * arguments ask for it, the pager grows out of a thumbnail's screen rectangle on entry and shrinks
 * back into it on exit. onCreate reads the arguments and builds the adapter, and onCreateView
 * wires the pager and starts the enter animation just before the first draw. exitWithAnimation
 * reverses that animation only while the opening page is still shown. Item clicks and page
 * selections are passed on to listeners set by the host, which must be a MediaPreviewActivity.
 */
package com.dorvito.screen.recorder.main.picture.picker.music;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.ColorMatrix;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.calrevel.R;
import com.dorvito.capturefree.recorder.base.activity.BaseFragment;
import com.dorvito.screen.recorder.main.picture.picker.MediaPreviewActivity;
import com.dorvito.screen.recorder.main.picture.picker.adapter.PreviewPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaPreviewFragment extends BaseFragment {

    private ViewPager viewPager;
    private PreviewPagerAdapter adapter;
    /**
     * Thumbnail rectangle in screen pixels, taken from the arguments. Top and left are made
     * relative to the pager just before the enter animation.
     */
    private int thumbnailTop = 0;
    private int thumbnailLeft = 0;
    private int thumbnailWidth = 0;
    private int thumbnailHeight = 0;
    /**
     * Starts as HAS_ANIM, then on each page change becomes whether the pager is back on the
     * opening page.
     */
    private boolean animated = false;
    private ArrayList<String> paths;
    private final ColorMatrix colorMatrix = new ColorMatrix();
    private int currentItem = 0;

    private View.OnClickListener clickListener;
    private PageChangeListener pageListener;

    public static MediaPreviewFragment newInstance(List<String> paths, int position) {
        MediaPreviewFragment previewFragment = new MediaPreviewFragment();
        Bundle bundle = new Bundle();
        if (paths != null) {
            // A null list stores no PATHS key, so onCreate ends up with an empty path list.
            bundle.putStringArray("PATHS", paths.toArray(new String[paths.size()]));
        }
        bundle.putInt("ARG_CURRENT_ITEM", position);
        // HAS_ANIM is always false here, so fragments made by newInstance skip both animations and
        // exitWithAnimation runs the end action at once.
        bundle.putBoolean("HAS_ANIM", false);
        previewFragment.setArguments(bundle);
        return previewFragment;
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setPageListener(PageChangeListener listener) {
        this.pageListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paths = new ArrayList<>();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The array is copied into a new list; the adapter gets that list, and getPaths
            // returns the same one.
            String[] paths = bundle.getStringArray("PATHS");
            this.paths.clear();
            if (paths != null) {
                this.paths = new ArrayList<>(Arrays.asList(paths));
            }
            animated = bundle.getBoolean("HAS_ANIM");
            // Missing keys read as 0 or false, so without them the pager opens at position 0 and
            // the thumbnail rectangle is empty.
            currentItem = bundle.getInt("ARG_CURRENT_ITEM");
            thumbnailTop = bundle.getInt("THUMBNAIL_TOP");
            thumbnailLeft = bundle.getInt("THUMBNAIL_LEFT");
            thumbnailWidth = bundle.getInt("THUMBNAIL_WIDTH");
            thumbnailHeight = bundle.getInt("THUMBNAIL_HEIGHT");
        }
        adapter = new PreviewPagerAdapter(paths);
        adapter.setInitialPosition(currentItem);
        // The listener reads clickListener at click time, so setClickListener still takes effect
        // after onCreate.
        adapter.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.abc_activitychooserview_choose_application, container, false);
        viewPager = (ViewPager) rootView.findViewById(com.dorvito.capturefree.recorder.R.id.vp_photos);
        viewPager.setAdapter(adapter);
        // The opening page is reported to the listener directly, because the page change listener
        // is only added further down.
        viewPager.setCurrentItem(currentItem);
        ((MediaPreviewActivity) getActivity()).applyStoredLocale();
        // Keeps up to three pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(3);
        if (pageListener != null) {
            pageListener.onPageSelected(currentItem);
        }
        // The enter animation runs only on a fresh creation, not after a restore. It waits for
        // pre-draw so the pager already has its final size and screen position.
        if (savedInstanceState == null && animated) {
            viewPager.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first so the offset and animation happen only
                    // once; a second pass would subtract the screen offset again.
                    viewPager.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Make the thumbnail position relative to the pager's on-screen location
                    int[] screenLocation = new int[2];
                    viewPager.getLocationOnScreen(screenLocation);
                    // For a thumbnail at screen (300, 500) and a pager at screen (0, 100), the
                    // pager starts translated to (300, 400).
                    thumbnailLeft = thumbnailLeft - screenLocation[0];
                    thumbnailTop = thumbnailTop - screenLocation[1];
                    startEnterAnimation();
                    return true;
                }
            });
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ((MediaPreviewActivity) getActivity()).applyStoredLocale();
                }
            }

            @Override
            public void onPageSelected(int position) {
                // currentItem keeps the opening position, so going back to that page turns the
                // exit animation on again and any other page turns it off.
                animated = currentItem == position;
                if (pageListener != null) {
                    pageListener.onPageSelected(position);
                }
                // On every page selection the adapter reloads its current page using the
                // container's context.
                adapter.reloadCurrent(container.getContext());
            }
        });
        return rootView;
    }

    private void startEnterAnimation() {
        // With the pivot at the top-left corner, scaling leaves that corner in place, so moving it
        // to the thumbnail's corner lines the pager up with the thumbnail. A 200-pixel-wide
        // thumbnail on a 1000-pixel-wide pager starts at scale 0.2.
        viewPager.setPivotX(0.0f);
        viewPager.setPivotY(0.0f);
        viewPager.setScaleX((float) thumbnailWidth / (float) viewPager.getWidth());
        viewPager.setScaleY((float) thumbnailHeight / (float) viewPager.getHeight());
        viewPager.setTranslationX((float) thumbnailLeft);
        viewPager.setTranslationY((float) thumbnailTop);
        // The pager's shape, the background alpha going from 0 to 255 and the saturation property
        // all run for 200 ms, so they finish together.
        viewPager.animate().setDuration(200).scaleX(1f).scaleY(1f).translationX(0).translationY(0).setInterpolator(new DecelerateInterpolator());
        ObjectAnimator ani = ObjectAnimator.ofInt(viewPager.getBackground(), "alpha", 0, 255);
        ani.setDuration(200);
        ani.start();
        ObjectAnimator satAni = ObjectAnimator.ofFloat(this, "saturation", 0.0f, 1.0f);
        satAni.setDuration(200);
        satAni.start();
    }

    public void exitWithAnimation(final Runnable endAction) {
        if (getArguments().getBoolean("HAS_ANIM", false) && animated) {
            // Reverses the enter animation with accelerating motion. endAction runs from
            // onAnimationEnd, once the pager has shrunk back onto the thumbnail.
            viewPager.animate().setDuration(200).setInterpolator(new AccelerateInterpolator()).scaleX((float) thumbnailWidth / (float) viewPager.getWidth()).scaleY((float) thumbnailHeight / (float) viewPager.getHeight()).translationX(thumbnailLeft).translationY(thumbnailTop).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    endAction.run();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });

            // With a single target value, the background fades from its current alpha down to 0.
            ObjectAnimator ani = ObjectAnimator.ofInt(viewPager.getBackground(), "alpha", 0);
            ani.setDuration(200);
            ani.start();

            ObjectAnimator satAni = ObjectAnimator.ofFloat(this, "saturation", 1.0f, 0.0f);
            satAni.setDuration(200);
            satAni.start();
        } else {
            // When no animation is played, the end action runs immediately instead.
            endAction.run();
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public ArrayList<String> getPaths() {
        return paths;
    }

    /**
     * Returns the pager's live page, unlike currentItem, which keeps the opening position. It
     * needs the view to have been created.
     */
    public int getCurrentPosition() {
        return viewPager.getCurrentItem();
    }

    public interface PageChangeListener {
        public void onPageSelected(int position);
    }

    @Override
    public String getPageName() {
        return "图片预览页面Fragment";
    }
}
