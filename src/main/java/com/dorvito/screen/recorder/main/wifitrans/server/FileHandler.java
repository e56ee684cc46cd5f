/*
 * Serves files below a root directory over HTTP, with support for ETag, If-None-Match, If-Range
 * and a single byte range. serve accepts URLs that contain the root or "webservice_asset", maps
 * them to a file, picks a MIME type from the suffix and sends the file as a download. Subclasses
 * reuse serveFile with their own URL rules. Every path is checked against the canonical root, and
 * I/O failures become 403 responses.
 */
package com.dorvito.screen.recorder.main.wifitrans.server;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.IStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import static fi.iki.elonen.NanoHTTPD.Response.Status.FORBIDDEN;
import static fi.iki.elonen.NanoHTTPD.Response.Status.NOT_MODIFIED;
import static fi.iki.elonen.NanoHTTPD.Response.Status.OK;
import static fi.iki.elonen.NanoHTTPD.Response.Status.PARTIAL_CONTENT;
import static fi.iki.elonen.NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE;

public class FileHandler implements RequestHandler {
    /**
     * When null, serve declines every request.
     */
    protected String rootDir;

    public FileHandler(String root) {
        rootDir = root;
    }

    @Override
    public Response serve(Map<String, String> headers, Map<String, String> parms, IHTTPSession session, String url) {
        if (rootDir == null) {
            return null;
        }

        // Requests containing neither marker fall through to later handlers.
        if (!(url.contains("webservice_asset") || url.contains(rootDir))) {
            return null;
        }

        // Strips the root so absolute and relative forms map to the same file. For example, root
        // "/sdcard/rec" and url "/sdcard/rec/a.mp4" give "/a.mp4", which is rebuilt as
        // "/sdcard/rec/a.mp4".
        url = url.trim().replace(rootDir, "");

        File requestedFile = new File(rootDir + url);
        if (requestedFile.exists() && requestedFile.isFile()) {
            String mimeType = getMimeType(requestedFile);
            Response response = serveFile(url, headers, requestedFile, mimeType);

            // Makes browsers save the file instead of displaying it.
            response.addHeader("Content-Disposition", "attachment");

            return response;
        }
        return null;
    }

    /**
     * Tests the suffix without the dot, so any name that merely ends in "mp4" counts as video.
     * Unknown types give "".
     */
    protected String getMimeType(File file) {
        String name = file.getName();
        if (name.endsWith("mp4")) {
            return "video/mp4";
        }
        if (name.endsWith("jpg") || name.endsWith("jpeg")) {
            return "image/jpeg";
        }
        if (name.endsWith("png")) {
            return "image/png";
        }
        if (name.endsWith("gif")) {
            return "image/gif";
        }
        return "";
    }

    //真正读文件，返回相应
    protected Response serveFile(String uri, Map<String, String> header, File file, String mime) {
        Response response;
        try {
            // Refuse files outside the root directory
            if (rootDir != null && !file.getCanonicalPath().startsWith(new File(rootDir).getCanonicalPath())) {
                return forbidden("Access denied.");
            }

            // Calculate etag
            String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());

            // Support (simple) skipping:
            long startFrom = 0;
            long endAt = -1;
            String range = header.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        // "bytes=100-199" gives startFrom 100 and endAt 199. "bytes=100-" sets
                        // startFrom 100, then the empty end fails to parse, leaving endAt -1.
                        // "bytes=-500" has minus at 0, so the values stay 0 and -1.
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // Change return code and add Content-Range header when skipping is requested
            long fileLen = file.length();
            // Support If-Range header
            boolean headerIfRangeMissingOrMatching = true;
            String ifRange = header.get("if-range");
            // An If-Range value that differs from the ETag disables range handling, and the whole
            // file is sent.
            if (ifRange != null && !etag.equals(ifRange)) {
                headerIfRangeMissingOrMatching = false;
            }

            String ifNoneMatch = header.get("if-none-match");
            // "*" matches any version of the file.
            boolean headerIfNoneMatchPresentAndMatching = ifNoneMatch != null && ("*".equals(ifNoneMatch) || ifNoneMatch.equals(etag));

            // images are always served whole
            if ("image/jpeg".equals(mime) ||"image/png".endsWith(mime)) {
                // Images skip range and conditional handling and always get 200 with the whole
                // file.
                response = serveWholeFile(file, mime);
                response.addHeader("Content-Length", fileLen + "");
                response.addHeader("ETag", etag);
                return response;
            }

            if (headerIfRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLen) {
                if (headerIfNoneMatchPresentAndMatching) {
                    response = newResponse(NOT_MODIFIED, mime, "");
                    response.addHeader("ETag", etag);
                } else {
                    // return the partial content from startFrom to the end of the file
                    if (endAt < 0) {
                        // An open-ended range runs to the last byte. For a 1000-byte file,
                        // "bytes=100-199" gives newLen 100 and "bytes 100-199/1000", while
                        // "bytes=100-" gives 900 bytes and "bytes 100-999/1000".
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0; //prevent negative content length
                    }

                    FileInputStream fis = new FileInputStream(file);
                    // The stream is positioned at startFrom, and NanoHTTPD sends only newLen bytes
                    // from it.
                    fis.skip(startFrom);

                    response = NanoHTTPD.newFixedLengthResponse(PARTIAL_CONTENT, mime, fis, newLen);
                    response.addHeader("Accept-Ranges", "bytes");
                    response.addHeader("Content-Length", "" + newLen);
                    response.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    response.addHeader("ETag", etag);
                }
            } else if (headerIfRangeMissingOrMatching && range != null && startFrom >= fileLen) {
                // return the range not satisfiable message when the client requests from a start that is beyond the end of the file
                response = newResponse(RANGE_NOT_SATISFIABLE, "text/plain", "");
                // A start at or beyond the end, such as "bytes=1000-" on a 1000-byte file, gets
                // 416 with the total length.
                response.addHeader("Content-Range", "bytes */" + fileLen);
                response.addHeader("ETag", etag);
            } else if (range == null && headerIfNoneMatchPresentAndMatching) {
                response = newResponse(NOT_MODIFIED, mime, "");
                response.addHeader("ETag", etag);
            } else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
                response = newResponse(NOT_MODIFIED, mime, "");
                response.addHeader("ETag", etag);
            } else {
                // A plain request, or one whose range was ignored because If-Range differed, gets
                // 200 with the whole file.
                response = serveWholeFile(file, mime);
                response.addHeader("Content-Length", fileLen + "");
                response.addHeader("ETag", etag);
            }
        } catch (IOException ioe) {
            // Covers a failed canonical-path lookup and a file that FileInputStream cannot open.
            response = forbidden("Reading file failed.");
        }
        return response;
    }

    /**
     * 创建一个新的回复实体
     *
     * @param status  the status of the response, e.g. 200 OK, 404 Not Found.
     * @param mime    the MIME type of the message data being sent in the response.
     * @param message the message data itself.
     * @return an HTTP response that announces support for partial content requests.
     */
    public Response newResponse(IStatus status, String mime, String message) {
        // Used for the 304 and 416 replies, which carry a text body.
        Response res = NanoHTTPD.newFixedLengthResponse(status, mime, message);
        res.addHeader("Accept-Ranges", "bytes"); // Announce that the file server accepts partial content requests
        return res;
    }

    /**
     * Throws if the file cannot be opened; serveFile turns that into a 403.
     */
    private Response serveWholeFile(File file, String mime) throws FileNotFoundException {
        Response response;
        response = NanoHTTPD.newFixedLengthResponse(OK, mime, new FileInputStream(file), file.length());
        response.addHeader("Accept-Ranges", "bytes"); // Announce that the file server accepts partial content requests
        return response;
    }

    /**
     * Returns 403 with a plain-text reason.
     */
    protected Response forbidden(String s) {
        return NanoHTTPD.newFixedLengthResponse(FORBIDDEN, "text/plain", "FORBIDDEN: " + s);
    }
}
