/*
 * An IOException that carries a structured error read from an HTTP response body. parseError turns
 * a body into that error object by reading its top-level "error" field, and falls back to an
 * object holding the given HTTP code and a fixed marker message when nothing usable is found. The
 * constructor takes that object and uses its toString as the exception message, so parseError
 * normally runs first and feeds the constructor.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.exception;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorvito.screen.recorder.FeatureFlags;

import java.io.IOException;

import okhttp3.ResponseBody;

public class YouTubeJsonResponseException extends IOException {

    private static final String ERROR = "error";
    private static final String ERROR_NULL = "NullError";
    private static final String ERROR_UNPARSE = "UnParseError";

    private YouTubeJsonError mErrorDetails;

    /**
     * Reads the "error" object of a response body; on failure returns a placeholder error with the given code.
     */
    public static YouTubeJsonError parseError(int code,ResponseBody responseBody){
        try {
            // string() reads the whole body and consumes it, so the same ResponseBody cannot be
            // read again after this call.
            String content = responseBody.string();
            JsonObject json = new JsonParser().parse(content).getAsJsonObject();
            JsonElement errorElement = json.get(ERROR);
            YouTubeJsonError jsonError = new Gson().fromJson(errorElement, YouTubeJsonError.class);
            // Gson returns null when the "error" key is absent, so a body such as {} still yields
            // the null marker with the caller's code.
            return jsonError != null ? jsonError : newJsonError(code,ERROR_NULL);
        }
        catch (NullPointerException e) {
            if(FeatureFlags.DEBUG) {
                e.printStackTrace();
            }
            return newJsonError(code,ERROR_NULL);
        }
        catch (Exception e) {
            if(FeatureFlags.DEBUG){
                e.printStackTrace();
            }
            return newJsonError(code,ERROR_UNPARSE);
        }
    }

    private static YouTubeJsonError newJsonError(int code ,String message){
        YouTubeJsonError youTubeJsonError = new YouTubeJsonError();
        youTubeJsonError.setCode(code);
        youTubeJsonError.setMessage(message);
        return youTubeJsonError;
    }

    /**
     * errorDetails must not be null, because its toString is called to build the exception
     * message.
     */
    public YouTubeJsonResponseException(YouTubeJsonError errorDetails){
        super(errorDetails.toString());
        this.mErrorDetails = errorDetails;
    }


    public YouTubeJsonError getErrorDetails() {
        return mErrorDetails;
    }
}
