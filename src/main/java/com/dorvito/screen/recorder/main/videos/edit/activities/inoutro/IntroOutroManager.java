/*
 * Keeps downloaded intro and outro template files on disk and holds one intro/outro selection
 * between screens. initDownloads starts two background tasks that load the intro and outro
 * template lists. For each template name they fetch the horizontal and vertical variants into
 * separate named folders, unless a file with that base name is already there. getFilesForPath and
 * getFilesForList map file base names to absolute paths, which is also how the download check
 * finds existing files. setTemplateInfo and getTemplateInfo share a single IntroOutro, and release
 * clears it and cancels queued requests under the download tag.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.inoutro;

import android.content.Context;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.download.AudioDownloadRequest;
import com.dorvito.capturefree.recorder.base.download.DownloadTask;
import com.dorvito.capturefree.recorder.base.download.RequestQueueHolder;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.videos.edit.activities.inoutro.model.IntroOutroTemplate;
import com.dorvito.screen.recorder.main.videos.edit.activities.inoutro.model.TemplateLoader;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntroOutroManager {

    /**
     * Created lazily by getInstance; the second null check inside the lock stops two threads from
     * each creating an instance.
     */
    private static IntroOutroManager sInstance;

    private EditProject.IntroOutro templateInfo;

    public static IntroOutroManager getInstance() {
        if (sInstance == null) {
            synchronized (IntroOutroManager.class) {
                if (sInstance == null) {
                    sInstance = new IntroOutroManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Both lists are fetched on ThreadUtils workers and the call returns at once; templates
     * already on disk are skipped, so a later call fetches only what is still missing.
     */
    public void initDownloads(Context context) {
        downloadIntros(context);
        downloadOutros(context);
    }

    public Map<String, String> getFilesForPath(String path) {
        List<String> paths = RecordingPaths.NamedDirPaths.listNamedDirs(path);
        return getFilesForList(paths);

    }

    private void downloadIntros(final Context context) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                List<IntroOutroTemplate> templates = TemplateLoader.loadIntroTemplates(context);
                if (templates != null) {
                    for (IntroOutroTemplate item : templates) {
                        if (!hasDownloaded(item.name, "/IntroOutro/Intro/Horizontal")) {
                            String folderPath = getFolderPath("/IntroOutro/Intro/Horizontal");
                            // The save path is folder + separator + name + ".recorder".
                            // isDirectChild rejects any name whose canonical path lands outside
                            // the folder, such as one containing "../", and such a template is not
                            // fetched.
                            String savePath = folderPath
                                    + File.separator + item.name + ".recorder";
                            if (isDirectChild(folderPath, savePath)) {
                                createDownloader(savePath, item.horizontalUrl).start();
                            }
                        }
                        if (!hasDownloaded(item.name, "/IntroOutro/Intro/Vertical")) {
                            String folderPath = getFolderPath("/IntroOutro/Intro/Vertical");
                            String savePath = folderPath
                                    + File.separator + item.name + ".recorder";
                            if (isDirectChild(folderPath, savePath)) {
                                createDownloader(savePath, item.verticalUrl).start();
                            }
                        }
                    }
                }
            }
        });

    }

    private void downloadOutros(final Context context) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                List<IntroOutroTemplate> templates = TemplateLoader.loadOutroTemplates(context);
                if (templates != null) {
                    for (IntroOutroTemplate item : templates) {
                        if (!hasDownloaded(item.name, "/IntroOutro/Outro/Horizontal")) {
                            String folderPath = getFolderPath("/IntroOutro/Outro/Horizontal");
                            String savePath = folderPath
                                    + File.separator + item.name + ".recorder";
                            if (isDirectChild(folderPath, savePath)) {
                                createDownloader(savePath, item.horizontalUrl).start();
                            }
                        }
                        if (!hasDownloaded(item.name, "/IntroOutro/Outro/Vertical")) {
                            String folderPath = getFolderPath("/IntroOutro/Outro/Vertical");
                            String savePath = folderPath
                                    + File.separator + item.name + ".recorder";
                            if (isDirectChild(folderPath, savePath)) {
                                createDownloader(savePath, item.verticalUrl).start();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Matches by base name across every directory RecordingPaths lists for the folder, ignoring
     * the extension, so any file named "intro1.x" counts as "intro1" downloaded.
     */
    private boolean hasDownloaded(String name, String folder) {
        Map<String, String> files = getFilesForList(
                RecordingPaths.NamedDirPaths.listNamedDirs(folder));
        return files.containsKey(name);
    }

    /**
     * Only plain files directly inside each listed directory are read. Empty paths and directories
     * whose listFiles returns null are skipped, and when two files share a base name the one
     * listed later wins.
     */
    public Map<String, String> getFilesForList(List<String> filePaths) {
        Map<String, String> matchTemplatePaths = new HashMap<>();
        for (String path : filePaths) {
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                File[] listFiles = file.listFiles();
                if (listFiles != null) {
                    for (File f : listFiles) {
                        if (!f.isDirectory()) {
                            String absolutePath = f.getAbsolutePath();
                            String key = extractFileName(absolutePath);
                            if (key != null) {
                                matchTemplatePaths.put(key, absolutePath);
                            }
                        }
                    }
                }
            }
        }

        return matchTemplatePaths;
    }

    /**
     * Takes the text between the last "/" and the last ".", e.g. "/a/b/intro1.recorder" gives
     * "intro1" and "x.y.recorder" gives "x.y"; a name without a dot, or a dot only in a parent
     * folder, makes the range invalid and returns null.
     */
    private String extractFileName(String path) {
        if (!TextUtils.isEmpty(path)) {
            try {
                return path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }
        return null;
    }

    private String getFolderPath(String folder) {
        return RecordingPaths.NamedDirPaths.getNamedDir(folder);
    }

    private static boolean isDirectChild(String folderPath, String filePath) {
        try {
            // Both sides are made canonical so that ".." and symbolic links are resolved before
            // the comparison; any IOException counts as not a child.
            File base = new File(folderPath + File.separator).getCanonicalFile();
            File parent = new File(filePath).getCanonicalFile().getParentFile();
            return parent != null && parent.equals(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The listener only logs and nothing is retried here; the tag is the same string release uses
     * to cancel.
     */
    private DownloadTask createDownloader(String targetFilePath, String url) {
        return new DownloadTask(targetFilePath, url, "IntroOutroFileManager", new AudioDownloadRequest.DownloadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String path) {
                Logger.debug("IntroOutroFileManager", "onDownloadSuccess:" + path);
            }

            @Override
            public void onFailure(String error) {
                Logger.debug("IntroOutroFileManager", "onDownloadFailed:" + error);
            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onComplete() {
                Logger.debug("IntroOutroFileManager", "onDownloadCancel");
            }
        });

    }

    /**
     * Holds templates detached from a project, such as those CropVideoActivity removes when their
     * orientation no longer fits; the reference is stored as given.
     */
    public void setTemplateInfo(EditProject.IntroOutro templateInfo) {
        this.templateInfo = templateInfo;
    }

    public EditProject.IntroOutro getTemplateInfo() {
        return templateInfo;
    }

    /**
     * Cancels through the application context's request queue, so it does not depend on any open
     * screen.
     */
    public void release() {
        this.templateInfo = null;
        RequestQueueHolder.getRequestQueue(DuRecorderApplication.getAppContext()).cancelAll("IntroOutroFileManager");
    }
}
