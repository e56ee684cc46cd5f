/*
 * Prepares a YouTube live broadcast for streaming and copies its details into a LiveBroadcastInfo.
 * compute runs updateLiveBroadcast, which has the nested builder fetch the latest broadcast,
 * rewrite its title, description, schedule, privacy and content settings, and send it back through
 * YouTubeApi. The result must carry a bound stream id, whose ingestion info supplies the stream
 * name and address. These, the watch address, thumbnail, channel and chat ids then go into the
 * shared config. Config values are read before the broadcast is sent and overwritten only
 * afterwards, so the order of these two phases matters.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast;

import android.text.TextUtils;

import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.LiveBroadcast;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Thumbnails;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.EncoderConfig;
import com.dorvito.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.report.YoutubeLiveReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeErrorWrapper;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonResponseException;
import com.dorvito.screen.recorder.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class BroadcastUpdateTask extends ReportingCallable {

    /**
     * Supplies the title, description and other inputs for the update, then receives the resulting
     * stream details; it is changed in place.
     */
    private LiveBroadcastInfo config;

    /**
     * Optional, since every use is null-checked; it is also handed to the builder so each API call
     * can be reported.
     */
    private YoutubeReport.ReportListener logger;


    public BroadcastUpdateTask(LiveBroadcastInfo config, YoutubeReport.ReportListener logger) {
        this.config = config;
        this.logger = logger;
    }

    @Override
    public Object compute() {
        return updateLiveBroadcast();
    }

    /**
     * Returns true on every normal exit. Any failure, including the checked BroadcastException,
     * leaves through sneakyThrow instead of returning false, so callers must expect exceptions
     * rather than a false result.
     */
    public Boolean updateLiveBroadcast() {
        try {
            // A null here means the builder found no broadcast with an id.
            LiveBroadcast liveBroadcast = createLiveBroadcast();
            if (liveBroadcast == null) {
                throw new BroadcastException("LiveBroadcastNull");
            }
            Logger.d("clvsk",
                    "update LiveBroadcast success:\n" +
                            liveBroadcast.toString());
            String id = liveBroadcast.id;
            String privacy = null;
            // Privacy stays null when status is missing, which later counts as not public.
            LiveBroadcast.Status status = liveBroadcast.status;
            if (status != null) {
                privacy = status.privacyStatus;
            }
            LiveBroadcast.ContentDetails contentDetails = liveBroadcast.contentDetails;
            if (contentDetails == null) {
                throw new BroadcastException("LiveBContentDetailsNull");
            }
            String boundId = contentDetails.boundStreamId;

            if (TextUtils.isEmpty(boundId)) {
                throw new BroadcastException("BoundStreamIdNull");
            }

            if (logger != null) {
                // Reports the liveStreams list call before it is made.
                logger.onReport("list", "liveStreams", "startLive3");
            }

            String[] info = YouTubeApi.getStreamIngestionInfo(boundId);
            // info[0] holds the stream name and info[1] the ingestion address, as
            // getStreamIngestionInfo returns them. If either is empty, the task aborts.
            if (info == null || TextUtils.isEmpty(info[0]) || TextUtils.isEmpty(info[1])) {
                throw new BroadcastException("LiveStreamsNull");
            }
            String streamName = info[0];
            String ingestionAddress = info[1];
            // Null when the broadcast id is empty.
            String watchUrl = buildWatchUrl(id);
            //icon
            String defaultThumbnail = null;
            boolean embed = contentDetails.enableEmbed;
            String channelId = null;
            String chatId = null;

            LiveBroadcast.Snippet snippet = liveBroadcast.snippet;
            if (snippet != null) {
                channelId = snippet.channelId;
                Logger.d("clvsk", "channel id:" + channelId);
                if (!TextUtils.isEmpty(channelId)) {
                    // Saved only when non-empty, so an earlier saved channel id is kept otherwise.
                    YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext())
                            .setLiveChannelId(channelId);
                }
                chatId = snippet.liveChatId;
                if (snippet.thumbnails != null) {
                    defaultThumbnail = pickThumbnail(snippet.thumbnails);
                }
                Logger.d("clvsk", "live chat id:" + chatId);
            }
            // This overwrites the title read in createLiveBroadcast with the broadcast id, after
            // the update has already used the old title. Below, setPrivacy receives the channel
            // id, setTags the chat id and setEnabled the embed flag.
            config.setTitle(id);
            config.setStreamKey(streamName);
            config.setUrl(ingestionAddress);
            config.setThumbnailUrl(defaultThumbnail);
            config.setCategory(id);//category-broadcast id.
            config.setWatchUrl(watchUrl);
            config.setPrivacy(channelId);
            config.setTags(chatId);
            config.setEnabled(embed);
            // Unlisted becomes true only for the exact value public; any other status, or none,
            // gives false.
            if ("public".equals(privacy)) {
                config.setUnlisted(true);
            } else {
                config.setUnlisted(false);
            }

            return true;
        } catch (Throwable t) {
            // The original throwable, checked or not, reaches the caller unchanged rather than
            // wrapped.
            throw sneakyThrow(t);
        }
    }

    /**
     * Builds the update request from config and the saved privacy preference, then runs it.
     * Example: with now at 1,000,000 ms, the requested start is 1,060,000 (one minute later) and
     * the end is 87,400,000 (one day later).
     */
    private LiveBroadcast createLiveBroadcast() {
        String title = config.getTitle();
        String description = config.getDescription();
        // The value named actionType goes to withScheduledEnd, and contentType goes to
        // withLatencyPreference, where it decides the ultraLow handling.
        String actionType = config.getThumbnailUrl();
        String contentType = config.getLiveId();

        Logger.d("clvsk", "Create Live Now:" + title + "\n"
                + description + "\n" + actionType + "\n" + contentType);
        BroadcastBuilder builder = new BroadcastBuilder(logger)
                .withTitle(title)
                .withDescription(description);

        long timeMillis = System.currentTimeMillis();
        builder.withStartMillis(timeMillis + 60000L);
        builder.withEndMillis(timeMillis + 86400000L);
        builder.withPrivacyStatus(YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext())
                .getPrivacyStatus());
        // These two setters return void, so they are called separately rather than chained.
        builder.withScheduledEnd(actionType);
        builder.withLatencyPreference(contentType);
        return builder.execute();
    }


    /**
     * Appends the id to the watch page address; returns null for a null or empty id.
     */
    private String buildWatchUrl(String id) {
        String liveUrl = null;
        if (!TextUtils.isEmpty(id)) {
            liveUrl = "https://www.youtube.com/watch?v=" + id;
            Logger.d("clvsk", "Final URL:" + liveUrl);
        }
        return liveUrl;
    }

    /**
     * Maps the encoder height of the saved resolution to a thumbnail size. The resolution must be
     * a key of EncoderConfig.PRESETS, because the lookup result is dereferenced directly.
     */
    private String pickThumbnail(Thumbnails thumbnails) {
        String resolution = YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext())
                .getLiveResolution();

        final int height = EncoderConfig.PRESETS.get(resolution).resolution.height;
        Logger.d("clvsk", "height:" + height);
        // Below 360 gives 0 (medium), below 480 gives 1 (high), anything else gives 2 (standard).
        // For example, 240 gives 0, 360 gives 1 and 720 gives 2.
        int index = height < 360 ? 0 : (height < 480 ? 1 : 2);
        Thumbnails.Thumbnail thumbnail = selectThumbnail(thumbnails, index);
        String url = null;
        if (thumbnail != null) {
            url = thumbnail.url;
        }
        Logger.d("clvsk", "thumbnail :" + url);
        return url;
    }

    /**
     * Walks down from the requested size until one is present: index 2 tries standard, then high,
     * then medium, and finally default, which is returned even if null. Example: with only medium
     * set, index 2 recurses to 1, then 0, and returns medium.
     */
    private Thumbnails.Thumbnail selectThumbnail(Thumbnails thumbnails, int index) {
        if (index < 0) {
            return thumbnails.defaultThumbnail;
        }
        Thumbnails.Thumbnail thumbnail;
        if (index < 1) {
            thumbnail = thumbnails.mediumThumbnail;
        } else if (index < 2) {
            thumbnail = thumbnails.highThumbnail;
        } else {
            thumbnail = thumbnails.standardThumbnail;
        }
        if (thumbnail == null) {
            return selectThumbnail(thumbnails, index - 1);
        }
        return thumbnail;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so nothing is checked and the throwable propagates
        // as is. The declared RuntimeException return type lets callers write throw sneakyThrow(t)
        // to satisfy flow analysis.
        throw (T) thrown;
    }

    /**
     * Collects settings for one update; execute then fetches and rewrites the latest broadcast.
     * One instance serves a single execute, including any retry inside configureBroadcast.
     */
    private static class BroadcastBuilder {
        private String title;
        private String description;
        /**
         * startMillis is the requested start that applyServerTimes compares with and may write
         * into the schedule.
         */
        private long startMillis, endMillis;
        private String privacyStatus;
        private String thumbKey;
        /**
         * Sent as the latency preference and compared with ultraLow to choose the DVR and caption
         * settings.
         */
        private String contentType;
        private YoutubeReport.ReportListener reportListener;

        public BroadcastBuilder(YoutubeReport.ReportListener listener) {
            this.reportListener = listener;
        }

        public BroadcastBuilder withTitle(String title) {
            this.title = title;
            return this;
        }

        public BroadcastBuilder withDescription(String description) {
            this.description = description;
            return this;
        }

        public BroadcastBuilder withStartMillis(long startMillis) {
            this.startMillis = startMillis;
            return this;
        }

        public BroadcastBuilder withEndMillis(long endMillis) {
            this.endMillis = endMillis;
            return this;
        }

        public BroadcastBuilder withPrivacyStatus(String privacyStatus) {
            this.privacyStatus = privacyStatus;
            return this;
        }

        public void withScheduledEnd(String thumbKey) {
            this.thumbKey = thumbKey;
        }

        public void withLatencyPreference(String contentType) {
            this.contentType = contentType;
        }

        /**
         * Reports the list call both statically and to the listener, then fetches the latest
         * broadcast. Returns null when there is none or it has no id.
         */
        public LiveBroadcast execute() {
            YoutubeReport.reportListQuery("liveBroadcasts", "startLive1");
            if (reportListener != null) {
                reportListener.onReport("list", "liveBroadcasts",
                        "startLive1");
            }

            final LiveBroadcast targetBroadcast = YouTubeApi.getLatestBroadcast();
            if (targetBroadcast == null || targetBroadcast.id == null) {
                return null;
            }
            return configureBroadcast(targetBroadcast);
        }

        /**
         * Decides which scheduled times go into the update. With live entry enabled, both times
         * are cleared. Otherwise the server times are parsed as UTC timestamps in millisecond ISO
         * form.
         */
        private void applyServerTimes(LiveBroadcast.Snippet snippet) {
            if (YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).isLiveEntryEnabled()) {
                snippet.scheduledStartTime = null;
                snippet.scheduledEndTime = null;
            } else {
                String startTime = snippet.scheduledStartTime;
                String endTime = snippet.scheduledEndTime;
                Logger.d("clvsk",
                        "startTime from server:" + startTime + " ,endTime from server:" + endTime);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Nothing changes when the server gives no end time.
                if (endTime != null) {
                    long startMillis = 0;
                    long endMillis = 0;
                    try {
                        Calendar calendar = Calendar.getInstance(Locale.US);
                        // If parsing fails, values not yet parsed stay 0. A null or bad start
                        // leaves both at 0, and a bad end leaves end at 0; either case falls into
                        // the branch below that resets the start.
                        calendar.setTime(sdf.parse(startTime));
                        startMillis = calendar.getTimeInMillis();
                        calendar.setTime(sdf.parse(endTime));
                        endMillis = calendar.getTimeInMillis();
                    } catch (Exception e) {
                    }
                    // An end that is not after the start resets the start to the epoch timestamp.
                    if (endMillis <= startMillis) {
                        snippet.scheduledStartTime = "1970-01-01T00:00:00.000Z";
                    } else {
                        // Example: the server gives start 10:00Z and end 12:00Z. If the builder's
                        // start is 11:00Z, the end is not earlier, so the start becomes
                        // 11:00:00.000Z. If the builder's start is 13:00Z, the server times are
                        // kept.
                        if (endMillis < this.startMillis) {
                            Logger.d("clvsk", "still use server time");
                        } else {
                            String newStartTime = null;
                            try {
                                // DateFormat.format accepts a Number and treats it as milliseconds
                                // since the epoch.
                                newStartTime = sdf.format(this.startMillis);
                            } catch (Exception e) {

                            }
                            Logger.d("clvsk", "update start time:" + newStartTime);
                            if (!TextUtils.isEmpty(newStartTime)) {
                                snippet.scheduledStartTime = newStartTime;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Rewrites a broadcast only when its status is present and its life cycle is ready or
         * created; otherwise it is returned untouched with no update call. Returns the server's
         * updated broadcast, or the locally edited object if the server returned null.
         */
        private LiveBroadcast configureBroadcast(LiveBroadcast liveBroadcast) {
            Logger.d("clvsk", "\n\n" + "create live now,broadcast id:" + liveBroadcast.id);
            LiveBroadcast.Status status = liveBroadcast.status;
            if (status == null) {
                return liveBroadcast;
            }
            String lifeCycleStatus = status.lifeCycleStatus;
            Logger.d("clvsk", "lifeCycleStatus:" + lifeCycleStatus);
            if (!"ready".equals(lifeCycleStatus) &&
                    !"created".equals(lifeCycleStatus)) {
                // Reported as success even though no update was sent.
                LiveReport.reportLiveCreateMode("persistent", true, null);
                return liveBroadcast;
            }
            LiveBroadcast.Snippet snippet = liveBroadcast.snippet;
            if (snippet == null) {
                // Missing parts are created so the fields below can be set.
                snippet = new LiveBroadcast.Snippet();
                liveBroadcast.snippet = snippet;
            }
            snippet.title = title;
            snippet.description = description;
            applyServerTimes(snippet);
            status.privacyStatus = privacyStatus;
            LiveBroadcast.ContentDetails contentDetails = liveBroadcast.contentDetails;
            if (contentDetails == null) {
                contentDetails = new LiveBroadcast.ContentDetails();
                liveBroadcast.contentDetails = contentDetails;
            }
            contentDetails.latencyPreference = contentType;
            // Ultra low latency turns DVR off and, when a captions type is set, disables captions.
            // Any other preference turns DVR on.
            boolean isUlraLowLatency = isUltraLowLatency();
            Logger.d("clvsk", "DVR enabled last time :" + contentDetails.enableDvr);
            Logger.d("clvsk", "DVR enabled will be set :" + !isUlraLowLatency);
            contentDetails.enableDvr = !isUlraLowLatency;
            if (!TextUtils.isEmpty(contentDetails.closedCaptionsType) && isUlraLowLatency) {
                contentDetails.closedCaptionsType = "closedCaptionsDisabled";
            }
            String googleAccountName = AppPreferences.getInstance(DuRecorderApplication.getAppContext()).getGoogleAccountName();
            // Until a hint is recorded for this account, embedding is forced on. After that, the
            // current enableEmbed value is left as is, which may be false from an earlier retry.
            if (!YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).isEnabledHintFor(googleAccountName)) {
                Logger.d("clvsk", "no result when set embed. ");
                contentDetails.enableEmbed = true;
            } else {
                Logger.d("clvsk", "have tried to set embed. " + contentDetails.enableEmbed);
            }
            if (contentDetails.monitorStream == null) {
                // An empty MonitorStream is attached when none exists.
                contentDetails.monitorStream = new LiveBroadcast.ContentDetails.MonitorStream();
            }
            LiveBroadcast broadcast;
            try {
                if (reportListener != null) {
                    reportListener.onReport("update", "liveBroadcasts", "startLive2");
                }
                broadcast = YouTubeApi.updateBroadcast(liveBroadcast);
            } catch (Exception e) {
                // Any failure clears the live entry flag, after first reporting a fix failure if
                // the flag was set. On a retry, applyServerTimes therefore keeps and adjusts the
                // server times instead of clearing them.
                if (YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).isLiveEntryEnabled()) {
                    YoutubeLiveReport.reportFixConfusionTimeFail();
                }
                YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setLiveEntryEnabled(false);
                Logger.d("clvsk", "update exception:" + e);
                // An invalidEmbedSetting reason records the hint for the account, turns embedding
                // off and retries with the same object; because the hint is now set, the retry
                // keeps embedding off. Other errors are reported and rethrown.
                if (isInvalidEmbedSetting(e)) {
                    Logger.d("clvsk", "invalid embed setting.");
                    LiveReport.reportLiveEmbedOff();
                    YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext())
                            .setEnabledHintFor(googleAccountName, true);
                    contentDetails.enableEmbed = false;
                    return configureBroadcast(liveBroadcast);
                } else {
                    LiveReport.reportLiveCreateMode("persistent", false, e.getMessage());
                    throw e;
                }
            }
            // On success the live entry flag is cleared, embedding is reported the first time for
            // each account, and the server's copy replaces the local one.
            if (broadcast != null) {
                if (YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).isLiveEntryEnabled()) {
                    YoutubeLiveReport.reportFixConfusionTimeSuccess();
                }
                YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setLiveEntryEnabled(false);
                if (!YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).isEnabledHintFor(googleAccountName)) {
                    LiveReport.reportLiveEmbedOn();
                    YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setEnabledHintFor(googleAccountName, true);
                }
                liveBroadcast = broadcast;
            } else {
                if (YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).isLiveEntryEnabled()) {
                    YoutubeLiveReport.reportFixConfusionTimeFail();
                }
                YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setLiveEntryEnabled(false);
            }
            // Reached after both a non-null and a null update result, so a null result still
            // counts as success here.
            LiveReport.reportLiveCreateMode("persistent", true, null);
            return liveBroadcast;
        }

        private boolean isUltraLowLatency() {
            Logger.d("clvsk", "latencyPreference:" + contentType);
            return "ultraLow".equals(contentType);
        }

        /**
         * True only for a YouTubeJsonResponseException whose wrapped reason is
         * invalidEmbedSetting; any other exception type gives false.
         */
        private boolean isInvalidEmbedSetting(Exception exception) {
            if (exception instanceof YouTubeJsonResponseException) {
                YouTubeJsonResponseException ye = (YouTubeJsonResponseException) exception;
                Logger.d("clvsk", ye.getErrorDetails().getMessage());
                YoutubeErrorWrapper wrapper = new YoutubeErrorWrapper(ye);
                Logger.d("clvsk", "reason:" + wrapper.getReason() + " " + wrapper.getCode() + " " + wrapper.getMessage());
                return "invalidEmbedSetting".equals(wrapper.getReason());
            }
            return false;
        }
    }

    /**
     * Checked error for missing pieces of the broadcast response.
     */
    public static class BroadcastException extends Exception {
        public BroadcastException() {
        }

        /**
         * Creating one with a message reports that message immediately, before it is thrown. The
         * no-argument constructor reports nothing.
         */
        public BroadcastException(String message) {
            super(message);
            LiveReport.reportYoutubeCreateNull(message);
        }
    }

}
