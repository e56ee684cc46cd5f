/*
 * Overlays an intro panel and an outro panel on a video player and fades them in and out as
 * combined playback advances. bindPlayer takes the player and an IntroOutro model, fills each
 * panel that has data and hands the player a HandlerPlaybackTimer for each section present.
 * startProgressUpdates then polls every 50 ms. On each poll, updateProgress adds the timers'
 * progress to the player's, and updateTemplateAlpha uses the total to set each panel's visibility
 * and alpha. setDisplayMode must be called before bindPlayer to reach the panels, and
 * stopProgressUpdates ends polling until it is started again.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.inoutro;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dorvito.screen.recorder.main.videos.edit.TrimDetailsReport;
import com.dorvito.screen.recorder.main.videos.edit.activities.inoutro.model.IntroOutroTemplate;
import com.dorvito.screen.recorder.main.videos.edit.player.VideoRenderPlayer;
import com.dorvito.screen.recorder.main.videos.edit.player.timer.HandlerPlaybackTimer;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.List;

public class IntroOutroTemplateContainer extends FrameLayout {

    /**
     * Passed on to both panels in bindPlayer; READ_ONLY is the default.
     */
    public enum DisplayMode {
        EDITABLE,
        READ_ONLY
    }

    private IntroOutroPanelView introView;
    private IntroOutroPanelView outroView;

    private EditProject.IntroOutro introOutroInfo;
    private VideoRenderPlayer player;
    private OnTemplateDeleteCallback deleteCallback;
    private DisplayMode displayMode = DisplayMode.READ_ONLY;
    private Handler handler;

    /**
     * Timers that stand for the intro and outro time ranges and are shared with the player; null
     * means the section is off.
     */
    private HandlerPlaybackTimer introSection;
    private HandlerPlaybackTimer outroSection;

    public IntroOutroTemplateContainer(Context context) {
        this(context, null);
    }

    public IntroOutroTemplateContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IntroOutroTemplateContainer(Context context, AttributeSet attrs,
                                       int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Both panels fill the container and start hidden; the outro is added last, so it draws above
     * the intro.
     */
    private void initViews() {
        introView = new IntroOutroPanelView(getContext());
        introView.setVisibility(GONE);
        addView(introView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        outroView = new IntroOutroPanelView(getContext());
        outroView.setVisibility(GONE);
        addView(outroView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void setOnTemplateDeleteCallback(OnTemplateDeleteCallback callback) {
        deleteCallback = callback;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
    }

    public void bindPlayer(VideoRenderPlayer player, EditProject.IntroOutro model) {
        this.player = player;
        this.introOutroInfo = model;
        // With no model, both panels are cleared and both sections switched off, which clears them
        // on the player and hides the panels on the next update.
        if (model == null) {
            Logger.info("TemplateContainer", "introAndOutroInfo is null");
            introView.clear();
            outroView.clear();
            enableSection(true, false);
            enableSection(false, false);
            return;
        }

        if (model.intro != null) {
            introView.setDisplayMode(displayMode);
            introView.setIntroOutroInfo(model.intro);
            // Delete is forwarded to the owner's callback; removed and focused items only send
            // report events labelled like "intro_2".
            introView.setOnTemplateViewListener(new IntroOutroPanelView.TemplateViewListener() {
                @Override
                public void onDeleteClicked(IntroOutroPanelView panelView) {
                    if (deleteCallback != null) {
                        deleteCallback.onIntroDeleted();
                    }
                }

                @Override
                public void onItemRemoved(int index) {
                    reportTemplateClick(index, true);
                }

                @Override
                public void onItemFocused(int index) {
                    reportTemplateShow(index, true);
                }
            });
            // Enabling keeps an existing timer, so binding the same model again does not reset the
            // section's progress.
            enableSection(true, true);
        } else {
            introView.setVisibility(GONE);
            enableSection(true, false);
        }

        if (model.outro != null) {
            outroView.setDisplayMode(displayMode);
            outroView.setIntroOutroInfo(model.outro);
            outroView.setOnTemplateViewListener(new IntroOutroPanelView.TemplateViewListener() {
                @Override
                public void onDeleteClicked(IntroOutroPanelView panelView) {
                    if (deleteCallback != null) {
                        deleteCallback.onOutroDeleted();
                    }
                }

                @Override
                public void onItemRemoved(int index) {
                    reportTemplateClick(index, false);
                }

                @Override
                public void onItemFocused(int index) {
                    reportTemplateShow(index, false);
                }
            });
            enableSection(false, true);
        } else {
            outroView.setVisibility(GONE);
            enableSection(false, false);
        }
    }

    private void reportTemplateClick(int index, boolean intro) {
        TrimDetailsReport.reportIntroOutroDelete((intro ? "intro" : "outro") + "_" + index);
    }
    private void reportTemplateShow(int index, boolean intro) {
        TrimDetailsReport.reportIntroOutroEdit((intro ? "intro" : "outro") + "_" + index);
    }

    public void setIntroTemplateInfoList(List<IntroOutroTemplate> templates) {
        introView.setTemplateInfoList(templates);
    }

    public void setOutroTemplateInfoList(List<IntroOutroTemplate> templates) {
        outroView.setTemplateInfoList(templates);
    }

    public IntroOutroPanelView getIntroView() {
        return introView;
    }

    public IntroOutroPanelView getOutroView() {
        return outroView;
    }

    /**
     * Renders the panel at the container's current size; returns null when no intro is bound.
     */
    public Bitmap getIntroBitmap() {
        if (introOutroInfo == null || introOutroInfo.intro == null) {
            return null;
        }
        return introView.renderBitmap(getWidth(), getHeight());

    }

    public Bitmap getOutroBitmap() {
        if (introOutroInfo == null || introOutroInfo.outro == null) {
            return null;
        }
        return outroView.renderBitmap(getWidth(), getHeight());
    }

    /**
     * Does nothing, not even an update, when no player is bound. A section gets a timer only when
     * the model has data for it, using its duration cast to int; otherwise it becomes null. The
     * result is pushed to the player before polling restarts.
     */
    private void enableSection(boolean intro, boolean enable) {
        Logger.info("TemplateContainer", "enableSection:" + intro + "/" + enable);
        if (player == null) {
            Logger.info("TemplateContainer", "mPlayer:" + player);
            return;
        }
        if (intro) {
            if (introOutroInfo == null || introOutroInfo.intro == null) {
                introSection = null;
            } else {
                if (enable) {
                    if (introSection == null) {
                        introSection = new HandlerPlaybackTimer((int) introOutroInfo.intro.duration);
                    }
                } else {
                    introSection = null;
                }
            }
            player.setIntroSection(introSection);
        } else {
            if (introOutroInfo == null || introOutroInfo.outro == null) {
                outroSection = null;
            } else {
                if (enable) {
                    if (outroSection == null) {
                        outroSection = new HandlerPlaybackTimer((int) introOutroInfo.outro.duration);
                    }
                } else {
                    outroSection = null;
                }
            }
            player.setOutroSection(outroSection);
        }
        startProgressUpdates();
    }

    /**
     * Resets both timers and the player to zero, and onControllerHidden follows the seek.
     */
    public void seekToStart() {
        if (outroSection != null) {
            outroSection.setProgress(0);
        }
        if (introSection != null) {
            introSection.setProgress(0);
        }
        if (player != null) {
            player.seekToProgress(0);
            player.onControllerHidden();
        }
    }

    /**
     * The intro timer goes to its full duration and the player to its maximum progress.
     */
    public void seekToEnd() {
        if (outroSection != null) {
            outroSection.setProgress(1000);
        }
        if (introSection != null) {
            introSection.setProgress(introSection.getDuration());
        }
        if (player != null) {
            player.seekToProgress(player.getMaxProgress());
            player.onControllerHidden();
        }
    }

    public void startProgressUpdates() {
        if (handler == null)  {
            // The handler binds to the looper of the thread that first calls this method. Each
            // message re-posts itself 50 ms later before updating, so the loop runs until its
            // messages are removed.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    handler.removeMessages(0x6C7);
                    handler.sendEmptyMessageDelayed(0x6C7, 50);
                    updateProgress();
                }
            };
        }
        // Pending messages are removed first so repeated calls never run two loops. With no
        // sections, one update runs and no loop starts, which hides both panels.
        boolean allDisabled = introSection == null && outroSection == null;
        handler.removeMessages(0x6C7);
        if (!allDisabled) {
            handler.sendEmptyMessage(0x6C7);
        } else {
            updateProgress();
        }
    }

    /**
     * Clearing the field makes the next startProgressUpdates create a fresh handler.
     */
    public void stopProgressUpdates() {
        if (handler != null) {
            handler.removeMessages(0x6C7);
        }
        handler = null;
    }

    private void updateProgress() {
        if (player == null) {
            return;
        }

        // The player's part counts only when it reports a positive duration; e.g. intro 3000,
        // outro 3000 and player maximum 10000 give a maxProgress of 16000.
        int currentProgress = 0;
        currentProgress += introSection == null ? 0 : introSection.getProgress();
        currentProgress += outroSection == null ? 0 : outroSection.getProgress();
        if (player.getDuration() > 0) {
            currentProgress += player.getProgress();
        }
        int maxProgress = 0;
        maxProgress += introSection == null ? 0 : introSection.getDuration();
        maxProgress += outroSection == null ? 0 : outroSection.getDuration();
        if (player.getDuration() > 0) {
            maxProgress += player.getMaxProgress();
        }
        updateTemplateAlpha(currentProgress, maxProgress);
    }

    private void updateTemplateAlpha(final int currentProgress, int maxProgress) {
        if (introSection != null) {
            // The intro is opaque until 1000 units before its end and then fades linearly, e.g.
            // duration 3000 and progress 2500 give alpha 0.5; it is gone once progress reaches its
            // duration.
            if (currentProgress < introSection.getDuration() - 1000) {
                introView.setVisibility(VISIBLE);
                introView.setAlpha(1.0f);
            } else if (currentProgress < introSection.getDuration()) {
                introView.setVisibility(VISIBLE);
                introView.setAlpha((introSection.getDuration() - currentProgress) * 1.0f / 1000);
            } else {
                introView.setVisibility(GONE);
            }
            introView.setPlayState(introSection.isRunning());
        } else {
            introView.setVisibility(GONE);
        }
        if (outroSection != null) {
            // The outro appears at maxProgress minus its duration and fades in over 1000 units.
            // With maxProgress 16000 and duration 3000 it starts at 13000, progress 13250 gives
            // alpha 0.25, and it is opaque from 14000.
            if (currentProgress < maxProgress - outroSection.getDuration()) {
                outroView.setVisibility(GONE);
            } else if (currentProgress < maxProgress - outroSection.getDuration() + 1000) {
                outroView.setVisibility(VISIBLE);
                outroView.setAlpha(1 - (maxProgress - outroSection.getDuration() + 1000 - currentProgress) * 1.0f / 1000);
            } else {
                outroView.setAlpha(1.0f);
                outroView.setVisibility(VISIBLE);
            }
            outroView.setPlayState(outroSection.isRunning());
        } else {
            outroView.setVisibility(GONE);
        }

    }

    /**
     * True when at least one of intro and outro is bound.
     */
    public boolean hasTemplates() {
        return introOutroInfo != null && (introOutroInfo.intro != null || introOutroInfo.outro != null);
    }

    /**
     * Receives the panels' delete clicks, with one method for each section.
     */
    public interface OnTemplateDeleteCallback {
        void onIntroDeleted();

        void onOutroDeleted();
    }
}
