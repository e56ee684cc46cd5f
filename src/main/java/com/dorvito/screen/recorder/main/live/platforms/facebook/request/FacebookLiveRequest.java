/*
 * Starts a Facebook live as a chain of asynchronous calls that share one FacebookLiveSession:
 * create the live video (skipped when the session already has a live id), fetch its share url,
 * then start it. Each step's callback triggers the next one. The final success also queues two
 * main-thread follow-ups: a thumbnail lookup after 30 seconds and a share-url retry after 500 ms.
 * Each outstanding call is held in a PendingRequest field, and its old value goes to
 * FacebookUtils.runCallback before the field is replaced.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.request;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.platforms.facebook.FacebookUtils;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbErrorHandler;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.utils.Logger;

public class FacebookLiveRequest {
    private static final String TAG = "Fblrequest";
    /**
     * The callbacks below write ids, urls and the thumbnail into this session as they arrive.
     */
    FacebookLiveSession session;

    /**
     * There is one slot for each kind of call, and each slot holds only the latest request of that
     * kind.
     */
    private PendingRequest loginRequest;
    private PendingRequest firstShareRequest;
    private PendingRequest shareUrlRequest;
    private PendingRequest thumbnailRequest;
    private PendingRequest videoIdRequest;

    /**
     * Both handlers are created on the main looper the first time they are needed and reused after
     * that, so a later success queues more messages on the same handler.
     */
    private Handler thumbnailHandler;
    private Handler shareUrlHandler;


    /**
     * Becomes null after cancelRequest. The create and start success callbacks check for null, so
     * results that arrive after cancelling are dropped.
     */
    Listener listener;

    public FacebookLiveRequest(FacebookLiveSession session) {
        this.session = session;
    }

    public interface Listener {
        void onSuccess();

        void onError(Exception e);

        void onNeedLogin();

        void onTimeout();

        void onLackLivePermission();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Result of creating the live video. The three values are stored on the session: the host url
     * through setName and the secret key through setUrl. The chain then moves on to the share url.
     * onFinish is handled as an invalid access token and asks for login.
     */
    private final FacebookUtils.TripleResultCallback liveCallback = new FacebookUtils.TripleResultCallback() {
        @Override
        public void onTripleResult(String liveVideoId, String sLiveHostUrl, String sLiveSecretKey) {
            Logger.log(TAG, (new StringBuilder("liveVideoId: ")).append(liveVideoId).append("  sLiveHostUrl = ").append(sLiveHostUrl).toString());
            session.setLiveId(liveVideoId);
            session.setName(sLiveHostUrl);
            session.setUrl(sLiveSecretKey);
            requestShareUrl(session);
        }

        @Override
        public void onFinish() {
            if (listener != null) {
                Logger.log(TAG, "callback...onAccessTokenInvalid");
                listener.onNeedLogin();
            }
        }
    };

    /**
     * Maps failures of the create step to listener calls: onCancel becomes a timeout and onDone a
     * login request. Error code 420 also asks for login, code 2 reports missing live permission,
     * and any other code gets no listener call here.
     */
    private final FbErrorHandler.FbCallback liveErrorCallback = new FbErrorHandler.EmptyFbCallback() {
        @Override
        public void onCancel() {
            Logger.log(TAG, "FacebookLiveVideoIdRequest : onTimeout");
            listener.onTimeout();
        }

        @Override
        public void onDone() {
            Logger.log(TAG, "FacebookLiveVideoIdRequest : onNeedLogin");
            listener.onNeedLogin();
        }

        @Override
        public void onException(Exception e) {
            Logger.log(TAG, "FacebookLiveVideoIdRequest : onException");
            listener.onError(e);
        }

        @Override
        public void onErrorCode(int code) {
            if (code == 420) {
                Logger.log(TAG, "FacebookLiveVideoIdRequest : onAuthError");
                listener.onNeedLogin();
            } else if (code == 2) {
                Logger.log(TAG, "FacebookLiveVideoIdRequest : lack permission");
                listener.onLackLivePermission();
            }
        }
    };

    /**
     * Once the live is set up, starts the thumbnail and share-url lookups and reports success.
     */
    private final FacebookUtils.ActionCallback startCallback = new FacebookUtils.ActionCallback() {
        @Override
        public void onAction() {
            // The thumbnail fetch waits 30 seconds and the share-url retry 500 ms, so onSuccess is
            // reported before either one runs.
            obtainLiveThumbnail();
            scheduleShareUrl();
            if (listener != null) {
                listener.onSuccess();
            }
        }

        @Override
        public void onFinish() {
            if (listener != null) {
                Logger.log(TAG, "callback...onAccessTokenInvalid");
                listener.onNeedLogin();
            }
        }
    };

    /**
     * Same mapping as liveErrorCallback, applied to the start step, but with no error-code cases.
     */
    private final FbErrorHandler.FbCallback startErrorCallback = new FbErrorHandler.EmptyFbCallback() {
        @Override
        public void onCancel() {
            listener.onTimeout();
        }

        @Override
        public void onDone() {
            listener.onNeedLogin();
        }

        @Override
        public void onException(Exception e) {
            listener.onError(e);
        }
    };

    /**
     * Looks up the share url for the session's live id. On success the url becomes the session
     * path, the video id parsed from it is stored, and the url is saved through setLiveTitle.
     * onFinished runs after success, onFinish and onDone alike, so the live is started even when
     * no url came back.
     */
    void requestShareUrl(FacebookLiveSession session) {
        FacebookUtils.runCallback(shareUrlRequest);
        shareUrlRequest = FacebookUtils.wrapUrlCallback(session.getLiveId(), new FacebookUtils.UrlCallback() {
            @Override
            public void onUrl(String shareUrl) {
                Logger.log(TAG, "callback...onObtainShareUrl");
                FacebookLiveRequest.this.session.setPath(shareUrl);
                FacebookLiveRequest.this.session.setVideoId(FacebookUtils.extractVideoId(shareUrl));
                Logger.log(TAG, "video id = " + FacebookLiveRequest.this.session.getVideoId());
                // Saving a non-empty url here makes scheduleShareUrl skip its retry later.
                FbLivePrefs.getInstance(DuRecorderApplication.getAppContext()).setLiveTitle(shareUrl);
                Logger.log(TAG, "start live share url = " + shareUrl);
                onFinished();
            }

            @Override
            public void onFinish() {
                onFinished();
            }

            @Override
            public void onDone() {
                onFinished();
            }
        });
    }

    /**
     * Creates the live video on the session's target. The answer fills the session and asks for
     * the share url; after that onFinished publishes the live. A live video the settings screen
     * already created for sharing its link is used as it is.
     */
    public void start() {
        // The previous create request goes to runCallback before a new one is stored, as with
        // every slot in this class.
        FacebookUtils.runCallback(loginRequest);
        if (!TextUtils.isEmpty(session.getLiveId())) {
            requestShareUrl(session);
            return;
        }
        // The session picks the target, falling back from group to profile to /me. Privacy comes
        // from the saved preference, not from the session.
        loginRequest = FacebookUtils.createLiveVideo(session.getGraphPath(), session.getTitle(),
                FbLivePrefs.getInstance(DuRecorderApplication.getAppContext()).getPrivacy(), liveCallback, liveErrorCallback);
    }

    /**
     * Starts the live video by its id. startCallback then reports success and queues the
     * follow-ups, and startErrorCallback maps failures to the listener.
     */
    void onFinished() {
        FacebookUtils.runCallback(firstShareRequest);
        firstShareRequest = FacebookUtils.startLiveVideo(session.getLiveId(), startCallback, startErrorCallback);
    }

    /**
     * Thirty seconds after the live starts, fetches the thumbnail. If the session still has no
     * video id, for example because the share-url lookup failed, it first asks for the id by live
     * id and runs requestThumbnail from that answer. Failures of either call are ignored.
     */
    final void obtainLiveThumbnail() {
        if (thumbnailHandler == null) {
            thumbnailHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Logger.log(TAG, "obtainLiveThumbnail");

                    if (session == null) {
                        return;
                    }
                    if (TextUtils.isEmpty(session.getVideoId())) {
                        FacebookUtils.runCallback(videoIdRequest);
                        videoIdRequest = FacebookUtils.wrapIdCallback(session.getLiveId(), new FacebookUtils.IdCallback() {
                            @Override
                            public void onId(String id) {
                                if (session != null) {
                                    session.setVideoId(id);
                                    requestThumbnail();
                                }
                                Logger.log(TAG, "obtain video id = " + id);
                            }

                            @Override
                            public void onFinish() {

                            }

                            @Override
                            public void onDone() {

                            }
                        });
                    } else {
                        requestThumbnail();
                    }
                }
            };
        }
        thumbnailHandler.sendEmptyMessageDelayed(0, 30000);
    }

    /**
     * The string that comes back is stored on the session through setHost. Without a session
     * nothing is requested.
     */
    private void requestThumbnail() {
        if (session == null) {
            return;
        }
        FacebookUtils.runCallback(thumbnailRequest);
        thumbnailRequest = FacebookUtils.wrapStringCallback(session.getVideoId(), new FacebookUtils.StringCallback() {
            @Override
            public void onString(String data) {
                if (session != null) {
                    session.setHost(data);
                }
                Logger.log(TAG, "obtain thumb nail url = " + data);
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onDone() {

            }
        });
    }

    /**
     * Retries the share-url lookup 500 ms after the live starts, but only when no url is saved in
     * FbLivePrefs yet, for example after the first lookup ended in onFinish or onDone. On success
     * it overwrites the session path and video id and saves the url. Failures are only logged.
     */
    final void scheduleShareUrl() {
        if (!TextUtils.isEmpty(FbLivePrefs.getInstance(DuRecorderApplication.getAppContext())
                .getLiveTitle())) {
            return;
        }
        if (shareUrlHandler == null) {
            shareUrlHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Uses the shareUrlRequest slot, so this retry replaces any lookup from
                    // requestShareUrl still held there.
                    FacebookUtils.runCallback(shareUrlRequest);
                    shareUrlRequest = FacebookUtils.wrapUrlCallback(session.getLiveId(), new FacebookUtils.UrlCallback() {
                        @Override
                        public void onUrl(String shareUrl) {
                            Logger.log(TAG, "handler: share url = " + shareUrl);
                            session.setPath(shareUrl);
                            session.setVideoId(FacebookUtils.extractVideoId(shareUrl));
                            FbLivePrefs.getInstance(DuRecorderApplication.getAppContext())
                                    .setLiveTitle(shareUrl);
                        }

                        @Override
                        public void onFinish() {
                            Logger.log(TAG, "handler: obtain share url failed");
                        }

                        @Override
                        public void onDone() {
                            Logger.log(TAG, "handler: obtain share url failed");
                        }
                    });
                }
            };
        }
        shareUrlHandler.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * Clearing both handlers' queues stops a delayed thumbnail or share-url lookup from firing
     * after cancel.
     */
    private void cancelPendingRequests() {
        FacebookUtils.runCallback(loginRequest);
        FacebookUtils.runCallback(firstShareRequest);
        FacebookUtils.runCallback(shareUrlRequest);
        FacebookUtils.runCallback(thumbnailRequest);
        FacebookUtils.runCallback(videoIdRequest);

        if (thumbnailHandler != null) {
            thumbnailHandler.removeCallbacksAndMessages(null);
        }
        if (shareUrlHandler != null) {
            shareUrlHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The listener is cleared after the pending calls are handled. A later start fills the slots
     * again.
     */
    public void cancelRequest() {
        Logger.log(TAG, "cancelRequest...");
        cancelPendingRequests();
        listener = null;
    }

}
