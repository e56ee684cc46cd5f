/*
 * Performs one file download together with AudioDownloadNetwork. The network calls addRangeHeader,
 * sends getHeaders, then hands the HTTP response to writeResponseToFile, which appends to or
 * rewrites the tmp file and posts progress. After a 2xx reply Volley calls parseNetworkResponse,
 * which moves the tmp file into place, and deliverResponse then posts onSuccess. The tmp file's
 * length, shared across attempts, sets the Range header, the write offset and the progress base.
 */
package com.dorvito.capturefree.recorder.base.download;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ResponseDelivery;
import com.android.volley.VolleyError;
import com.dorvito.screen.recorder.main.picture.picker.util.HttpRangeUtils;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Resumable download. Bytes go to a ".recf" sibling of destFile, which is renamed to destFile only
 * when the request ends without being canceled.
 */
public class AudioDownloadRequest extends Request<Void> {

    /**
     * Target path; a finished download reaches it by renaming tmpFile.
     */
    private File destFile;
    private File tmpFile;
    /**
     * Shared with Volley through getHeaders, and updated by addRangeHeader before every attempt.
     */
    private Map<String, String> headers;
    private DownloadListener listener;

    /**
     * The download callback interface
     */
    public interface DownloadListener {
        void onStart();

        void onProgress(int progress);

        void onSuccess(String filePath);

        void onComplete();

        void onFailure(String filePath);
    }

    public AudioDownloadRequest(String url, File destFile, DownloadListener listener,
                                Response.ErrorListener errorListener) {
        // Method 0 is Volley's GET.
        this(0, url, destFile, listener, errorListener);
    }

    public AudioDownloadRequest(int method, String url, File destFile, DownloadListener listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.destFile = destFile;

        // The tmp path is destFile's path plus .recf, so both files sit in the same directory.
        tmpFile = new File(destFile + ".recf");
        headers = new HashMap<>();
    }

    /**
     * Example: a tmp file of 1024 bytes gives Range bytes=1024-. A missing tmp file has length 0,
     * giving bytes=0-, which asks for the whole file.
     */
    protected void addRangeHeader() {
        headers.remove("Range");
        headers.put("Range", "bytes=" + tmpFile.length() + "-");
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Writes the body into tmpFile and always returns null. A null response, or one without an
     * entity, writes nothing.
     */
    public byte[] writeResponseToFile(HttpResponse response, ResponseDelivery responseDelivery) throws IOException {
        Logger.log("AudioDownloadRequest", "AudioDownloadRequest handle response");
        if (response != null) {
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return null;
            }
            long totalSize = entity.getContentLength();
            Logger.log("AudioDownloadRequest", "AudioDownloadRequest file size:" + totalSize);
            long downloadedSize = tmpFile.length();
            Logger.log("AudioDownloadRequest", "AudioDownloadRequest downloaded size:" + downloadedSize);
            boolean support_range = HttpRangeUtils.supportsRange(response);

            if (support_range) {
                // A partial reply's entity holds only the rest of the file, so the full size is
                // its length plus the saved bytes. Example: 1000 saved plus 4000 in the entity
                // gives 5000, and Content-Range must contain bytes 1000-4999, as in bytes
                // 1000-4999/5000.
                totalSize += downloadedSize;

                String contentRange = HttpRangeUtils.getHeaderValue(response, "Content-Range");

                if (!TextUtils.isEmpty(contentRange)) {
                    Logger.log("AudioDownloadRequest", "Content-Range : " + contentRange);
                    String destRange = "bytes " + downloadedSize + "-" + (totalSize - 1);
                    if (TextUtils.indexOf(contentRange, destRange) == -1) {
                        // the served range does not match, so drop all the cached files
                        FileHelper.deleteFile(destFile);
                        FileHelper.deleteFile(tmpFile);
                        return null;
                    }
                }
            }

            //0.check length
            if (totalSize > 0 && destFile.length() == totalSize) {//all download ok,just change the tmp file name
                // Moves the finished destFile back to the tmp name. parseNetworkResponse accepts
                // only a non-empty tmp file, and it renames this one to destFile again and reports
                // success.
                destFile.renameTo(tmpFile);
                notifyProgress(totalSize, downloadedSize);
                return null;
            }

            //1.write contents to file
            RandomAccessFile raf = new RandomAccessFile(tmpFile, "rw");
            // A partial reply continues after the saved bytes. A full reply replaces the file from
            // byte 0, so the progress count restarts too.
            if (support_range) {
                raf.seek(downloadedSize);
            } else {
                raf.setLength(0);
                downloadedSize = 0;
            }

            InputStream input = null;
            try {
                input = entity.getContent();
                if (input != null) {
                    byte[] buffer = new byte[5 * 1024];//每次存到磁盘中的byte数组长度
                    while (true) {
                        int currentReadSize = input.read(buffer);
                        if (currentReadSize == -1) {
                            break;
                        }
                        raf.write(buffer, 0, currentReadSize);
                        downloadedSize += currentReadSize;
                        notifyProgress(totalSize, downloadedSize);
                        // Canceling keeps the bytes written so far in tmpFile, so a later request
                        // for the same destFile resumes from them.
                        if (isCanceled()) {
                            // the request was canceled: stop reading
                            notifyComplete();
                            break;
                        }
                    }
                }
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                    }
                }
                // Close failures are swallowed, so the remaining resources still get released and
                // any earlier exception still propagates.
                try {
                    entity.consumeContent();
                } catch (Exception e) {
                }
                FileHelper.closeQuietly(raf);
            }
        }

        return null;
    }

    /**
     * Renames tmpFile to destFile only when the request is not canceled and at least one byte was written. A
     * missing or empty tmp file is returned as an error.
     */
    @Override
    protected Response<Void> parseNetworkResponse(NetworkResponse response) {
        if (!isCanceled()) {
            if (tmpFile != null && tmpFile.length() > 0) {
                // The NetworkResponse is not read; the result depends only on the tmp file and the
                // cancel flag.
                if (tmpFile.renameTo(destFile)) {
                    return Response.success(null, null);
                } else {
                    return Response.error(new VolleyError("Can't rename the download tmp file!"));
                }
            } else {
                return Response.error(new VolleyError("Tmp file is null!"));
            }
        } else {
            return Response.error(new VolleyError("Request is canceled!"));
        }
    }

    /**
     * Volley calls this after a successful parse; it posts onSuccess with destFile's absolute
     * path.
     */
    @Override
    protected void deliverResponse(Void response) {
        Logger.log("AudioDownloadRequest", "deliverResponse");
        notifySuccess();
    }

    private void notifyProgress(final long total, final long downloaded) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // Example: 2560 of 10240 bytes gives 25. With no range support and an unknown
                    // length, total is -1 and the result is negative. With total 0, the float
                    // division gives Infinity or NaN, which the cast turns into Integer.MAX_VALUE
                    // or 0.
                    int progress = (int) (1f * downloaded / total * 100);
                    listener.onProgress(progress);
                }
            }
        });
    }


    private void notifyComplete() {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onComplete();
            }
        });
    }

    private void notifySuccess() {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onSuccess(destFile.getAbsolutePath());
            }
        });
    }
}
