/*
 * Exports an edited copy of a video by turning an EditProject into settings on one VideoCutter and
 * then starting it. The constructor binds the source file, and start() makes the output path,
 * applies trim, music, images, subtitles, background picture, crop, rotation, watermark, speed,
 * intro/outro and the advert features in a fixed order, then runs the cutter. Project times are in
 * milliseconds and are multiplied by 1000 into the cutter's microsecond ranges. Overlays are
 * shifted by getTimeOffset so they stay aligned when an intro or advert image is put in front of
 * the video. A tag for each applied edit is joined into a string and sent to TrimDetailsReport.
 */
package com.dorvito.screen.recorder.main.videos.edit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.advertisement.watermark.TextWatermark;
import com.dorvito.screen.recorder.main.advertisement.watermark.VideoWatermark;
import com.dorvito.screen.recorder.media.util.BitmapLoader;
import com.dorvito.screen.recorder.main.recorder.watermark.ImageWatermark;
import com.dorvito.screen.recorder.main.videos.edit.activities.trim.TrimRangeUtils;
import com.dorvito.screen.recorder.main.videos.edit.player.timeline.TimeMapper;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.media.VideoCutter;
import com.dorvito.screen.recorder.media.audioprocess.AudioClip;
import com.dorvito.screen.recorder.media.encoder.timing.TimedItem;
import com.dorvito.screen.recorder.media.overlay.item.TimelineItem;
import com.dorvito.screen.recorder.media.overlay.item.source.TextParams;
import com.dorvito.screen.recorder.media.pipeline.speed.SpeedRange;
import com.dorvito.screen.recorder.media.util.ExceptionUtil;
import com.dorvito.screen.recorder.media.util.ScaleUtil;
import com.dorvito.screen.recorder.media.util.Size;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VideoExporter {
    /**
     * Null once the source or the output directory is rejected, so start() then returns 6 and
     * release() does nothing.
     */
    private VideoCutter encoder;
    private String mode;

    /**
     * Throws UnsupportedFileException when the cutter rejects the source path; the half-built
     * cutter is dropped first.
     */
    public VideoExporter(String path,String mode) throws ExceptionUtil.UnsupportedFileException {
        this.mode = mode;
        encoder = new VideoCutter();
        if (!encoder.setSourcePath(path)){
            encoder = null;
            throw new ExceptionUtil.UnsupportedFileException("Unsupported video file");
        }
    }

    /**
     * Builds the output name from the current local time, e.g. "<dir>/20240131_142500_edited.mp4",
     * or "<dir>/Ad_20240131_142500.mp4" when any advert feature is on. A null edit directory
     * clears the encoder, so any later start() returns 6.
     */
    private void configureOutput(boolean isAd) throws ExceptionUtil.UnsupportedFileException {
        String saveDir = RecordingPaths.VideoEditPaths.getVideoEditDir();
        if (saveDir == null) {
            encoder = null;
            throw new ExceptionUtil.UnsupportedFileException("Unsupported video file");
        }
        final String dateString = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis()));
        String videoPath = saveDir + (isAd? File.separator+"Ad_"+dateString+".mp4" : File.separator + dateString + "_edited.mp4");
        encoder.setOutputPath(videoPath);
    }

    /**
     * Returns 6 when the source was rejected, 5 when no output directory is available, and
     * otherwise the result of encoder.start(). The tag string looks like "trim_music_crop_edit",
     * with one tag for each edit applied and the mode name at the end.
     */
    public int start(EditProject model, VideoCutter.CutListener listener){
        if (encoder == null){
            return 6;
        }
        try {
            configureOutput(hasYoutubeAds(model) || hasAdOverlay(model) ||hasAdFlag(model));
        } catch (ExceptionUtil.UnsupportedFileException e) {
            return 5;
        }
        Logger.log("ve","start edit: "+model.toString());
        // The mapped duration, not the raw source duration, is what each overlay and music clip
        // time is clamped against.
        long pxDur = TimeMapper.toMappedTime(model,encoder.getDuration());
        // Overlays are reset here before the subtitle, image, watermark, ad flag and ad overlay
        // steps add theirs through addOverlays.
        encoder.setOverlays(null);
        StringBuilder stringBuilder = new StringBuilder();
        applyTrim(model,stringBuilder);
        applyMusic(model,pxDur,stringBuilder);
        applyImages(model,pxDur,stringBuilder);
        applySubtitles(model,pxDur,stringBuilder);
        applyPicture(model.background,stringBuilder);
        applyCrop(model.cropInfo,stringBuilder);
        applyRotation(model.rotateInfo,stringBuilder);
        applyWatermark(model,stringBuilder);
        applySpeed(model.speedSettings,stringBuilder);
        // applyIntroOutro resets the leading and trailing overlays and the target size before
        // setting them, so it must run before the advert steps and updateMaxHeight, which read the
        // output size it depends on.
        applyIntroOutro(model,stringBuilder);
        applyYoutubeAds(model);
        applyAdFlag(model);
        applyAdOverlay(model);
        updateMaxHeight(model);
        encoder.setListener(listener);
        if (TextUtils.equals(mode,"edit")){
            stringBuilder.append("edit");
        }else if (TextUtils.equals(mode,"preview")){
            stringBuilder.append("preview");
        }
        TrimDetailsReport.reportSaveVideo(stringBuilder.toString());
        return encoder.start();
    }

    /**
     * Only cancels the cutter; the instance keeps its encoder reference afterwards.
     */
    public void release(){
        if (encoder != null)
            encoder.cancel();
    }

    /**
     * A trim range wins over a cut range. A trim that covers the whole source, start 0 and end
     * equal to the duration, counts as no edit. A cut keeps the parts outside it: with a duration
     * of 10000 and a cut of 3000..7000, the ranges are (0,3000) and (7000,10000), and a cut that
     * starts at 0 keeps only the tail.
     */
    private void applyTrim(EditProject model,StringBuilder partName) {
        long dur = encoder.getDuration();
        EditProject.TrimRange tr = model.trimRange;
        EditProject.CutRange cut = model.cutRange;
        if (tr != null && (tr.start != 0 || tr.end != dur)){
            encoder.addTimeRange(tr.start,tr.end);
            partName.append("trim");
            partName.append("_");
        }else if (cut != null && (cut.start != 0 || cut.end != dur)){
            List<Pair<Long, Long>> range = new ArrayList<>();
            if(cut.start != 0)
                range.add(new Pair<>((long)0,cut.start));
            if (cut.end != dur)
                range.add(new Pair<>(cut.end,dur));
            encoder.setTimeRanges(range);
            partName.append("removemid");
            partName.append("_");
        }else{
            encoder.setTimeRange(null);
        }
    }

    /**
     * Music counts as an edit when the original volume is changed even if there are no clips, or
     * when there is at least one clip.
     */
    private boolean hasMusic(EditProject.MusicTrack music){
        return music != null && (music.volume != 1f
                || (music.clips != null && !music.clips.isEmpty()));
    }

    /**
     * Each clip's source range is used as given, while its timeline range is clamped against the
     * mapped duration and shifted by the leading offset. For example, a clip at 2000 ms with a
     * 3000 ms intro starts at (2000+3000)*1000 = 5,000,000 µs, if clamping leaves it unchanged.
     */
    private void applyMusic(EditProject model, long dur, StringBuilder partName) {
        EditProject.MusicTrack music = model.musicTrack;
        if (hasMusic(music)){
            encoder.setVolume(music.volume);
            long start = getTimeOffset(model);
            if (music.clips != null && !music.clips.isEmpty()){
                List<AudioClip> clipList = new ArrayList<>(music.clips.size());
                for (EditProject.MusicClip clip : music.clips) {
                    AudioClip mClip = new AudioClip();
                    mClip.id = (int) clip.id;
                    mClip.path = clip.path;
                    mClip.volume = clip.volume;
                    mClip.loop = clip.loop;
                    mClip.sourceRange = new Pair<>(clip.sourceStart * 1000L,clip.sourceEnd * 1000L);
                    mClip.timelineRange = new Pair<>((TrimRangeUtils.clampTime(model,clip.startTime,dur)+start)*1000L,
                            (TrimRangeUtils.clampTime(model,clip.endTime,dur)+start)*1000L);
                    clipList.add(mClip);
                }
                encoder.setVideoEffects(clipList);
                TrimDetailsReport.reportMusicVideoNumber(String.valueOf(clipList.size()));
                partName.append("music");
                partName.append("_");
            }else
                encoder.setVideoEffects(null);
        }else{
            // Without music the cutter is reset to full volume and no clips, so nothing from an
            // earlier setup remains.
            encoder.setVolume(1);
            encoder.setVideoEffects(null);
        }
    }

    private boolean hasSubtitles(EditProject.SnippetList snippet){
        return snippet != null && snippet.items != null && !snippet.items.isEmpty();
    }

    /**
     * Captions are clamped, shifted by the leading offset and turned into text overlays placed by
     * ratios of the frame. Rotation is negated when copied to the overlay.
     */
    private void applySubtitles(EditProject model,long dur,StringBuilder partName){
        EditProject.SnippetList snippet = model.snippetList;
        if (hasSubtitles(snippet)){
            List<TimelineItem> items = new ArrayList<>();
            long start = getTimeOffset(model);
            for (EditProject.CaptionItem captionItem : snippet.items) {
                long s = TrimRangeUtils.clampTime(model,captionItem.startTime,dur) + start;
                long e = TrimRangeUtils.clampTime(model,captionItem.endTime,dur) + start;
                // skip captions shorter than one second
                if (e-s < 1000){
                    continue;
                }
                TimelineItem item = new TimelineItem();
                item.selected = true;
                item.centerX = captionItem.xRatio;
                item.centerY = captionItem.yRatio;
                item.rotation = -captionItem.rotation;
                item.rangeUs = new Pair<>(s*1000L,e*1000L);
                TextParams textParam = new TextParams();
                textParam.fitRatio = true;
                textParam.text = captionItem.text;
                textParam.color = captionItem.textColor;
                textParam.size = captionItem.textSizeRatio;
                textParam.typeface = captionItem.typeface != null ? captionItem.typeface.typeface : null;
                item.source = textParam;
                items.add(item);
                TrimDetailsReport.reportSubtitleLength((Long) item.rangeUs.first/1000,(Long) item.rangeUs.second/1000);
            }
            // The count and the "subtitle" tag reflect the captions that were kept; the tag is
            // added whenever the project has captions, even if every one was under a second.
            TrimDetailsReport.reportSubtitleNumber(String.valueOf(items.size()));
            partName.append("subtitle");
            partName.append("_");
            encoder.addOverlays(items);
        }
    }

    private boolean hasImages(EditProject.ImageTrack images){
        return images != null && images.clips != null && !images.clips.isEmpty();
    }

    /**
     * Works like the subtitle step, but each overlay takes its image from the clip's file path and
     * its size from widthRatio and aspectRatio.
     */
    private void applyImages(EditProject model,long dur,StringBuilder partName) {
        EditProject.ImageTrack imageTrack = model.imageTrack;
        if (hasImages(imageTrack)){
            List<TimelineItem> items = new ArrayList<>();
            long offset = getTimeOffset(model);
            for (EditProject.ClipInfo clipInfo : imageTrack.clips) {
                long s = TrimRangeUtils.clampTime(model,clipInfo.startTime,dur)+offset;
                long e = TrimRangeUtils.clampTime(model,clipInfo.endTime,dur)+offset;
                // skip images shown for less than one second
                if (e-s < 1000){
                    continue;
                }
                TimelineItem item = new TimelineItem();
                item.selected = true;
                item.centerX = clipInfo.centerX;
                item.centerY = clipInfo.centerY;
                item.width = clipInfo.widthRatio;
                item.aspectRatio = clipInfo.aspectRatio;
                item.rotation = -clipInfo.rotation;
                item.rangeUs = new Pair<>(s*1000L,e*1000L);
                item.source = clipInfo.path;
                items.add(item);
            }
            encoder.addOverlays(items);
            VideoEditReporter.reportSaveAddImageClick(items.size());
            partName.append("image");
            partName.append("_");
        }
    }

    private boolean hasPicture(EditProject.PictureTrack picture){
        return picture != null && picture.bitmap != null;
    }

    /**
     * The background picture goes in as the only filter item, with no time range set on it.
     * Without a picture the filters are cleared.
     */
    private void applyPicture(EditProject.PictureTrack picture,StringBuilder partName) {
        if (hasPicture(picture)){
            List<TimedItem> filters = new ArrayList<>(1);
            TimedItem item = new TimedItem();
            item.data = picture.bitmap;
            filters.add(item);
            encoder.setFilters(filters);
            partName.append("picture");
            partName.append("_");
        }else
            encoder.setFilters(null);
    }

    /**
     * Passes a screen-based value to setFrameRate, or -1 when neither case applies. With a
     * background picture it is the shorter screen side. With a valid intro or outro clip it is the
     * shorter side for a landscape output and the longer side for a portrait or square one: on a
     * 1080x2340 screen, a 1920x1080 output gives 1080 and a 1080x1920 output gives 2340.
     */
    private void updateMaxHeight(EditProject model) {
        EditProject.PictureTrack picture = model.background;
        EditProject.IntroOutro inout = model.introOutro;
        encoder.setFrameRate(-1);
        int videoMaxHeight;
        int sh = DeviceRomUtils.getRealScreenHeight(DuRecorderApplication.getAppContext());
        int sw = DeviceRomUtils.getRealScreenWidth(DuRecorderApplication.getAppContext());
        if (hasPicture(picture)){
            videoMaxHeight = Math.min(sh,sw);
            encoder.setFrameRate(videoMaxHeight);
        }else if (hasIntroOutro(inout) && (isValidClip(inout.intro)||isValidClip(inout.outro))){
            Size videoSize = computeOutputSize(model);
            videoMaxHeight = videoSize.getWidth() > videoSize.getHeight() ? Math.min(sh,sw): Math.max(sh,sw);
            encoder.setFrameRate(videoMaxHeight);
        }
        Logger.log("ve","max height = "+encoder.getFrameRate());
    }

    private boolean hasCrop(EditProject.CropInfo crop){
        return crop != null && crop.rect != null;
    }

    /**
     * The second argument is passed as true both when the crop is set and when it is cleared.
     */
    private void applyCrop(EditProject.CropInfo crop,StringBuilder partName) {
        if (hasCrop(crop)){
            encoder.setCrop(crop.rect,true);
            partName.append("crop");
            partName.append("_");
        }else
            encoder.setCrop(null,true);

    }

    private boolean hasRotation(EditProject.RotateInfo rotation){
        return rotation != null && rotation.rotation != 0;
    }

    /**
     * Without rotation the cutter is set back to 0 degrees.
     */
    private void applyRotation(EditProject.RotateInfo rotation,StringBuilder partName) {
        if (hasRotation(rotation)){
            encoder.setRotation(rotation.rotation);
            partName.append("rotate");
            partName.append("_");
        }else
            encoder.setRotation(0);
    }

    /**
     * Has a side effect: when no other edit counts, the project's watermark flag is switched off
     * for good. Trimming and the advert features are not in the list of edits, so a trim-only
     * export drops the watermark.
     */
    private boolean hasWatermark(EditProject model){
        boolean result = model.watermark != null && model.watermark.enabled;
        if (result){
            // the watermark is only kept when some other edit was made
            if (!(hasMusic(model.musicTrack) || hasSubtitles(model.snippetList) || hasPicture(model.background)
                    || hasCrop(model.cropInfo) || hasRotation(model.rotateInfo) || hasSpeed(model.speedSettings) || hasIntroOutro(model.introOutro) || hasImages(model.imageTrack))){
                model.watermark.enabled = false;
                result = false;
            }
        }
        return result;
    }

    /**
     * introOutro is nulled only around computeOutputSize, so the watermark's aspect ratio comes
     * from the cropped or rotated main video and not from the intro/outro frame, which can differ
     * in shape.
     */
    private void applyWatermark(EditProject model,StringBuilder partName){
        if (hasWatermark(model)){
            List<TimelineItem> overlays = new ArrayList<>();
            EditProject.IntroOutro introOutro = model.introOutro;
            model.introOutro = null;
            Size size = computeOutputSize(model);
            model.introOutro = introOutro;
            float ratio = size.getWidth()*1.0f/size.getHeight();
            overlays.add(new ImageWatermark(ratio));
            encoder.addOverlays(overlays);
            partName.append("watermark");
            partName.append("_");
        }
    }

    /**
     * Uses the same trick as the watermark to size the text overlay from the main video only. The
     * overlay text comes from the logo's remark and its image from the logo's path.
     */
    private void applyAdOverlay(EditProject model){
        if (hasAdOverlay(model)) {
            List<TimelineItem> overlays = new ArrayList<>();
            EditProject.IntroOutro introOutro = model.introOutro;
            model.introOutro = null;
            Size size = computeOutputSize(model);
            model.introOutro = introOutro;
            String text = model.adVideoInfo.logo.remark;
            String url = model.adVideoInfo.logo.path;
            overlays.add(new TextWatermark(size, text, url));
            encoder.addOverlays(overlays);
        }
    }

    /**
     * Unlike the watermark, the size used here includes intro/outro scaling. For a 1920x1080
     * output the flag is 640x360, dx is 320 and dy is 1080-180 = 900. The flag starts after the
     * leading offset, and a negative duration counts as 0; both values are turned into
     * microseconds.
     */
    private void applyAdFlag(EditProject model){
        if (hasAdFlag(model)) {
            List<TimelineItem> overlays = new ArrayList<>();
            Size videoSize = computeOutputSize(model);
            Size flagSize = computeAdSize(videoSize);
            int dx = flagSize.getWidth() / 2;
            int dy = videoSize.getHeight() - flagSize.getHeight() / 2;
            long start = getTimeOffset(model) * 1000;
            String url = model.adVideoInfo.videoOverlay.path;
            long duration = Math.max(model.adVideoInfo.videoOverlay.duration, 0);
            VideoWatermark adFlag = new VideoWatermark(flagSize.getWidth(),
                    flagSize.getHeight(), dx, dy, url, start, duration * 1000);
            // The bundled flag drawable is handed to the overlay as its bitmap after the overlay
            // is built from the video path.
            Bitmap icon = BitmapFactory.decodeResource(DuRecorderApplication.getAppContext()
                    .getResources(), R.drawable.durec_advertisement_flag);
            adFlag.updateBitmap(icon);
            overlays.add(adFlag);
            encoder.addOverlays(overlays);
        }
    }

    /**
     * The longer video side divided by 3 gives the width, and the height keeps 16:9, e.g. 1280x720
     * gives 426x239 after int truncation. A null size gives 0x0.
     */
    private Size computeAdSize(Size videoSize){
        int w = 0;
        int h = 0;
        if (videoSize != null){
            w = Math.max(videoSize.getWidth(), videoSize.getHeight()) / 3;
            h = (int) (w * 9f / 16f);
            Logger.log("ve", String.format(Locale.getDefault(), "video [%d, %d], ads video [%d, %d]",
                    videoSize.getWidth(), videoSize.getHeight(), w, h));
        }
        return new Size(w, h);
    }

    /**
     * Writes the result back into the Size object from getVideoSize() and returns that object.
     */
    private Size computeOutputSize(EditProject model) {
        Size srcSize = encoder.getVideoSize();
        int w = srcSize.getWidth();
        int h = srcSize.getHeight();
        // A background picture forces a 16:9 frame from the source height, e.g. 1080 becomes 1920,
        // and rotation and crop are ignored in that case.
        if (hasPicture(model.background)){
            w = 16*h/9;
        }else {
            int rotation = model.rotateInfo != null ? model.rotateInfo.rotation : 0;
            // 90 and 270 degrees swap width and height, since 90/90=1 and 270/90=3 are odd, while
            // 180 gives 2 and keeps them. A negative value such as -90 gives -1, which is also
            // non-zero, so it swaps too.
            if (rotation/90%2 != 0){
                h = srcSize.getWidth();
                w = srcSize.getHeight();
            }
            if (hasCrop(model.cropInfo)){
                // The compound assignment casts the product back to int.
                w *= model.cropInfo.rect.width();
                h *= model.cropInfo.rect.height();
            }
        }
        // The intro bitmap's size takes priority over the outro's. The frame from above is fitted
        // to it with CENTER_CROP, and it stays unchanged when neither clip is valid.
        if (hasIntroOutro(model.introOutro)){
            boolean introReady = isValidClip(model.introOutro.intro);
            int vw = -1,vh = -1;
            if (introReady){
                vw = model.introOutro.intro.bitmap.getWidth();
                vh = model.introOutro.intro.bitmap.getHeight();
            }else if (isValidClip(model.introOutro.outro)) {
                vw = model.introOutro.outro.bitmap.getWidth();
                vh = model.introOutro.outro.bitmap.getHeight();
            }
            if (vw > 0 && vh > 0){
                Rect scaled = ScaleUtil.scale(w,h,vw,vh, ScaleUtil.ScaleType.CENTER_CROP);
                w = scaled.width();
                h = scaled.height();
            }
        }
        srcSize.setWidth(w);
        srcSize.setHeight(h);
        return srcSize;
    }

    private boolean hasSpeed(EditProject.SpeedSettings speed) {
        return speed != null && speed.entries != null && !speed.entries.isEmpty();
    }

    /**
     * Entries at normal speed (1) are dropped. The rest become microsecond ranges, and a non-null
     * list, possibly empty, is still passed to setStickers; the "speed" tag is only added when at
     * least one range remains.
     */
    private void applySpeed(EditProject.SpeedSettings speed, StringBuilder partName) {
        if (hasSpeed(speed)){
            List<SpeedRange> stickers = new ArrayList<>(speed.entries.size());
            for (EditProject.MusicEntry entry : speed.entries) {
                if (entry.speed != 1f){
                    SpeedRange newRange = new SpeedRange(new Pair<>(entry.start*1000L,entry.end*1000L),entry.speed);
                    stickers.add(newRange);
                    TrimDetailsReport.reportSpeedLength(newRange.rangeUs.first/1000,newRange.rangeUs.second/1000);
                }
            }
            encoder.setStickers(stickers);
            if (!stickers.isEmpty()){
                TrimDetailsReport.reportSpeedNumber(String.valueOf(stickers.size()));
                partName.append("speed");
                partName.append("_");
            }
        }else
            encoder.setStickers(null);
    }

    /**
     * True when either slot is set, even if that clip is not usable; callers check each clip with
     * isValidClip before using it.
     */
    private boolean hasIntroOutro(EditProject.IntroOutro inout){
        return inout != null && (inout.intro != null || inout.outro != null);
    }

    /**
     * A clip is usable only with a bitmap that is not recycled and a positive duration.
     */
    private boolean isValidClip(EditProject.InOutroInfo clip){
        return clip != null && clip.bitmap != null && !clip.bitmap.isRecycled() && clip.duration > 0;
    }

    /**
     * The target size is set only when at least one clip is valid, so the main video is scaled to
     * the intro/outro frame. Otherwise -1,-1 is left in place.
     */
    private void applyIntroOutro(EditProject model,StringBuilder partName) {
        encoder.setLeadingOverlay(null,0);
        encoder.setTrailingOverlay(null,0);
        encoder.setTargetSize(-1,-1);
        EditProject.IntroOutro introOutro = model.introOutro;
        if (hasIntroOutro(introOutro)){
            boolean clipExist = false;
            if (isValidClip(introOutro.intro)){
                clipExist = true;
                encoder.setLeadingOverlay(introOutro.intro.bitmap,introOutro.intro.duration);
            }
            if (isValidClip(introOutro.outro)){
                clipExist = true;
                encoder.setTrailingOverlay(introOutro.outro.bitmap,introOutro.outro.duration);
            }
            if (clipExist){
                Size size = computeOutputSize(model);
                encoder.setTargetSize(size.getWidth(),size.getHeight());
                partName.append("introoutro");
                partName.append("_");
            }
        }
    }

    /**
     * Milliseconds placed in front of the main video: the valid intro's duration plus the advert
     * image's duration, or 3000 when that is not positive. For example, a 2000 ms intro with an
     * advert duration of 0 gives 5000.
     */
    private long getTimeOffset(EditProject model){
        long of = 0;
        if (hasIntroOutro(model.introOutro) && isValidClip(model.introOutro.intro))
            of += model.introOutro.intro.duration;
        if (hasYoutubeAds(model)) {
            if (model.adVideoInfo.introOutro.duration > 0) {
                of += model.adVideoInfo.introOutro.duration;
            } else {
                of += 3000;
            }
        }
        return of;
    }

    /**
     * The output size, including intro/outro scaling, picks the image orientation: portrait (width
     * < height) uses the vertical path, and landscape or square uses the horizontal one. The same
     * bitmap, loaded at that size, is shown at both the start and the end for the same duration.
     */
    private void applyYoutubeAds(EditProject model) {
        Logger.log("ve", "readyForYtbAds.....");
        Size adSize = computeOutputSize(model);
        if (hasYoutubeAds(model)){
            String adUrl;
            if(adSize.getWidth() < adSize.getHeight()) {
                adUrl = model.adVideoInfo.introOutro.verticalPath;
            } else {
                adUrl = model.adVideoInfo.introOutro.horizontalPath;
            }
            if (TextUtils.isEmpty(adUrl))
                return;
            Bitmap picture = BitmapLoader.load(adUrl, ReceiveAdConfig.getInstance(DuRecorderApplication.getAppContext())
                    .getAdCategory(), adSize.getWidth(), adSize.getHeight());
            // Must match the 3000 ms default in getTimeOffset, or overlays shifted by the offset
            // would drift against the leading image.
            long adDuration = model.adVideoInfo.introOutro.duration <= 0 ? 3000 : model.adVideoInfo.introOutro.duration;
            encoder.setLeadingImage(picture, adDuration);
            encoder.setTrailingImage(picture, adDuration);
        }
    }

    /**
     * Requires both the vertical and the horizontal path, even though only one is loaded for a
     * given export.
     */
    private boolean hasYoutubeAds(EditProject model){
        return model.adVideoInfo != null && model.adVideoInfo.introOutro != null && model.adVideoInfo.introOutro.enabled && !TextUtils.isEmpty(model.adVideoInfo.introOutro.verticalPath) && !TextUtils.isEmpty(model.adVideoInfo.introOutro.horizontalPath);
    }

    private boolean hasAdFlag(EditProject model){
        return model.adVideoInfo != null && model.adVideoInfo.videoOverlay != null && model.adVideoInfo.videoOverlay.enabled && !TextUtils.isEmpty(model.adVideoInfo.videoOverlay.path);
    }

    private boolean hasAdOverlay(EditProject model){
        // The text (remark) is the required field here; the logo path may be empty.
        return model.adVideoInfo != null && model.adVideoInfo.logo != null && model.adVideoInfo.logo.enabled && !TextUtils.isEmpty(model.adVideoInfo.logo.remark);
    }
}
