/*
 * Lets the user add an intro and an outro to the video being edited, each from a bundled template
 * or from a picked picture, and saves the choice into the edit project. Two picker views in a
 * two-page pager report selections through listeners. Each selection builds an InOutroInfo, stores
 * it in playerInfo.introOutro and pushes the whole project to the player. The player's template
 * container reports deletions back the same way. isValidVideo works out the orientation and loads
 * the templates, and the first onPlayerPrepared restores any saved selection; saving captures the
 * container's bitmaps, reports the choices, writes the project and finishes.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.inoutro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.picture.picker.loader.ImageItem;
import com.dorvito.screen.recorder.main.videos.edit.TrimDetailsReport;
import com.dorvito.screen.recorder.main.videos.edit.activities.BaseVideoEditActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.inoutro.model.IntroOutroTemplate;
import com.dorvito.screen.recorder.main.videos.edit.activities.inoutro.model.TemplateElement;
import com.dorvito.screen.recorder.main.videos.edit.activities.inoutro.model.TemplateLoader;
import com.dorvito.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.template.ProjectManager;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.DuRecorderViewPager;
import com.dorvito.screen.recorder.ui.DuTabLayout;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.media.util.Size;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds one working project, playerInfo, which every selection, deletion and save reads and
 * changes in place.
 */
public class AddIntroOrOutroActivity extends BaseVideoEditActivity implements View.OnClickListener {
    private InOutroPickerView introView;
    private InOutroPickerView outroView;
    private View previewButton;
    /**
     * Render stages enabled on the player when it attaches and passed again to the preview screen,
     * so both use the same list.
     */
    private final String[] renderNames = {"BGMRender", "BackgroundRender", "SubtitleRender", "CropRender", "RotateRender", "PictureRender"};
    private List<IntroOutroTemplate> introTemplates = new ArrayList<>();
    private List<IntroOutroTemplate> outroTemplates = new ArrayList<>();
    /**
     * Cleared after the first onPlayerPrepared, so initPlayer restores saved selections once and
     * not on every later prepare.
     */
    private boolean firstLoad = true;
    private IntroOutroTemplateContainer templateContainer;
    /**
     * The working project; selections replace its introOutro entries, and each change is pushed
     * whole to the player.
     */
    private EditProject playerInfo;
    /**
     * Set in onPause to the working project and pushed back to the player in the next onResume,
     * then cleared.
     */
    private EditProject pendingPlayerInfo;
    /**
     * Stays vertical until loadVideoAsync measures the video; it is stamped onto every new intro
     * or outro entry.
     */
    private boolean isVertical = true;
    private DuRecorderViewPager viewPager;
    /**
     * Intro picker callbacks. A template is looked up by name among the loaded intro templates and
     * ignored when absent, a picture is applied directly, and deselecting clears only the intro.
     */
    private InOutroPickerView.OnSelectedListener introListener = new InOutroPickerView.OnSelectedListener() {
        @Override
        public void onTemplateSelected(String name, boolean keepSelectedWhenCancel) {
            IntroOutroTemplate info = findIntroTemplate(name);
            if (info != null) {
                applyIntroTemplate(info, keepSelectedWhenCancel);
            }
        }

        @Override
        public void onPictureSelected(String name, Bitmap bitmap, boolean keepSelectedWhenCancel) {
            applyIntroImage(name, bitmap, keepSelectedWhenCancel);
        }

        @Override
        public void onDeselected() {
            // showExitDialog drops the intro entry and re-pushes the project to the player.
            showExitDialog();
        }
    };

    /**
     * Outro counterpart of introListener; deselecting goes through restoreSeekPosition, which
     * drops only the outro entry.
     */
    private InOutroPickerView.OnSelectedListener outroListener = new InOutroPickerView.OnSelectedListener() {
        @Override
        public void onTemplateSelected(String name, boolean keepSelectedWhenCancel) {
            IntroOutroTemplate info = findOutroTemplate(name);
            if (info != null) {
                applyOutroTemplate(info, keepSelectedWhenCancel);
            }
        }

        @Override
        public void onPictureSelected(String name, Bitmap bitmap, boolean keepSelectedWhenCancel) {
            applyOutroImage(name, bitmap, keepSelectedWhenCancel);
        }

        @Override
        public void onDeselected() {
            restoreSeekPosition();
        }

    };

    /**
     * Switching tabs pauses playback and moves the container to its start for page 0 (intro) or to
     * its end for any other page, then logs which tab is shown.
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if(position == 0){
                getPlayer().pause();
                templateContainer.seekToStart();
                TrimDetailsReport.reportIntroTabShow();
            }else{
                getPlayer().pause();
                templateContainer.seekToEnd();
                TrimDetailsReport.reportOutroTabShow();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    };


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Everything below is skipped when the activity is already finishing.
        if (!isFinishing()) {
            playerInfo = ProjectManager.getProject();
            // An IntroOutro held by IntroOutroManager replaces the project's own and is then
            // cleared there, so it is used only once.
            if (IntroOutroManager.getInstance().getTemplateInfo() != null) {
                playerInfo.introOutro = IntroOutroManager.getInstance().getTemplateInfo();
                IntroOutroManager.getInstance().setTemplateInfo((EditProject.IntroOutro) null);
            }
            setToolLayout(R.layout.durec_video_edit_add_intro_outro_layout);
            showSettings();
            // Wires the player's template container and its delete callbacks.
            unregisterQuitReceiver();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the project stored in onPause; on the first resume nothing is pending and the
        // player is left as is.
        if (pendingPlayerInfo != null) {
            getPlayer().setVideoEditPlayerInfo(pendingPlayerInfo);
            pendingPlayerInfo = null;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        pendingPlayerInfo = playerInfo;
    }

    /**
     * Keeps only templates whose non-empty name has a file in both the vertical and the horizontal
     * folder, and copies those two paths onto the template. For example, a template listed under
     * Intro/Vertical but not under Intro/Horizontal is dropped. If either map is null, no
     * templates of that kind are added. Results are appended to the lists without clearing them.
     */
    private void resetView() {
        List<IntroOutroTemplate> introTemplateList = TemplateLoader.loadIntroTemplates(this);
        if (introTemplateList != null) {
            Map<String, String> vertical = IntroOutroManager.getInstance().getFilesForPath("/IntroOutro/Intro/Vertical");
            Map<String, String> horizontal = IntroOutroManager.getInstance().getFilesForPath("/IntroOutro/Intro/Horizontal");
            if (vertical != null && horizontal != null) {
                for (IntroOutroTemplate introTemplate : introTemplateList) {
                    String name = introTemplate.name;
                    if (TextUtils.isEmpty(name) || !vertical.containsKey(name) || !horizontal.containsKey(name)) {
                        continue;
                    }
                    introTemplate.horizontalPath = horizontal.get(name);
                    introTemplate.verticalPath = vertical.get(name);
                    introTemplates.add(introTemplate);
                }
            }
        }
        List<IntroOutroTemplate> outroTemplateList = TemplateLoader.loadOutroTemplates(this);
        if (outroTemplateList != null) {
            Map<String, String> vertical = IntroOutroManager.getInstance().getFilesForPath("/IntroOutro/Outro/Vertical");
            Map<String, String> horizontal = IntroOutroManager.getInstance().getFilesForPath("/IntroOutro/Outro/Horizontal");
            // Returning here skips only the outro loop, because nothing follows it.
            if (vertical == null || horizontal == null) {
                return;
            }
            for (IntroOutroTemplate outroTemplate : outroTemplateList) {
                String name = outroTemplate.name;
                if (TextUtils.isEmpty(name) || !vertical.containsKey(name) || !horizontal.containsKey(name)) {
                    continue;
                }
                outroTemplate.horizontalPath = horizontal.get(name);
                outroTemplate.verticalPath = vertical.get(name);
                outroTemplates.add(outroTemplate);
            }
        }
    }

    @Override
    protected void onPlayerAttached(VideoEditPlayer videoEditPlayer) {
        // Restricts the player to the stages named in renderNames.
        videoEditPlayer.enableRenders(this.renderNames);
    }

    @Override
    protected void applyStoredLocale() {
        getPlayer().setTimeRenderFlags(30);
    }

    private void showSettings() {
        introView = new InOutroPickerView(this);
        // -1 is MATCH_PARENT for both dimensions, so each picker fills its pager page.
        introView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        introView.setMode(0);
        introView.setOnSelectedListener(introListener);
        outroView = new InOutroPickerView(this);
        outroView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        outroView.setMode(1);
        outroView.setOnSelectedListener(outroListener);
        viewPager = (DuRecorderViewPager) findViewById(R.id.durec_add_intro_outro_view_pager);
        viewPager.setScrollable(false);
        IntroOutroPagerAdapter adapter = new IntroOutroPagerAdapter();
        viewPager.setAdapter(adapter);
        // With two pages, a limit of 2 keeps both picker views alive, so switching tabs does not
        // rebuild them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(pageListener);
        DuTabLayout tabLayout = (DuTabLayout) findViewById(R.id.durec_add_intro_outro_tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setText(appstacks.message.R.string.ThemeOverlay_MaterialComponents);
        tabLayout.getTabAt(1).setText(appstacks.message.R.string.ThemeOverlay_MaterialComponents_Light);
        // The intro tab is page 0 and is shown first. The pager does not call onPageSelected for
        // that initial page, so its report is sent here.
        TrimDetailsReport.reportIntroTabShow();

        previewButton = findViewById(R.id.durec_add_intro_outro_preview_btn);
        previewButton.setOnClickListener(this);
    }

    /**
     * Puts the player's container in editable mode and hands it the same intro and outro list
     * objects that resetView fills.
     */
    private void unregisterQuitReceiver() {
        templateContainer = getPlayer().getIntroAndOutroContainer();
        templateContainer.setDisplayMode(IntroOutroTemplateContainer.DisplayMode.EDITABLE);
        templateContainer.setIntroTemplateInfoList(introTemplates);
        templateContainer.setOutroTemplateInfoList(outroTemplates);
        templateContainer.setOnTemplateDeleteCallback(new IntroOutroTemplateContainer.OnTemplateDeleteCallback() {

            // Deleting in the container clears the matching project entry, re-pushes the project
            // and clears the picker's selection, so the container, the project and the picker
            // agree.
            @Override
            public void onIntroDeleted() {
                if (playerInfo.introOutro != null) {
                    playerInfo.introOutro.intro = null;
                }
                getPlayer().setVideoEditPlayerInfo(playerInfo);
                if (introView != null) {
                    introView.clearSelection(true);
                }
                TrimDetailsReport.reportIntroOutroImageDelete("intro");
            }

            @Override
            public void onOutroDeleted() {
                if (playerInfo.introOutro != null) {
                    playerInfo.introOutro.outro = null;
                }
                getPlayer().setVideoEditPlayerInfo(playerInfo);
                if (outroView != null) {
                    outroView.clearSelection(true);
                }
                TrimDetailsReport.reportIntroOutroImageDelete("outro");
            }
        });
    }

    /**
     * Restores a saved intro or outro into the pickers. A saved entry is kept only if a loaded
     * template has the same name; otherwise it is set to null.
     */
    private void initPlayer() {
        EditProject.IntroOutro introAndOutroInfo = playerInfo.introOutro;
        boolean hasIntro = false;
        boolean hasOutro = false;
        if (introAndOutroInfo != null) {
            Logger.d("AddIntroOrOutroActivity","introAndOutroInfo != null");
            EditProject.InOutroInfo introInfo = introAndOutroInfo.intro;
            if (introInfo != null) {
                Iterator iterator = this.introTemplates.iterator();
                while (iterator.hasNext()) {
                    IntroOutroTemplate introTemplate = (IntroOutroTemplate) iterator.next();
                    // Only a non-null template with a non-empty name equal to the saved
                    // templateName counts as found.
                    if ((introTemplate != null) && (!TextUtils.isEmpty(introTemplate.name)) && (introTemplate.name.equals(introInfo.templateName))) {
                        hasIntro = true;
                        break;
                    }
                }
                if (!hasIntro) {
                    playerInfo.introOutro.intro = null;
                } else {
                    // 4369 is the type applyIntroTemplate writes. The saved element lists are
                    // copied onto the loaded template before the picker selects it, so later reads
                    // of that template carry the saved elements.
                    if (introInfo.type == 4369) {
                        IntroOutroTemplate info = findIntroTemplate(introInfo.templateName);
                        if (info != null) {
                            info.primaryElements = introInfo.primaryElements;
                            info.secondaryElements = introInfo.secondaryElements;
                        }
                        this.introView.selectTemplate(introInfo.templateName);
                    } else if (introInfo.type == 4386) {
                        // 4386 is the type applyIntroImage writes; the saved picture is handed to
                        // the picker as pending.
                        this.introView.setPendingPicture(introInfo.picturePath, introInfo.pictureBitmap);
                    }
                }
            }
            EditProject.InOutroInfo outroInfo = introAndOutroInfo.outro;
            if (outroInfo != null) {
                Iterator iterator = this.outroTemplates.iterator();
                while (iterator.hasNext()) {
                    IntroOutroTemplate outroTemplate = (IntroOutroTemplate) iterator.next();
                    if ((outroTemplate != null) && (!TextUtils.isEmpty(outroTemplate.name)) && (outroTemplate.name.equals(outroInfo.templateName))) {
                        hasOutro = true;
                        break;
                    }
                }
                if (!hasOutro) {
                    playerInfo.introOutro.outro = null;
                } else {
                    if (outroInfo.type == 4369) {
                        IntroOutroTemplate info = findOutroTemplate(outroInfo.templateName);
                        if (info != null) {
                            info.primaryElements = outroInfo.primaryElements;
                            info.secondaryElements = outroInfo.secondaryElements;
                        }
                        this.outroView.selectTemplate(outroInfo.templateName);
                    } else if (outroInfo.type == 4386) {
                        this.outroView.setPendingPicture(outroInfo.picturePath, outroInfo.pictureBitmap);
                    }
                }
                // The project is re-pushed only here, inside the outro branch, and only when
                // hasIntro and hasOutro are not both true, for example after an entry above was
                // cleared.
                if (!(hasIntro && hasOutro)) {
                    getPlayer().setVideoEditPlayerInfo(playerInfo);
                }
            }
        } else {
            // With no saved IntroOutro at all, the intro picker is asked for its recommended
            // choice instead.
            Logger.d("AddIntroOrOutroActivity","selectFirstPicture");
            introView.enableRecommended();
        }
    }

    /**
     * Does nothing once the activity is destroyed or finishing. Otherwise it passes the negation
     * of isVertical to both pickers and gives them the loaded template lists.
     */
    private void showPlayErrorDialog() {
        if ((isDestroyed()) || (isFinishing())) {
            return;
        }
        this.introView.setOrientation(!this.isVertical);
        this.outroView.setOrientation(!this.isVertical);
        this.introView.setTemplateInfoList(this.introTemplates);
        this.outroView.setTemplateInfoList(this.outroTemplates);
    }

    @Override
    protected boolean isValidVideo(String videoPath) {
        // Order matters: loadVideoAsync sets isVertical and resetView fills the lists before
        // showPlayErrorDialog hands both to the pickers. The video is always accepted.
        loadVideoAsync();
        resetView();
        showPlayErrorDialog();
        return true;
    }

    @Override
    protected void onPlayerPrepared(VideoEditPlayer videoplayer) {
        super.onPlayerPrepared(videoplayer);
        if (firstLoad) {
            initPlayer();
            firstLoad = false;
        }
    }

    /**
     * Computes the size the edited video is shown at and derives isVertical from it. Without a
     * background, any rotation other than 0 or 180 swaps width and height, and a crop scales them.
     * For example, a 1080x1920 video rotated 90 becomes 1920x1080, and a horizontal crop from 0 to
     * 0.5 then gives 960x1080, which is vertical.
     */
    private void loadVideoAsync() {
        int width, height;
        Size sizeInfo = FileHelper.getVideoSize(playerInfo.videoPath);
        // Integer division applies: a height of 1920 gives a width of 16*1920/9 = 3413, so any
        // non-zero height makes the frame horizontal here.
        if (playerInfo.background != null && playerInfo.background.bitmap != null) {
            // a background forces a 16:9 frame
            sizeInfo.setWidth(16 * sizeInfo.getHeight() / 9);
        } else {
            EditProject.RotateInfo rotateInfo = playerInfo.rotateInfo;
            int rotation = rotateInfo != null ? rotateInfo.rotation : 0;
            if (rotation == 0 || rotation == 180) {
                width = sizeInfo.getWidth();
            } else {
                width = sizeInfo.getHeight();
            }
            if (rotation == 0 || rotation == 180) {
                height = sizeInfo.getHeight();
            } else {
                height = sizeInfo.getWidth();
            }
            EditProject.CropInfo cropInfo = playerInfo.cropInfo;
            if (cropInfo != null && cropInfo.rect != null) {
                // The crop rect values are multiplied by the size, so they are fractions of it;
                // the int cast truncates the result.
                width = (int) ((cropInfo.rect.right - cropInfo.rect.left) * width);
                height = (int) ((cropInfo.rect.bottom - cropInfo.rect.top) * height);
            }
            sizeInfo.setWidth(width);
            sizeInfo.setHeight(height);
        }
        updateOrientation(sizeInfo.getWidth(), sizeInfo.getHeight());
    }

    /**
     * Square frames count as horizontal: 1080x1080 sets isVertical to false.
     */
    private void updateOrientation(int width, int height) {
        // unknown sizes count as vertical
        if (width >= height && width != 0 && height != 0) {
            isVertical = false;
        }else{
            isVertical = true;
        }
    }

    /**
     * Linear search for an exact name match. Returns the first match, or null for a null name or
     * when nothing matches. The result is the live list entry, so callers that change it change
     * the list.
     */
    public IntroOutroTemplate findIntroTemplate(String alias) {
        if (alias == null) {
            return null;
        } else if (this.introTemplates == null) {
            return null;
        } else {
            Iterator iterator = this.introTemplates.iterator();
            while (iterator.hasNext()) {
                IntroOutroTemplate info = (IntroOutroTemplate) iterator.next();
                if (alias.equals(info.name)) {
                    return info;
                }
            }
            return null;
        }
    }

    /**
     * The same search over the outro list.
     */
    public IntroOutroTemplate findOutroTemplate(String alias) {
        if (alias == null) {
            return null;
        } else if (this.outroTemplates == null) {
            return null;
        } else {
            Iterator iterator = this.outroTemplates.iterator();
            while (iterator.hasNext()) {
                IntroOutroTemplate template = (IntroOutroTemplate) iterator.next();
                if (alias.equals(template.name)) {
                    return template;
                }
            }
            return null;
        }
    }

    /**
     * Copies the template's name, both paths and its current element lists into a new entry of
     * type 4369, the value initPlayer and isInfoChanged test for.
     */
    private void applyIntroTemplate(IntroOutroTemplate template, boolean selectedWhenCancel) {
        EditProject.InOutroInfo intro = new EditProject.InOutroInfo();
        intro.templateName = template.name;
        intro.horizontalPath = template.horizontalPath;
        intro.verticalPath = template.verticalPath;
        intro.primaryElements = template.primaryElements;
        intro.secondaryElements = template.secondaryElements;
        intro.type = 4369;
        applyIntroInfo(intro, selectedWhenCancel);
    }

    /**
     * A picture entry carries only the picture name and bitmap, under type 4386.
     */
    private void applyIntroImage(String name, Bitmap bitmap, boolean selectedWhenCancel) {
        EditProject.InOutroInfo intro = new EditProject.InOutroInfo();
        intro.picturePath = name;
        intro.pictureBitmap = bitmap;
        intro.type = 4386;
        applyIntroInfo(intro, selectedWhenCancel);
    }

    /**
     * Fixes the entry at position 0 with duration 3000 and stamps the current orientation. It
     * creates the IntroOutro holder if absent and replaces only its intro, leaving any outro as it
     * was. The player always gets the whole project; when the flag is set, the container also
     * seeks to the start.
     */
    private void applyIntroInfo(EditProject.InOutroInfo intro, boolean selectedWhenCancel) {
        intro.position = 0;
        intro.duration = 3000L;
        intro.isVertical = this.isVertical;
        EditProject.IntroOutro  info = playerInfo.introOutro;
        EditProject.IntroOutro introOutro = info != null ? info : new EditProject.IntroOutro();
        introOutro.intro = intro;
        this.playerInfo.introOutro = introOutro;
        getPlayer().setVideoEditPlayerInfo(this.playerInfo);
        if (selectedWhenCancel) {
            this.templateContainer.seekToStart();
        }
    }

    private void applyOutroTemplate(IntroOutroTemplate template, boolean selectedWhenCancel) {
        EditProject.InOutroInfo outro = new EditProject.InOutroInfo();
        outro.templateName = template.name;
        outro.horizontalPath = template.horizontalPath;
        outro.verticalPath = template.verticalPath;
        outro.primaryElements = template.primaryElements;
        outro.secondaryElements = template.secondaryElements;
        outro.type = 4369;
        applyOutroInfo(outro, selectedWhenCancel);
    }

    private void applyOutroImage(String name, Bitmap bitmap, boolean selectedWhenCancel) {
        EditProject.InOutroInfo outro = new EditProject.InOutroInfo();
        outro.picturePath = name;
        outro.pictureBitmap = bitmap;
        outro.type = 4386;
        applyOutroInfo(outro, selectedWhenCancel);
    }

    /**
     * Mirror of applyIntroInfo with position 1; it replaces only the outro and seeks to the end.
     */
    private void applyOutroInfo(EditProject.InOutroInfo outro, boolean selectedWhenCancel){
        outro.position = 1;
        outro.duration = 3000L;
        outro.isVertical = this.isVertical;

        EditProject.IntroOutro info = playerInfo.introOutro;
        EditProject.IntroOutro introOutro = info != null ? info : new EditProject.IntroOutro();
        introOutro.outro = outro;
        this.playerInfo.introOutro = introOutro;
        this.getPlayer().setVideoEditPlayerInfo(this.playerInfo);
        if (selectedWhenCancel) {
            this.templateContainer.seekToEnd();
        }
    }

    /**
     * Drops only the intro entry and keeps the IntroOutro holder even when both entries end up
     * null; saveAndFinish later turns such an empty holder into null.
     */
    private void showExitDialog() {
        if (playerInfo.introOutro != null) {
            playerInfo.introOutro.intro = null;
        }
        getPlayer().setVideoEditPlayerInfo(playerInfo);
    }

    /**
     * Outro counterpart of showExitDialog.
     */
    private void restoreSeekPosition() {
        if (playerInfo.introOutro != null) {
            playerInfo.introOutro.outro = null;
        }
        getPlayer().setVideoEditPlayerInfo(playerInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1000 carries a picture for the intro and 1001 one for the outro. -1 is
        // Activity.RESULT_OK, so cancelled picks are ignored. Only the first selected item is
        // used, and the preview dialog is sized to the container.
        if ((requestCode == 1000) || (requestCode == 1001)) {
            if (resultCode == -1) {
                if (data == null) {
                    return;
                }
                List selectedMedias = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if ((selectedMedias != null) && (selectedMedias.size() > 0)) {
                    String imagePath = ((ImageItem) selectedMedias.get(0)).getName();
                    if ((requestCode == 1000) && (introView != null) && (templateContainer != null)) {
                        introView.showPreviewDialog(imagePath, templateContainer.getWidth(), templateContainer.getHeight());
                        Analytics.logKeyValue("trim_details", "image_click", "intro");
                        // Only the intro branch makes the container's outro view visible.
                        getPlayer().getIntroAndOutroContainer().getOutroView().setVisibility(View.VISIBLE);
                    }else if ((requestCode == 1001) && (outroView != null) && (templateContainer != null)) {
                        outroView.showPreviewDialog(imagePath, templateContainer.getWidth(), templateContainer.getHeight());
                        Analytics.logKeyValue("trim_details", "image_click", "outro");
                    }
                }
            }
        }

    }

    @Override
    public void onClick(View view) {
        if (view == previewButton) {
            openPreview();
        }
    }

    @Override
    protected void onSaveClicked() {
        // The container's bitmaps are copied onto the entries before the project is saved.
        applyBitmaps();
        TrimDetailsReport.reportConfirmVideo("introoutro_edit");
    }

    private void openPreview() {
        // Opens the preview with the current working project and the same render names used on
        // this screen.
        VideoEditPreviewActivity.start(this, playerInfo, renderNames, 2, "introoutro", 30);
        TrimDetailsReport.reportIntroOutroPreview();
    }

    private void applyBitmaps() {
        if (playerInfo.introOutro != null) {
            IntroOutroTemplateContainer templateContainer = getPlayer().getIntroAndOutroContainer();
            // Progress updates are stopped before the intro and outro bitmaps are read from the
            // container.
            templateContainer.stopProgressUpdates();
            if (playerInfo.introOutro.intro != null) {
                playerInfo.introOutro.intro.bitmap = templateContainer.getIntroBitmap();
            }
            if (playerInfo.introOutro.outro != null) {
                playerInfo.introOutro.outro.bitmap = templateContainer.getOutroBitmap();
            }
        }
        saveAndFinish();
    }

    /**
     * An IntroOutro with neither entry is replaced by null, so the project keeps no empty holder.
     * Otherwise each present entry is reported as its template name, or user_defined when the name
     * is empty, plus the orientation; a vertical picture intro, for example, reports
     * user_defined_vertical.
     */
    private void saveAndFinish() {
        if (playerInfo.introOutro != null) {
            EditProject.InOutroInfo introInfo =  playerInfo.introOutro.intro;
            EditProject.InOutroInfo outroInfo =  playerInfo.introOutro.outro;
            if ((introInfo == null) && (outroInfo == null)) {
                playerInfo.introOutro = null;
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                if (introInfo != null) {
                    if(TextUtils.isEmpty(introInfo.templateName)){
                        stringBuilder.append("user_defined");
                    }else {
                        stringBuilder.append(introInfo.templateName);
                    }
                    stringBuilder.append("_");
                    stringBuilder.append(isVertical ? "vertical" : "horizontal");
                    TrimDetailsReport.reportIntroChoose(stringBuilder.toString());
                }
                // Clears the builder so the outro label does not start with the intro text.
                stringBuilder.delete(0,stringBuilder.length());
                if (outroInfo != null){
                    if(TextUtils.isEmpty(outroInfo.templateName)){
                        stringBuilder.append("user_defined");
                    }else {
                        stringBuilder.append(outroInfo.templateName);
                    }
                    stringBuilder.append("_");
                    stringBuilder.append(isVertical ? "vertical" : "horizontal");
                    TrimDetailsReport.reportOutroChoose(stringBuilder.toString());
                }
            }
        }
        // The project is saved and the screen finished whether or not anything was chosen.
        ProjectManager.saveProject(playerInfo);
        finish();
    }

    /**
     * Asks for confirmation only when the working intro or outro differs from the one
     * ProjectManager.getProject() returns now. With nothing stored before, any entry present now
     * counts as a change.
     */
    @Override
    protected boolean shouldConfirmExit() {
        EditProject.IntroOutro before = ProjectManager.getProject().introOutro;
        EditProject.IntroOutro after = playerInfo.introOutro;
        if (before == null) {
            return (after != null) && ((after.intro != null) || (after.outro != null));
        }
        EditProject.InOutroInfo beforeIntro = before.intro;
        EditProject.InOutroInfo afterIntro = after.intro;
        EditProject.InOutroInfo beforeOutro = before.outro;
        EditProject.InOutroInfo afterOutro = after.outro;
        return (isInfoChanged(beforeIntro, afterIntro)) || (isInfoChanged(beforeOutro, afterOutro));
    }

    /**
     * Null against non-null counts as changed, and two nulls as unchanged. Template entries
     * compare their element lists, and picture entries compare the path and then the bitmap pixels
     * with sameAs; a recycled bitmap counts as unchanged. Entries of different types, or of any
     * other type, count as changed.
     */
    private boolean isInfoChanged(EditProject.InOutroInfo before, EditProject.InOutroInfo after){
        if (before == null) {
            return after != null;
        }
        if (after == null) {
            return true;
        }
        if ((before.type == 4369) && (after.type == 4369)) {
            return (isTemplateListChanged(before.primaryElements, after.primaryElements)) || (isTemplateListChanged(before.secondaryElements, after.secondaryElements));
        }
        if ((before.type == 4386) && (after.type == 4386)) {
            if (!TextUtils.equals(before.picturePath, after.picturePath)) {
                return true;
            }
            Bitmap beforeBitmap = before.pictureBitmap;
            Bitmap afterBitmap = after.pictureBitmap;
            if (beforeBitmap == null) {
                return afterBitmap != null;
            }
            if (afterBitmap == null) {
                return true;
            }
            return (!beforeBitmap.isRecycled()) && (!afterBitmap.isRecycled()) && (!beforeBitmap.sameAs(afterBitmap));
        }
        return true;
    }

    /**
     * Compares the lists element by element with equals, in order, and differing sizes count as
     * changed; so [a, b] against [b, a] is a change.
     */
    private boolean isTemplateListChanged(List<TemplateElement> beforeList, List<TemplateElement> afterList) {
        if (beforeList == null && afterList == null) {
            return false;
        }
        if ((beforeList != null && afterList == null) || (beforeList == null && afterList != null) || beforeList.size() != afterList.size()) {
            return true;
        }
        int s = beforeList.size();
        for (int i = 0; i < s; i++) {
            Object o1 = beforeList.get(i);
            Object o2 = afterList.get(i);
            if (!o1.equals(o2)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 0 is MotionEvent.ACTION_DOWN, so the keyboard check runs once per gesture, before normal
        // dispatch.
        if (ev.getAction() == 0) {
            hideKeyboardOnTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Hides the soft keyboard when an EditText has focus and the touch lands outside it.
     */
    private void hideKeyboardOnTouch(MotionEvent ev) {
        View curFocus = getCurrentFocus();
        if (curFocus != null && curFocus instanceof EditText && !isTouchInside(ev, curFocus)) {
            InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
            if (imm != null) {
                imm.hideSoftInputFromWindow(curFocus.getWindowToken(), 0);
            }
        }
    }

    /**
     * Bounds are inclusive. At density 3.0 the margin is (int)(10*3.0+0.5) = 30 px, taken off the
     * right edge.
     */
    private boolean isTouchInside(MotionEvent ev, View view) {
        int[] point = new int[2];
        view.getLocationInWindow(point);
        int left = point[0];
        int top = point[1];
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();
        float density = getResources().getDisplayMetrics().density;
        // the right 10dp of the view count as outside
        int py = 10;
        int px = (int) ((py * density) + 0.5);
        right -= px;
        if (ev.getRawX() < ((float) left) || ev.getRawX() > ((float) right) || ev.getRawY() < ((float) top) || ev.getRawY() > ((float) bottom)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Returns the shared container to read-only mode and drops its template lists, so it no
        // longer holds this screen's lists.
        super.onDestroy();
        if (templateContainer != null) {
            templateContainer.setDisplayMode(IntroOutroTemplateContainer.DisplayMode.READ_ONLY);
            templateContainer.setIntroTemplateInfoList(null);
            templateContainer.setOutroTemplateInfoList(null);
        }
    }

    /**
     * Starts this screen for the given video path under the extra_video_path key, with the flag
     * value passed as it stands.
     */
    public static void start(Context context, String videoPath) {
        Intent i = new Intent(context, AddIntroOrOutroActivity.class);
        i.putExtra("extra_video_path", videoPath);
        i.addFlags(335544320);
        context.startActivity(i);
    }

    @Override
    protected int getTitleRes() {
        return appstacks.message.R.string.ThemeOverlay_MaterialComponents_ActionBar;
    }

    @Override
    protected int getSaveTextRes() {
        return appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu;
    }

    /**
     * Page 0 is the intro picker and every other position is the outro picker; the same two view
     * instances are added each time.
     */
    private class IntroOutroPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (position == 0) {
                container.addView(introView);
                return introView;
            }
            container.addView(outroView);
            return outroView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is its own view, so the identity check matches a page to its object.
            return view == object;
        }
    }

    @Override
    public String getActivityAlias() {
        return "添加片头片尾页面";
    }
}
