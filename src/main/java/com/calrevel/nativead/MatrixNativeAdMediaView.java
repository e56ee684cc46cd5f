/*
 * A FrameLayout that shows a native ad's creative for one of several ad channels, either as a
 * banner image or as a media view built from that channel's SDK by reflection. Every setAdView
 * overload ends in the five-argument form, which first calls clearMediaViews and then switches on
 * genericAd.getChannel() to one loader. Banner loaders fetch an image URL by reflection and pass
 * it, with ivAdBanner, to a Listener that does the actual image loading. Media-view loaders create
 * the SDK view, add it as a full-size child and keep it in a field so that the next call can
 * remove it.
 */
package com.calrevel.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import android.support.annotation.NonNull;

import com.calrevel.CalreVelLogger;
import com.calrevel.GenericAd;
import com.calrevel.util.ResourceUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public final class MatrixNativeAdMediaView extends FrameLayout {
    /**
     * Kept for class-loader and resource lookups; it is the same Context the superclass receives.
     */
    private Context context;

    // ui
    private View mediaLayout;
    private ImageView ivAdBanner;
    /**
     * Each media-view field holds the child created for the current ad, or null, so that
     * clearMediaViews can detach it before the next ad is shown.
     */
    private ViewGroup fbMediaView;
    private ViewGroup gadMediaView;
    private ViewGroup mtgMediaView;

    // listener
    private Listener listener;

    /**
     * The view never downloads images itself; the implementer gets the URL, which is whatever the
     * SDK getter returned and may be null, plus the target ImageView.
     */
    public interface Listener {
        void loadBanner(String imagePath, ImageView imageView);
    }

    public MatrixNativeAdMediaView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public MatrixNativeAdMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public MatrixNativeAdMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    /**
     * Every constructor calls this, so ivAdBanner is set before any setAdView call. The layout and
     * the id are resolved by name, and passing this as the root makes the inflated views children
     * of this layout.
     */
    private void initView() {
        mediaLayout = View.inflate(getContext(), ResourceUtil.getLayoutId(
                context, "layout_native_ad_media"), this);

        ivAdBanner = mediaLayout.findViewById(
                ResourceUtil.getId(context, "iv_ad_banner"));
    }

    private void attachGadMediaView(ViewGroup containerView) {
        // This check sits outside the try, so the exception reaches the caller of setAdView.
        // Overloads that take no container pass null, so a GAD ad sent through them always throws
        // here.
        if (containerView == null) {
            throw new IllegalArgumentException("adView param for AdMobNativeAd is missing!");
        }

        // The classes are loaded by name from the context's class loader; if the SDK is absent,
        // the ClassNotFoundException is caught below and logged.
        try {
            final Class stringClass = context.getClassLoader()
                    .loadClass("com.google.android.gms.ads.formats.MediaView");
            final Class nativeAdViewCls = context.getClassLoader()
                    .loadClass("com.google.android.gms.ads.formats.UnifiedNativeAdView");

            final Method setMediaViewMethod = nativeAdViewCls
                    .getDeclaredMethod("setMediaView", stringClass);

            // create MediaView
            final Class mediaViewClass = context.getClassLoader().loadClass("com.google.android.gms.ads.formats.MediaView");
            Constructor constructor = mediaViewClass.getDeclaredConstructor(Context.class);
            gadMediaView = (ViewGroup) constructor.newInstance(context);
            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            gadMediaView.setLayoutParams(layoutParams);

            // The new view is added to this layout first and then registered with the container ad
            // view through setMediaView, so it is laid out here while the container knows about
            // it.
            addView(gadMediaView);

            // set media view to ad view
            setMediaViewMethod.invoke(containerView, gadMediaView);
        } catch (Exception ex) {
            CalreVelLogger.getInstance(context).log(ex);
        }
    }

    private void loadCloudtechBanner(@NonNull GenericAd genericAd, Listener listener) {
        ivAdBanner.setVisibility(View.VISIBLE);

        // ivAdBanner is already visible at this point, and because this throw is outside the try
        // it propagates to the caller.
        if (listener == null) {
            throw new IllegalArgumentException("MatrixNativeAdMediaView listener is null");
        }

        try {
            Class<?> ctNeClass = context.getClassLoader().loadClass("com.cloudtech.ads.core.CTAdvanceNative");
            // getDeclaredMethod only finds methods declared on genericAd's exact runtime class,
            // not inherited ones; a NoSuchMethodException is logged below.
            Method ctGetMethod = genericAd.getClass().getDeclaredMethod("getCtAdvanceNative");
            Object ctNativeObject = ctGetMethod.invoke(genericAd);

            Method bannerImgMtd = ctNeClass.getDeclaredMethod("getImageUrl");

            String bannerImg = (String) bannerImgMtd.invoke(ctNativeObject);
            listener.loadBanner(bannerImg, ivAdBanner);
        } catch (Exception ex) {
            CalreVelLogger.getInstance(context).log(ex);
        }
    }

    /**
     * When mediaView is false, the banner comes from the cover image's URL. When it is true, a
     * MediaView is only created and added; no ad is bound to it here, and callers reach it through
     * getFbMediaView.
     */
    private void loadFacebookAd(@NonNull GenericAd genericAd, @NonNull boolean mediaView, Listener listener) {
        try {
            final Method getNativeAdMtd = genericAd.getClass().getDeclaredMethod("getNativeAd");
            final Object fbNativeAdObj = getNativeAdMtd.invoke(genericAd);

            if (!mediaView) {
                // banner image
                ivAdBanner.setVisibility(View.VISIBLE);

                // This throw is inside the outer try, so the catch logs it, the caller sees
                // nothing, and ivAdBanner stays visible with no image.
                if (listener == null) {
                    throw new IllegalArgumentException("MatrixNativeAdMediaView listener is null");
                }

                final Method getCoverImage = fbNativeAdObj.getClass().getDeclaredMethod("getAdCoverImage");
                final Object coverImage = getCoverImage.invoke(fbNativeAdObj);

                // The nested class is loaded by its binary name, with '$', through the ad object's
                // own class loader.
                final Class imageCls = fbNativeAdObj.getClass().getClassLoader().loadClass("com.facebook.ads.NativeAd$Image");
                final Method getUrlMtd = imageCls.getDeclaredMethod("getUrl");

                String facebookImage = (String) getUrlMtd.invoke(coverImage);
                listener.loadBanner(facebookImage, ivAdBanner);
            } else {
                // media view - video
                try {
                    Class mediaViewClass = context.getClassLoader().loadClass("com.facebook.ads.MediaView");
                    Constructor constructor = mediaViewClass.getDeclaredConstructor(Context.class);

                    // create MediaView
                    fbMediaView = (ViewGroup) constructor.newInstance(context);
                    LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    fbMediaView.setLayoutParams(layoutParams);

                    // The inner catch swallows failures without logging, so fbMediaView may end up
                    // assigned but never added.
                    addView(fbMediaView);
                } catch (Exception e) {
                    // media view not available, ignore
                }
            }
        } catch (Exception ex) {
            CalreVelLogger.getInstance(context).log(ex);
        }
    }

    /**
     * Each media view is removed only when this layout is its parent, and its field is then reset.
     * The banner uses GONE rather than INVISIBLE, so it takes no space until a loader shows it
     * again.
     */
    private void clearMediaViews() {
        if (fbMediaView != null && fbMediaView.getParent().equals(this)) {
            removeView(fbMediaView);
            fbMediaView = null;
        }

        if (gadMediaView != null && gadMediaView.getParent().equals(this)) {
            removeView(gadMediaView);
            gadMediaView = null;
        }

        if (mtgMediaView != null && mtgMediaView.getParent().equals(this)) {
            removeView(mtgMediaView);
            mtgMediaView = null;
        }

        if (ivAdBanner != null) {
            ivAdBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike the other banner loaders, a null listener is not an error here: the banner is shown
     * but no image is requested.
     */
    private void loadDuBanner(@NonNull GenericAd genericAd, Listener listener) {
        try {
            Class<?> duNativeCls = context.getClassLoader().loadClass("com.duapps.ad.DuNativeAd");
            Method getAdMtg = genericAd.getClass().getDeclaredMethod("getNativeAd");
            Object duNativeObj = getAdMtg.invoke(genericAd);

            ivAdBanner.setVisibility(View.VISIBLE);

            if (listener != null) {
                Method duNativeBannerMtd = duNativeCls.getDeclaredMethod("getImageUrl");
                String dnNativeBanner = (String) duNativeBannerMtd.invoke(duNativeObj);
                listener.loadBanner(dnNativeBanner, ivAdBanner);
            }
        } catch (Exception ex) {
            CalreVelLogger.getInstance(context).log(ex);
        }
    }

    /**
     * In media mode, the constructor and setNativeAd are resolved before the view is created, so a
     * missing method means no view is added. If the later invoke fails, the view stays attached
     * and the failure is swallowed.
     */
    private void loadMintegralAd(@NonNull GenericAd genericAd, @NonNull boolean mediaView, Listener listener) {
        try {
            Class<?> campaignCls = context.getClassLoader().loadClass("com.mintegral.msdk.out.Campaign");
            Method getCampaignMtd = genericAd.getClass().getDeclaredMethod("getCampaign");
            Object campaignObj = getCampaignMtd.invoke(genericAd);

            if (!mediaView) {
                ivAdBanner.setVisibility(View.VISIBLE);

                if (listener == null) {
                    throw new IllegalArgumentException("MatrixNativeAdMediaView listener is null");
                }

                Method getImageUrlMtd = campaignCls.getDeclaredMethod("getImageUrl");
                String imageUrl = (String) getImageUrlMtd.invoke(campaignObj);
                listener.loadBanner(imageUrl, ivAdBanner);
            } else {
                try {
                    Class<?> mtgMediaClass = context.getClassLoader().loadClass("com.mintegral.msdk.nativex.view.MTGMediaView");

                    Constructor mtgMediaConstructor = mtgMediaClass.getDeclaredConstructor(Context.class);
                    Method setNativeAdInMediaMtd = mtgMediaClass.getDeclaredMethod("setNativeAd", campaignCls);

                    // create media view
                    mtgMediaView = (ViewGroup) mtgMediaConstructor.newInstance(context);
                    LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    mtgMediaView.setLayoutParams(layoutParams);

                    // adding media view to this
                    addView(mtgMediaView);

                    // bind campaign to media view
                    setNativeAdInMediaMtd.invoke(mtgMediaView, campaignObj);
                } catch (Exception e) {
                    // media view not available, ignore
                }
            }
        } catch (Exception ex) {
            CalreVelLogger.getInstance(context).log(ex);
        }
    }

    private void loadAdxBanner(@NonNull GenericAd genericAd, Listener listener) {
        try {
            Method getNativeAdMtd = genericAd.getClass().getDeclaredMethod("getNativeAd");
            Object nativeObj = getNativeAdMtd.invoke(genericAd);

            ivAdBanner.setVisibility(View.VISIBLE);

            if (listener == null) {
                throw new IllegalArgumentException("MatrixNativeAdMediaView listener is null");
            }

            // The getter is looked up on the native object's runtime class rather than on a class
            // loaded by name.
            Method getMediaUrlMtd = nativeObj.getClass().getDeclaredMethod("getAdMediaUrl");
            String mediaUrl = (String) getMediaUrlMtd.invoke(nativeObj);
            listener.loadBanner(mediaUrl, ivAdBanner);
        } catch (Exception ex) {
            CalreVelLogger.getInstance(context).log(ex);
        }
    }

    /**
     * The banner path is taken whatever the value of mediaView.
     */
    private void loadAlBanner(@NonNull GenericAd genericAd, @NonNull boolean mediaView, Listener listener) {
        try {
            Method getNativeAdMtd = genericAd.getClass().getDeclaredMethod("getNativeAd");
            Object nativeObj = getNativeAdMtd.invoke(genericAd);

            ivAdBanner.setVisibility(View.VISIBLE);
            if (listener == null) {
                throw new IllegalArgumentException("MatrixNativeAdMediaView listener is null");
            }

            Method getImageUrlMtd = nativeObj.getClass().getDeclaredMethod("getImageUrl");
            String imageUrl = (String) getImageUrlMtd.invoke(nativeObj);
            listener.loadBanner(imageUrl, ivAdBanner);
        } catch (Exception ex) {
            CalreVelLogger.getInstance(context).log(ex);
        }
    }

    private void loadSmaxBanner(@NonNull GenericAd genericAd, Listener listener) {
        try {
            Method getNativeAdMtd = genericAd.getClass().getDeclaredMethod("getNativeAd");
            Object nativeObj = getNativeAdMtd.invoke(genericAd);

            Class nativeAdCls = context.getClassLoader().loadClass("com.smax.appkit.nativead.AppKitNative");

            // This lookup takes two steps: the native object yields an ad item, and the ad item
            // yields the banner URL. Both classes are loaded by name, so either one missing is
            // logged.
            Method getAdItemMtd = nativeAdCls.getDeclaredMethod("getAdItem");
            Object adItemObj = getAdItemMtd.invoke(nativeObj);

            ivAdBanner.setVisibility(View.VISIBLE);

            if (listener == null) {
                throw new IllegalArgumentException("MatrixNativeAdMediaView listener is null");
            }

            Class adItemCls = context.getClassLoader().loadClass("com.smax.appkit.model.AdItem");
            Method getBanner1024X500Mtd = adItemCls.getDeclaredMethod("getBanner1024X500");
            String imageUrl = (String) getBanner1024X500Mtd.invoke(adItemObj);

            listener.loadBanner(imageUrl, ivAdBanner);
        } catch (Exception ex) {
            CalreVelLogger.getInstance(context).log(ex);
        }
    }

    /**
     * Getters & Setters
     */

    public ViewGroup getFbMediaView() {
        return fbMediaView;
    }

    public ImageView getIvAdBanner() {
        return ivAdBanner;
    }

    public Listener getListener() {
        return listener;
    }

    /**
     * This call resolves through the chain (genericAd, listener), then (genericAd, true, true,
     * listener), then (genericAd, null, true, true, listener). The defaults are media view mode,
     * no container and the stored listener.
     */
    public void setAdView(@NonNull GenericAd genericAd) {
        setAdView(genericAd, listener);
    }

    public void setAdView(@NonNull GenericAd genericAd, ViewGroup containerView, @NonNull boolean mediaView, @NonNull boolean changeViewSize) {
        setAdView(genericAd, containerView, mediaView, changeViewSize, listener);
    }

    /**
     * Clearing always runs first, so an MP ad or an unmatched channel leaves the view empty, with
     * the banner hidden and no media child.
     */
    public void setAdView(@NonNull GenericAd genericAd, ViewGroup containerView, @NonNull boolean mediaView, @NonNull boolean changeViewSize, Listener listener) {
        // remove old view
        clearMediaViews();

        switch (genericAd.getChannel()) {
            case FAN: {
                loadFacebookAd(genericAd, mediaView, listener);
                break;
            }
            case GAD: {
                attachGadMediaView(containerView);
                break;
            }
            case YM: {
                loadCloudtechBanner(genericAd, listener);
                break;
            }
            case MVT: {
                loadMintegralAd(genericAd, mediaView, listener);
                break;
            }
            case AL: {
                loadAlBanner(genericAd, mediaView, listener);
                break;
            }
            case MP: {
                // nothing to show
                break;
            }
            case DAP: {
                loadDuBanner(genericAd, listener);
                break;
            }
            case ADX: {
                loadAdxBanner(genericAd, listener);
                break;
            }
            case SMAX: {
                loadSmaxBanner(genericAd, listener);
                break;
            }
            default: {
                break;
            }
        }
    }

    public void setAdView(@NonNull GenericAd genericAd, Listener listener) {
        setAdView(genericAd, true, true, listener);
    }

    public void setAdView(@NonNull GenericAd genericAd, @NonNull boolean mediaView) {
        setAdView(genericAd, mediaView, listener);
    }

    public void setAdView(@NonNull GenericAd genericAd, @NonNull boolean mediaView, Listener listener) {
        setAdView(genericAd, mediaView, true, listener);
    }

    public void setAdView(@NonNull GenericAd genericAd, @NonNull boolean mediaView, @NonNull boolean changeViewSize) {
        setAdView(genericAd, mediaView, changeViewSize, listener);
    }

    public void setAdView(@NonNull GenericAd genericAd, @NonNull boolean mediaView, @NonNull boolean changeViewSize, Listener listener) {
        setAdView(genericAd, null, mediaView, changeViewSize, listener);
    }

    public void setAdView(@NonNull String url) {
        setAdView(url, listener);
    }

    /**
     * There is no try here, so a null listener throws to the caller after the banner has been made
     * visible.
     */
    public void setAdView(@NonNull String url, Listener listener) {
        clearMediaViews();
        ivAdBanner.setVisibility(View.VISIBLE);

        if (listener == null) {
            throw new IllegalArgumentException("MatrixNativeAdMediaView listener is null");
        }

        listener.loadBanner(url, ivAdBanner);
    }

    /**
     * Only this setter stores a listener; a listener passed straight to a setAdView overload is
     * used for that call alone.
     */
    public void setListener(@NonNull Listener listener) {
        this.listener = listener;
    }
}
