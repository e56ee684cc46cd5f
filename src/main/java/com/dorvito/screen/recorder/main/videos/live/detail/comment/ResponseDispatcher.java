/*
 * Runnable that sends a failed fetch response to the FetchTask's callback, choosing onAuthError or
 * onError from the response text.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.comment;

class ResponseDispatcher implements Runnable {
    final FetchTask fetchTask;
    final String response;

    ResponseDispatcher(FetchTask fetchTask, String response) {
        this.fetchTask = fetchTask;
        this.response = response;
    }

    public void run() {
        // Matches the exact text "code" : 403 with those spaces. A null response or the same code
        // written with different spacing goes to onError.
        if (response == null || !response.contains("\"code\" : 403")) {
            fetchTask.callback.onError(response);
        } else {
            fetchTask.callback.onAuthError(response);
        }
    }
}
