/*
 * Builds the Wi-Fi transfer home page as HTML on every request. The mainpage.html template is
 * loaded through AssetLoader. Its @ placeholders are replaced with static asset URLs under
 * assetUrl, with video and image list markup, and with localized labels from app resources. Each
 * list scans the directories RecordingPaths reports, keeps files that pass an extension filter,
 * and sorts them newest first with the shared comparator. It then fills a per-item template whose
 * link is baseUrl followed by the file's directory and name. baseUrl and assetUrl are fixed once
 * from the constructor's ip and port.
 */
package com.dorvito.screen.recorder.main.wifitrans.server;

import android.content.Context;
import android.text.format.Formatter;

import appstacks.message.R;

import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.DuRecorderApplication;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransferHomeHandler implements RequestHandler {

  /**
   * The constructor always overwrites this from its ip and port, so this initial value never
   * reaches a page.
   */
  private String baseUrl = "http://" + "172.0.0.1" + ":" + 80;

  /**
   * baseUrl followed by "/webservice_asset/"; every static file the page references is this prefix
   * plus a file name.
   */
  private String assetUrl;
  private FilenameFilter videoFilter;
  private FilenameFilter imageFilter;
  /**
   * Shared by both lists so videos and images are ordered the same way, newest first.
   */
  private Comparator<File> fileComparator;

  public TransferHomeHandler(String ip, int port) {
    fileComparator = new ModifiedTimeComparator();
    videoFilter = new FilenameFilter() {
      @Override public boolean accept(File dir, String name) {
        File file = new File(dir, name);
        // Accepts only existing non-directory entries whose name ends in ".mp4". The match is
        // case-sensitive, so "clip.MP4" is left out. The single & runs all three checks, which
        // gives the same result here as &&.
        if (file.exists() & !file.isDirectory() & name.endsWith(".mp4")) {
          return true;
        } else {
          return false;
        }
      }
    };
    imageFilter = new FilenameFilter() {
      @Override public boolean accept(File dir, String name) {
        File file = new File(dir, name);
        // Same rules as the video filter for ".png", ".jpg", ".jpeg" and ".gif", again
        // case-sensitive.
        if (file.exists() & !file.isDirectory() & (name.endsWith(".png") || name.endsWith(".jpg")
            || name.endsWith(".jpeg") || name.endsWith(".gif"))) {
          return true;
        } else {
          return false;
        }
      }
    };
    baseUrl = "http://" + ip + ":" + port;
    assetUrl = baseUrl + "/webservice_asset/";
  }

  /**
   * All four arguments are ignored; the page is rebuilt from disk on each request, so newly
   * recorded files show up on reload.
   */
  @Override public Response serve(Map<String, String> params, Map<String, String> headers,
      IHTTPSession session, String file) {
    return newHtmlResponse(Response.Status.OK, "text/html", buildMainPage());
  }

  /**
   * Wraps a fixed-length NanoHTTPD response and advertises byte-range support through the
   * Accept-Ranges header.
   */
  public static Response newHtmlResponse(Response.IStatus status, String mimeType,
      String message) {
    Response r = NanoHTTPD.newFixedLengthResponse(status, mimeType, message);
    r.addHeader("Accept-Ranges", "bytes");
    return r;
  }

  private String buildMainPage() {
    String assetStyleUrl = this.assetUrl + "style.css";
    String assetJqueryUrl = this.assetUrl + "jquery-3.1.1.js";
    String assetScriptUrl = this.assetUrl + "script.js";
    String assetLabelUrl = this.assetUrl + "durec_wifi_label.png";
    String videoNaviNormalUrl = this.assetUrl + "durec_wifi_video_normal.png";
    String videoNaviSelectedUrl = this.assetUrl + "durec_wifi_video_selected.png";
    String imageNaviNormalUrl = this.assetUrl + "durec_wifi_image_normal.png";
    String imageNaviSelectedUrl = this.assetUrl + "durec_wifi_image_selected.png";
    String videoNaviIconUrl = this.assetUrl + "durec_wifi_video_selected.png";
    String imageNaviIconUrl = this.assetUrl + "durec_wifi_image_normal.png";
    String selectAllBgUrl = this.assetUrl + "durec_wifi_button1.png";
    String downloadBgUrl = this.assetUrl + "durec_wifi_button2.png";
    // Each list comes from a fresh directory scan; an empty list replaces its placeholder with an
    // empty string.
    String videoListHtml = buildVideoList();
    String imageListHtml = buildImageList();
    // String.replace substitutes every occurrence of each placeholder in the order of the chain,
    // so text inserted by an earlier step is also searched by later steps.
    AssetLoader assetLoader = new AssetLoader();
    // 加载模板文件
    String mainPageHtml = assetLoader.loadAsset("mainpage.html");
    // 替换静态资源的url
    mainPageHtml = mainPageHtml.replace("@style", assetStyleUrl)
        .replace("@jquery", assetJqueryUrl)
        .replace("@script", assetScriptUrl)
        .replace("@label", assetLabelUrl)
        .replace("@video_navi_normal", videoNaviNormalUrl)
        .replace("@video_navi_selected", videoNaviSelectedUrl)
        .replace("@image_navi_normal", imageNaviNormalUrl)
        .replace("@image_navi_selected", imageNaviSelectedUrl)
        .replace("@video_selected", videoNaviIconUrl)
        .replace("@image_normal", imageNaviIconUrl)
        .replace("@selectall_bg", selectAllBgUrl)
        .replace("@download_bg", downloadBgUrl)
        .replace("@videos", videoListHtml)
        .replace("@images", imageListHtml);
    // The second chain fills the label placeholders with resource strings, so the page follows the
    // device language. Two of the labels are read through the imported R rather than the
    // recorder's R.
    Context appContext = DuRecorderApplication.getAppContext();

    mainPageHtml = mainPageHtml.replace("@multilan_video",
        appContext.getResources().getString(
            com.dorvito.capturefree.recorder.R.string.durec_wifi_transfer_video))
        .replace("@multilan_image",
            appContext.getResources().getString(
                com.dorvito.capturefree.recorder.R.string.durec_wifi_transfer_image))
        .replace("@multilan_filename",
            appContext.getResources().getString(
                com.dorvito.capturefree.recorder.R.string.durec_wifi_transfer_file_name))
        .replace("@multilan_size",
            appContext.getResources().getString(R.string.TextAppearance_Design_Counter))
        .replace("@multilan_selectall",
            appContext.getResources().getString(
                com.dorvito.capturefree.recorder.R.string.durec_wifi_transfer_select_all))
        .replace("@multilan_unselectall",
            appContext.getResources().getString(
                com.dorvito.capturefree.recorder.R.string.durec_wifi_transfer_unselect_all))
        .replace("@multilan_download",
            appContext.getResources().getString(R.string.TextAppearance_AppCompat_Display2));
    return mainPageHtml;
  }

  /**
   * Collects .mp4 files from the edit root, edit and repaired directories into one list. It sorts
   * that list newest first and concatenates one filled video_item.html per file.
   */
  private String buildVideoList() {
    AssetLoader assetLoader = new AssetLoader();
    // 加载模板文件
    String videoItemHtml = assetLoader.loadAsset("video_item.html");

    StringBuilder videoItems = new StringBuilder();

    List<String> videoFilePaths = new ArrayList();
    // Maps each directory to itself, so the value looked up later is the directory path, which
    // becomes the start of every link.
    Map<String, String> pathMap = new HashMap();

    final List<String> editRootDirs = RecordingPaths.VideoEditPaths.listVideoEditRootDirs();
    for (String item : editRootDirs) {
      pathMap.put(item, item);
    }
    videoFilePaths.addAll(editRootDirs);
    final List<String> editDirs = RecordingPaths.VideoEditPaths.listVideoEditDirs();
    for (String item : editDirs) {
      pathMap.put(item, item);
    }
    videoFilePaths.addAll(editDirs);
    final List<String> repairedDirs = RecordingPaths.VideoEditPaths.listRepairedDirs();
    for (String item : repairedDirs) {
      pathMap.put(item, item);
    }
    videoFilePaths.addAll(repairedDirs);

    final List<File> filePaths = new ArrayList<File>();
    final Map<File, String> targetPathMap = new HashMap<File, String>();
    for (String path : videoFilePaths) {
      // Null entries from the path lists are skipped rather than turned into a File.
      if (path == null) {
        continue;
      }
      final String fileName = pathMap.get(path);
      final File file = new File(path);
      // Only existing non-files, that is directories, are listed; a missing directory just adds
      // nothing.
      if (file.exists() && !file.isFile()) {
        final File[] videofiles = file.listFiles(videoFilter);
        // listFiles returns null when the directory cannot be read, which is treated like an empty
        // directory.
        if (videofiles == null) {
          continue;
        }
        for (File videofile : videofiles) {
          // Remembers which directory each file came from, since the link is rebuilt after
          // sorting.
          targetPathMap.put(videofile, fileName);
          filePaths.add(videofile);
        }
      }
    }

    // Sorting the merged list orders files by modification time across all directories rather than
    // per directory.
    Collections.sort(filePaths, fileComparator);

    for (File videoFile : filePaths) {
      // With a directory "/sdcard/rec" and file "a.mp4" this is "/sdcard/rec/a.mp4", and the link
      // becomes baseUrl plus that path.
      String itemRelatedPath = targetPathMap.get(videoFile) + File.separator + videoFile.getName();
      videoItems.append(buildVideoItem(videoItemHtml, videoFile, itemRelatedPath));
    }
    return videoItems.toString();
  }

  /**
   * Fills the item template with the link, the bare file name and the size, which the platform
   * Formatter puts into human-readable units.
   */
  private String buildVideoItem(String videoItemHtml, File videoFile, String relatedPath) {
    String videoUrl = this.baseUrl + relatedPath;
    String name = videoFile.getName();
    String size = Formatter.formatFileSize(DuRecorderApplication.getAppContext(), videoFile.length());
    return videoItemHtml.replace("@video_url", videoUrl)
        .replace("@video-name", name)
        .replace("@video-size", size);
  }

  /**
   * Lists images from the screenshot, edit and GIF directories, newest first. Like the videos,
   * each link is the file's full path, which the FileHandler of its root directory serves.
   */
  private String buildImageList() {
    AssetLoader assetLoader = new AssetLoader();
    // 加载模板文件
    String imageItemHtml = assetLoader.loadAsset("image_item.html");

    StringBuilder imageItems = new StringBuilder();

    List<String> imageFilePaths = new ArrayList();
    Map<String, String> pathMap = new HashMap();

    // Directories are gathered as screenshots, then edits, then GIFs, but the later sort decides
    // the final order.
    final List<String> screenshotDirs = RecordingPaths.RecordMasterPaths.listRecordMasterScreenshotDirs();
    for (String item : screenshotDirs) {
      pathMap.put(item, item);
    }
    imageFilePaths.addAll(screenshotDirs);
    final List<String> editDirs = RecordingPaths.RecordMasterPaths.listRecordMasterEditDirs();
    for (String item : editDirs) {
      pathMap.put(item, item);
    }
    imageFilePaths.addAll(editDirs);
    final List<String> gifDirs = RecordingPaths.RecordMasterPaths.listGifDirs();
    for (String item : gifDirs) {
      pathMap.put(item, item);
    }
    imageFilePaths.addAll(gifDirs);
    final List<File> filePaths = new ArrayList<File>();
    final Map<File, String> targetPathMap = new HashMap<File, String>();
    for (String path : imageFilePaths) {
      if (path == null) {
        continue;
      }
      final String fileName = pathMap.get(path);
      final File file = new File(path);
      // Same directory checks as the video list, using the image extension filter.
      if (file.exists() && !file.isFile()) {
        final File[] files = file.listFiles(imageFilter);
        if (files == null) {
          continue;
        }
        for (File imageFile : files) {
          filePaths.add(imageFile);
          targetPathMap.put(imageFile, fileName);
        }
      }
    }

    Collections.sort(filePaths, fileComparator);

    for (File imageFile : filePaths) {
      String itemRelatedPath = targetPathMap.get(imageFile) + File.separator + imageFile.getName();
      imageItems.append(buildImageItem(imageItemHtml, imageFile, itemRelatedPath));
    }
    return imageItems.toString();
  }

  private String buildImageItem(String imageItemHtml, File imageFile, String relatedPath) {
    String imageUrl = this.baseUrl + relatedPath;
    String size =
        Formatter.formatFileSize(DuRecorderApplication.getAppContext(), imageFile.length());
    return imageItemHtml.replace("@image_url", imageUrl)
        .replace("@image-name", imageFile.getName())
        .replace("@image-size", size);
  }

  // Newest files first
  private class ModifiedTimeComparator implements Comparator<File> {
    /**
     * A file modified later sorts first: lastModified 200 against 100 returns -1, putting it
     * ahead. Equal times return 0, and because Collections.sort is stable, such files keep their
     * merged directory order.
     */
    @Override public int compare(File file1, File file2) {
      if (file1.lastModified() < file2.lastModified()) {
        return 1;
      } else if (file1.lastModified() > file2.lastModified()) {
        return -1;
      } else {
        return 0;
      }
    }
  }
}
