/*
 * Stacks a watermark preview view with a small tool bar pinned to its bottom-right corner. Item
 * calls (add, edit, select, remove, read back) are handed straight to the preview view. Tool bar
 * clicks go through toolClickListener, which first changes the preview or the shared
 * WatermarkSettings preview flag and then tells the optional controller listener. Because the
 * controller is told after the change, it sees the updated state.
 */
package com.dorvito.screen.recorder.main.settings.watermarkpersonalize.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.WatermarkSettings;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.ImageItemInfo;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.TextItemInfo;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.WatermarkItem;

import java.util.List;

/**
 * 水印设置内容展示页
 */
public class PersonalizedWaterMarkView extends FrameLayout {
    private WatermarkPersonalizeView previewView;
    private WatermarkToolView toolView;

    public PersonalizedWaterMarkView(Context context) {
        this(context, null);
    }

    public PersonalizedWaterMarkView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PersonalizedWaterMarkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The other two constructors chain to this one, so every construction path creates both
        // child views.
        initViews(context);
    }

    private void initViews(Context context) {
        previewView = new WatermarkPersonalizeView(context);
        toolView = new WatermarkToolView(context);
        // The tool bar wraps its content and has bottom|right gravity, so it floats over the
        // preview's corner instead of filling the frame.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        toolView.setLayoutParams(lp);
        toolView.setOnItemClickedListener(toolClickListener);
        // The preview is added first because FrameLayout draws later children on top, which keeps
        // the tool bar visible above it.
        addView(previewView);
        addView(toolView);
    }

    public List<WatermarkItem> getItemInfos() {
        return previewView.getItemInfos();
    }

    public void setItemInfos(List<WatermarkItem> itemInfos) {
        previewView.setItems(itemInfos);
    }

    public TextItemInfo addTextItem(String text) {
        return previewView.addText(text);
    }

    public void setItemTextSize(int id, float scale){
        previewView.setItemTextSize(id, scale);
    }

    public void setItemColor(int id, int color){
        previewView.setItemTextColor(id, color);
    }

    public void setItemText(int id, String text){
        previewView.setItemText(id, text);
    }

    /**
     * Passes the path, ratio, scale, degree and id to the preview's five-argument addImage.
     * Returns null when no preview view is set.
     */
    public ImageItemInfo insertImageItem(String path, float wRatio, float anchorScale, int degree, int id) {
        if (previewView != null) {
            return previewView.addImage(path, wRatio, anchorScale, degree, id);
        }
        return null;
    }

    public ImageItemInfo addImageItem(String path, float wRatio, float hRatio) {
        if (previewView != null) {
            return previewView.addImage(path, wRatio, hRatio);
        }
        return null;
    }

    /**
     * Hands the three values, unchanged, to the preview's setImageScale.
     */
    public void resizeItem(float translateX, float translateY, int degrees) {
        if (previewView != null) {
            previewView.setImageScale(translateX, translateY,degrees);
        }
    }

    /**
     * The result is whatever the preview's isItemMoved returns for this id.
     */
    public boolean isItemEnabled(int id){
        return previewView.isItemMoved(id);
    }

    public int removeItem(int id){
        return previewView.removeItem(id);
    }

    public void selectItem(int index) {
        previewView.selectItem(index);
    }

    /**
     * The index argument is passed to the preview as an id.
     */
    public WatermarkItem getItem(int index){
       return previewView.getItemById(index);
    }
    /**
     * Each handler changes state first and only then notifies the controller. A null controller
     * means the change still happens, but no one is told.
     */
    private WatermarkToolView.OnToolClickListener toolClickListener = new WatermarkToolView.OnToolClickListener() {
        @Override
        public void onOrientationClicked(View v) {
            previewView.applyDefaultOrientation();
            if(controllerListener != null) {
                controllerListener.onOrientationChanged();
            }
        }

        @Override
        public void onFullscreenClicked(View v) {
            // Flips the shared preview flag held by WatermarkSettings, which other views read when
            // measuring.
            WatermarkSettings.togglePreview();
            if (controllerListener != null) {
                controllerListener.onFullscreenChanged();
            }
        }
    };

    public interface OnControllerClickedListener {
        void onOrientationChanged();

        void onFullscreenChanged();
    }

    private OnControllerClickedListener controllerListener;

    public void setOnControllerClickedListener(OnControllerClickedListener listener) {
        this.controllerListener = listener;
    }

    /**
     * Has the same effect as the tool bar's fullscreen handler but can be called from outside. It
     * skips WatermarkToolView.onClick, so no report is sent and the icon is not updated here.
     * Callers use setFullscreen for the icon.
     */
    public void onFullscreenClicked() {
        // 点击fullscreen
        WatermarkSettings.togglePreview();
        if (controllerListener != null) {
            controllerListener.onFullscreenChanged();
        }
    }

    /**
     * Only swaps the tool bar icon; the WatermarkSettings flag is left unchanged.
     */
    public void setFullscreen(boolean enabled) {
        toolView.setFullscreen(enabled);
    }
}
