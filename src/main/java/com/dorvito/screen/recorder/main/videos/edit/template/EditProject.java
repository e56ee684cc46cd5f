/*
 * Holds every edit setting for one video as public nested records, and any section may be null
 * when its tool was never used. copy builds a new object graph: each non-null section gets a new
 * object with its fields copied one by one, and lists are rebuilt through copyList. The crop
 * rectangle is duplicated, while strings, bitmaps and caption typefaces are shared references. The
 * intro/outro record is copied through copyIntroOutro both at the top level and inside the sponsor
 * bounds, so each copy can be changed on its own.
 */
package com.dorvito.screen.recorder.main.videos.edit.template;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.dorvito.screen.recorder.main.videos.edit.activities.caption.font.TypefaceWrapper;
import com.dorvito.screen.recorder.main.videos.edit.activities.inoutro.model.TemplateElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything the editor tools have set on one video. Times are in milliseconds of the source
 * video; positions and sizes are fractions of the frame. ProjectManager hands out copies, so a
 * tool only changes the project when it saves.
 */
public class EditProject {
    public String videoPath;
    public TrimRange trimRange;
    public CutRange cutRange;
    public SpeedSettings speedSettings;
    public MusicTrack musicTrack;
    public SnippetList snippetList;
    public ImageTrack imageTrack;
    public PictureTrack background;
    public CropInfo cropInfo;
    public RotateInfo rotateInfo;
    public IntroOutro introOutro;
    public Watermark watermark;
    /** Sponsor content of the "receive ad" program, set by AdVideoEditPresenter. */
    public Bounds adVideoInfo;

    /** Keeps the part from start to end. */
    public static class TrimRange {
        public long start;
        public long end;
    }

    /** Removes the part from start to end. */
    public static class CutRange {
        public long start;
        public long end;
    }

    public static class SpeedSettings {
        /**
         * Segments are kept in list order, and copy preserves that order; an entry's speed
         * defaults to 1.
         */
        public List<MusicEntry> entries;
    }

    /** One speed segment. */
    public static class MusicEntry {
        public long id;
        public long start;
        public long end;
        public float speed = 1f;
    }

    public static class MusicTrack {
        /** Volume of the video's own sound. */
        public float volume = 1f;
        public List<MusicClip> clips;
    }

    /** A piece of an audio file (sourceStart..sourceEnd) placed at startTime..endTime. */
    public static class MusicClip {
        public long id;
        public String name;
        public String path;
        public long sourceStart;
        public long sourceEnd;
        public long startTime;
        public long endTime;
        public float volume = 1f;
        public boolean loop;
    }

    public static class SnippetList {
        public List<CaptionItem> items;
    }

    /** A caption; position and text size are fractions of the frame width and height. */
    public static class CaptionItem {
        public long id;
        public String text;
        public long startTime;
        public long endTime;
        public float xRatio;
        public float yRatio;
        public float textSizeRatio;
        public float rotation;
        public int textColor;
        public TypefaceWrapper typeface;
    }

    public static class ImageTrack {
        public List<ClipInfo> clips;
    }

    /** A picture shown over the video. */
    public static class ClipInfo {
        public long id;
        public String path;
        public long startTime;
        public long endTime;
        public float centerX;
        public float centerY;
        public float widthRatio;
        public float aspectRatio;
        public float rotation;
    }

    /** Background picture: type 2 a drawable resource, 3 a file, 1 and 4 a bitmap. */
    public static class PictureTrack {
        public int type;
        public int resId;
        public String path;
        public Bitmap bitmap;
    }

    /** The kept part of the frame, as fractions. */
    public static class CropInfo {
        /**
         * May be null even when a CropInfo exists; copy keeps it null in that case.
         */
        public RectF rect;
    }

    public static class RotateInfo {
        public int rotation;
    }

    public static class Watermark {
        public boolean enabled;
    }

    /**
     * Intro and outro of the project. In the ad bounds, the sponsor's image shown before and after
     * the video (verticalPath / horizontalPath by orientation).
     */
    public static class IntroOutro {
        public InOutroInfo intro;
        public InOutroInfo outro;

        public boolean enabled;
        public long createTime;
        public long expireTime;
        public String verticalPath;
        public String horizontalPath;
        /** How long the sponsor image shows; 0 for the default. */
        public long duration;
    }

    /** One intro or outro: a template (type 4369) or a picture (type 4386). */
    public static class InOutroInfo {
        public int type;
        /** 0 intro, 1 outro. */
        public int position;
        public long duration;
        public boolean isVertical;
        public String templateName;
        public String horizontalPath;
        public String verticalPath;
        public List<TemplateElement> primaryElements;
        public List<TemplateElement> secondaryElements;
        public String picturePath;
        public Bitmap pictureBitmap;
        /** The frame that is exported. */
        public Bitmap bitmap;
    }

    /** The sponsor content of the "receive ad" program. */
    public static class Bounds {
        public boolean enabled;
        public long adId;
        public String region;
        public String description;
        public String category;
        public String type;
        public long amount;
        public String adName;
        public IntroOutro introOutro;
        public Logo logo;
        public VideoOverlay videoOverlay;
    }

    /** Sponsor text (remark) with its link or image (path). */
    public static class Logo {
        public boolean enabled;
        public long createTime;
        public String remark;
        public String path;
    }

    /** Sponsor video shown in a corner. */
    public static class VideoOverlay {
        public boolean enabled;
        public long createTime;
        public long updateTime;
        public String path;
        public long duration;
    }

    /** A copy that shares no changeable part with this project (bitmaps are shared). */
    public EditProject copy() {
        EditProject p = new EditProject();
        // videoPath and every other String field are copied by reference, which is enough because
        // strings cannot change.
        p.videoPath = videoPath;
        // A section is copied only when present, so a null section stays null in the copy rather
        // than becoming an empty object that a tool would read as set.
        if (trimRange != null) {
            p.trimRange = new TrimRange();
            p.trimRange.start = trimRange.start;
            p.trimRange.end = trimRange.end;
        }
        if (cutRange != null) {
            p.cutRange = new CutRange();
            p.cutRange.start = cutRange.start;
            p.cutRange.end = cutRange.end;
        }
        if (speedSettings != null) {
            p.speedSettings = new SpeedSettings();
            // copyList keeps the list order, and the lambda makes a new MusicEntry for each
            // element, so changing a speed on the copy leaves this project untouched.
            p.speedSettings.entries = copyList(speedSettings.entries, e -> {
                MusicEntry c = new MusicEntry();
                c.id = e.id;
                c.start = e.start;
                c.end = e.end;
                c.speed = e.speed;
                return c;
            });
        }
        if (musicTrack != null) {
            p.musicTrack = new MusicTrack();
            // The volume of the video's own sound is stored in the music section, so a project
            // without a musicTrack carries no volume setting at all.
            p.musicTrack.volume = musicTrack.volume;
            p.musicTrack.clips = copyList(musicTrack.clips, m -> {
                MusicClip c = new MusicClip();
                c.id = m.id;
                c.name = m.name;
                c.path = m.path;
                c.sourceStart = m.sourceStart;
                c.sourceEnd = m.sourceEnd;
                c.startTime = m.startTime;
                c.endTime = m.endTime;
                c.volume = m.volume;
                c.loop = m.loop;
                return c;
            });
        }
        if (snippetList != null) {
            p.snippetList = new SnippetList();
            p.snippetList.items = copyList(snippetList.items, s -> {
                CaptionItem c = new CaptionItem();
                c.id = s.id;
                c.text = s.text;
                c.startTime = s.startTime;
                c.endTime = s.endTime;
                c.xRatio = s.xRatio;
                c.yRatio = s.yRatio;
                c.textSizeRatio = s.textSizeRatio;
                c.rotation = s.rotation;
                c.textColor = s.textColor;
                // The TypefaceWrapper is not duplicated; both projects point to the same object.
                c.typeface = s.typeface;
                return c;
            });
        }
        if (imageTrack != null) {
            p.imageTrack = new ImageTrack();
            p.imageTrack.clips = copyList(imageTrack.clips, i -> {
                ClipInfo c = new ClipInfo();
                c.id = i.id;
                c.path = i.path;
                c.startTime = i.startTime;
                c.endTime = i.endTime;
                c.centerX = i.centerX;
                c.centerY = i.centerY;
                c.widthRatio = i.widthRatio;
                c.aspectRatio = i.aspectRatio;
                c.rotation = i.rotation;
                return c;
            });
        }
        if (background != null) {
            p.background = new PictureTrack();
            p.background.type = background.type;
            p.background.resId = background.resId;
            p.background.path = background.path;
            // Only the reference is taken, so recycling this bitmap through one project also
            // affects the other.
            p.background.bitmap = background.bitmap;
        }
        if (cropInfo != null) {
            p.cropInfo = new CropInfo();
            // new RectF copies the four edges, so the copy's crop can be changed on its own.
            p.cropInfo.rect = cropInfo.rect != null ? new RectF(cropInfo.rect) : null;
        }
        if (rotateInfo != null) {
            p.rotateInfo = new RotateInfo();
            p.rotateInfo.rotation = rotateInfo.rotation;
        }
        // copyIntroOutro returns null for null, so no guard is needed here.
        p.introOutro = copyIntroOutro(introOutro);
        if (watermark != null) {
            p.watermark = new Watermark();
            p.watermark.enabled = watermark.enabled;
        }
        // The sponsor bounds are copied section by section like the project. Their nested
        // intro/outro goes through copyIntroOutro, and logo and overlay objects are created only
        // when the source has them.
        if (adVideoInfo != null) {
            Bounds b = new Bounds();
            b.enabled = adVideoInfo.enabled;
            b.adId = adVideoInfo.adId;
            b.region = adVideoInfo.region;
            b.description = adVideoInfo.description;
            b.category = adVideoInfo.category;
            b.type = adVideoInfo.type;
            b.amount = adVideoInfo.amount;
            b.adName = adVideoInfo.adName;
            b.introOutro = copyIntroOutro(adVideoInfo.introOutro);
            if (adVideoInfo.logo != null) {
                b.logo = new Logo();
                b.logo.enabled = adVideoInfo.logo.enabled;
                b.logo.createTime = adVideoInfo.logo.createTime;
                b.logo.remark = adVideoInfo.logo.remark;
                b.logo.path = adVideoInfo.logo.path;
            }
            if (adVideoInfo.videoOverlay != null) {
                b.videoOverlay = new VideoOverlay();
                b.videoOverlay.enabled = adVideoInfo.videoOverlay.enabled;
                b.videoOverlay.createTime = adVideoInfo.videoOverlay.createTime;
                b.videoOverlay.updateTime = adVideoInfo.videoOverlay.updateTime;
                b.videoOverlay.path = adVideoInfo.videoOverlay.path;
                b.videoOverlay.duration = adVideoInfo.videoOverlay.duration;
            }
            p.adVideoInfo = b;
        }
        return p;
    }

    /**
     * Copies an intro/outro record, whether it belongs to the project or to the sponsor bounds.
     * Both entries go through copyInfo, and the path and timing fields are copied as plain values.
     */
    private static IntroOutro copyIntroOutro(IntroOutro src) {
        if (src == null) {
            return null;
        }
        // A new record is always made, even when both src.intro and src.outro are null, so the
        // copy's flag, times and paths can be changed on their own.
        IntroOutro c = new IntroOutro();
        c.intro = copyInfo(src.intro);
        c.outro = copyInfo(src.outro);
        c.enabled = src.enabled;
        c.createTime = src.createTime;
        c.expireTime = src.expireTime;
        c.verticalPath = src.verticalPath;
        c.horizontalPath = src.horizontalPath;
        c.duration = src.duration;
        return c;
    }

    /**
     * Copies one intro or outro entry. Template elements are rebuilt one by one through
     * TemplateElement.copy, while picturePath and both bitmaps stay shared references.
     */
    private static InOutroInfo copyInfo(InOutroInfo src) {
        if (src == null) {
            return null;
        }
        InOutroInfo c = new InOutroInfo();
        c.type = src.type;
        c.position = src.position;
        c.duration = src.duration;
        c.isVertical = src.isVertical;
        c.templateName = src.templateName;
        c.horizontalPath = src.horizontalPath;
        c.verticalPath = src.verticalPath;
        c.primaryElements = copyList(src.primaryElements, TemplateElement::copy);
        c.secondaryElements = copyList(src.secondaryElements, TemplateElement::copy);
        c.picturePath = src.picturePath;
        c.pictureBitmap = src.pictureBitmap;
        c.bitmap = src.bitmap;
        return c;
    }

    /**
     * A per-element copy step for copyList; a lambda, or a method reference such as
     * TemplateElement::copy, fits it.
     */
    private interface Copier<T> {
        T copy(T t);
    }

    /**
     * Returns null for a null list and keeps null entries, so the copy has the same size and order
     * as the source: [a, null, b] becomes [copy(a), null, copy(b)]. The result is a new ArrayList,
     * so adding to it or removing from it never touches the source list.
     */
    private static <T> List<T> copyList(List<T> src, Copier<T> copier) {
        if (src == null) {
            return null;
        }
        // The list is sized to src.size() up front, so filling it causes no regrowth.
        List<T> list = new ArrayList<>(src.size());
        for (T t : src) {
            // The copier is never called with null, so copiers need no null check of their own.
            list.add(t != null ? copier.copy(t) : null);
        }
        return list;
    }
}
