/*
 * Manages a canvas of picture items for the video editor. It turns taps on an item's handles into
 * listener callbacks keyed by picture id, and it reports move and resize gestures to
 * VideoEditReporter. A picture enters either as a new item, centred and scaled to fit, or from a
 * saved ClipInfo. fillClipInfo writes the geometry back as fractions of the wall's current width
 * and height, so a picture round-trips only while the wall keeps the same size.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.picture;

import android.content.Context;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.edit.VideoEditReporter;
import com.dorvito.screen.recorder.main.videos.edit.activities.decor.ItemCanvas;
import com.dorvito.screen.recorder.main.videos.edit.activities.decor.PictureItem;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.utils.Logger;

public class PictureWallController {

    /**
     * Created once in the constructor and owned by this controller; every public method delegates
     * to it.
     */
    private ItemCanvas<PictureItem> wall;
    /**
     * May be null: each callback checks it before notifying, so the canvas still works without a
     * listener.
     */
    private PictureWallListener listener;

    public PictureWallController(Context context, PictureWallListener listener) {
        this.wall = createWall(context);
        this.listener = listener;
    }

    private ItemCanvas<PictureItem> createWall(Context context) {
        ItemCanvas<PictureItem> wall = new ItemCanvas<>(context);
        wall.setListener(new ItemCanvas.ItemWallListener<PictureItem>() {
            @Override
            public void onFocusChanged(PictureItem item, PictureItem toItem) {

            }

            @Override
            public void onItemClick(PictureItem item, ItemCanvas.HandleType target) {
                // A click or adjust event with no item is only logged, so neither the canvas nor
                // the listener changes.
                if (item == null) {
                    Logger.warn("PictureWall", "the item is null");
                    return;
                }
                Logger.debug("PictureWall", "clicked " + item.getId() + " target = " + target);
                switch (target) {
                    // The close handle removes the item from the canvas before notifying, so the
                    // listener is told of a picture that is already gone.
                    case LEFT_TOP_HANDLE:
                        PictureWallController.this.wall.removeItem(item);
                        if (PictureWallController.this.listener != null) {
                            PictureWallController.this.listener.onPictureDeleted(item.getId());
                        }
                        break;
                    // The time-edit handle leaves the canvas untouched and only passes the id on.
                    case RIGHT_TOP_HANDLE:
                        if (PictureWallController.this.listener != null) {
                            PictureWallController.this.listener.onPictureTimeEdit(item.getId());
                        }
                        break;
                    case FOCUSED_ITEM:
                        if (PictureWallController.this.listener != null) {
                            PictureWallController.this.listener.onPictureFocused(item.getId());
                        }
                        break;
                }
            }

            @Override
            public void onItemAdjust(PictureItem item, ItemCanvas.HandleType target) {
                if (item == null) {
                    Logger.warn("PictureWall", "the item is null");
                    return;
                }
                Logger.debug("PictureWall", "adjust " + item.getId() + " target = " + target);
                // Adjust events are only reported as analytics; any handle other than the body or
                // the scale handle is ignored.
                switch (target) {
                    case FOCUSED_ITEM:
                        VideoEditReporter.reportAdjustLocationClick();
                        break;
                    case SCALE_HANDLE:
                        VideoEditReporter.reportAdjustSizeClick();
                        break;
                    default:
                        break;
                }
            }
        });
        // Each handle gets a normal and a pressed drawable.
        wall.setLeftTopHandleIcon(R.drawable.durec_focused_decor_handle_close,
                R.drawable.durec_focused_decor_handle_close_pressed);
        wall.setRightTopHandleIcon(R.drawable.durec_focused_decor_handle_time_edit,
                R.drawable.durec_focused_decor_handle_time_edit_pressed);
        wall.setScaleHandleIcon(R.drawable.durec_focused_decor_handle_scale,
                R.drawable.durec_focused_decor_handle_scale_pressed);
        return wall;
    }

    public View getView() {
        return wall.getView();
    }

    public void addPicture(long pictureId, String path) {
        // A new picture starts at the wall's midpoint, and the wall size is passed as its bounds.
        PictureItem item = new PictureItem(wall.getWidth() / 2f, wall.getHeight() / 2f, wall.getWidth(), wall.getHeight());
        item.setId(pictureId);
        item.setPath(path);
        // Fit the picture into 80% of the wall, never scaling beyond 0.8
        float defaultS = 0.8f;
        // Example: on a 1000x500 wall, a 2000x500 picture gives min(800/2000, 400/500) = 0.4,
        // which stays. A 100x100 picture gives min(8, 4) = 4, which is then capped to 0.8.
        float sizeS = Math.min(wall.getWidth() * defaultS / item.getIntrinsicWidth(),
                wall.getHeight() * defaultS / item.getIntrinsicHeight());
        item.setScale(Math.min(sizeS, defaultS));
        wall.addItem(item);
        // The newly added picture takes focus.
        wall.focusItem(item);
    }

    public void addPictureFromClip(EditProject.ClipInfo clipInfo) {
        if (clipInfo == null) {
            return;
        }
        // Saved positions are fractions of the wall, so they are scaled back to pixels against the
        // current wall size.
        PictureItem item = new PictureItem(clipInfo.centerX * wall.getWidth(), clipInfo.centerY * wall.getHeight(),
                wall.getWidth(), wall.getHeight());
        item.setId(clipInfo.id);
        item.setPath(clipInfo.path);
        item.setCenterX(clipInfo.centerX * wall.getWidth());
        item.setCenterY(clipInfo.centerY * wall.getHeight());
        float iw = clipInfo.widthRatio * wall.getWidth();
        // The height comes from width and aspect ratio: widthRatio 0.5 on an 800-wide wall gives
        // 400, and aspect 2 gives 200.
        float ih = iw / clipInfo.aspectRatio;
        item.setSize(iw, ih);
        item.setRotation(clipInfo.rotation);
        wall.addItem(item);
        wall.focusItem(item);
    }

    public void focusPicture(long id) {
        wall.focusItem(id);
    }

    public void clearFocus() {
        wall.clearFocus();
    }

    public void selectPicture(long id) {
        wall.setItemSelected(id, true);
    }

    public void removePicture(long id) {
        wall.removeItem(id);
    }

    public void deselectPicture(long id) {
        wall.setItemSelected(id, false);
    }

    /**
     * Does the inverse of addPictureFromClip. It leaves clipInfo untouched if clipInfo is null or
     * no item has that id.
     */
    public void fillClipInfo(long pictureId, EditProject.ClipInfo clipInfo) {
        if (clipInfo == null) {
            return;
        }
        PictureItem picture = wall.getItem(pictureId);
        if (picture == null) {
            return;
        }
        clipInfo.id = pictureId;
        int wallW = wall.getWidth();
        int wallH = wall.getHeight();
        // Example: a centre at x=400 on an 800-wide wall is stored as 0.5.
        clipInfo.centerX = (picture.getCenterX()) / wallW;
        clipInfo.centerY = (picture.getCenterY()) / wallH;
        clipInfo.widthRatio = picture.getWidth() / wallW;
        clipInfo.aspectRatio = picture.getWidth() / picture.getHeight();
        clipInfo.rotation = picture.getRotation();
        clipInfo.path = picture.getPath();
    }

    public void setEditable(boolean editable) {
        wall.setEditable(editable);
    }

    public interface PictureWallListener {

        void onPictureFocused(long refId);

        void onPictureDeleted(long refId);

        void onPictureTimeEdit(long refId);
    }
}
