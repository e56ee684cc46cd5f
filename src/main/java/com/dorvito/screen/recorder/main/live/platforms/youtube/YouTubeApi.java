/*
 * Wraps synchronous YouTube Data API calls for live streaming, live chat, comments, subscriptions
 * and channels as static helpers that return plain values. Almost every method gets the shared
 * service from YoutubeClient.getApi(), runs one Retrofit call with execute() on the calling
 * thread, and reads the typed response body. Most treat HTTP 200 with a non-null body as success.
 * Any other status becomes a YouTubeJsonResponseException built by parseError from the status code
 * and error body. An IOException is rethrown unchanged through sneakyThrow, so callers see no
 * checked exceptions. stopStreaming chains the status read and the transition call, and
 * formatSuperChatMessage builds chat text without touching the network.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube;

import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.api.YoutubeClient;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.ChannelRef;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.CommentList;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.LiveBroadcast;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.LiveBroadcastList;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.LiveStream;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.LiveStreamList;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Video;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.VideoListResponse;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.VideoPage;
import com.dorvito.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonResponseException;
import com.dorvito.screen.recorder.utils.Logger;

import retrofit2.Response;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class YouTubeApi {

    /**
     * Get the broadcast status
     *
     * @return broadcast status
     */
    public static String getBroadcastStatus(String id) {
        try {
            // The "id,status" part asks only for the id and status sections, which is enough to
            // read lifeCycleStatus.
            final Response<LiveBroadcast.Status> response = YoutubeClient
                    .getApi().getLiveBroadcast("id,status", null, id).execute();
            LiveBroadcast.Status lbr = response.body();
            // Both checks are needed: Retrofit leaves body() null for a non-2xx reply, and a 200
            // with an empty body is also treated as a failure rather than returning null.
            if (response.code() == HttpURLConnection.HTTP_OK && lbr != null) {
                return lbr.lifeCycleStatus;
            } else {
                // The method declares no checked exceptions, so this exception must be unchecked;
                // parseError turns the status code and error body into its detail.
                throw new YouTubeJsonResponseException(
                        YouTubeJsonResponseException.parseError(response.code(), response.errorBody()));
            }
        } catch (final IOException e) {
            // sneakyThrow rethrows the same IOException without wrapping it; the leading throw
            // only tells the compiler that this path ends here.
            throw sneakyThrow(e);
        }
    }

    /**
     * Transition the broadcast and get its status
     *
     * @return broadcast status
     */
    public static String getBroadcastStatusWithPart(String id, String part) {
        try {
            // part is the target state of the transition (stopStreaming passes "complete").
            // "status" is requested so the reply carries the new lifeCycleStatus.
            final Response<LiveBroadcast.Status> response = YoutubeClient
                    .getApi().transitionLiveBroadcast(id, part, "status", null).execute();
            LiveBroadcast.Status lbr = response.body();
            if (response.code() == HttpURLConnection.HTTP_OK && lbr != null) {
                return lbr.lifeCycleStatus;
            } else {
                throw new YouTubeJsonResponseException(
                        YouTubeJsonResponseException.parseError(response.code(), response.errorBody()));
            }
        } catch (final IOException e) {
            throw sneakyThrow(e);
        }
    }


    /**
     * Get the stream ingestion info
     *
     * @param id live stream id
     * @return stream name and ingestion address
     */
    public static String[] getStreamIngestionInfo(String id) {
        try {
            // The fields filter trims the reply to cdn.ingestionInfo's streamName and
            // ingestionAddress, and only the first listed stream is read.
            final Response<LiveStreamList> response = YoutubeClient.getApi().listLiveStreams(id,
                    "cdn", "items(cdn(ingestionInfo(streamName,ingestionAddress)))").execute();
            LiveStream lsr = response.body().items.get(0);
            if (response.code() == HttpURLConnection.HTTP_OK && lsr.cdn.ingestionInfo != null) {
                // Callers index the array by position: [0] is the stream name and [1] is the
                // ingestion address.
                return new String[]{lsr.cdn.ingestionInfo.streamName, lsr.cdn.ingestionInfo.ingestionAddress};
            } else {
                throw new YouTubeJsonResponseException(YouTubeJsonResponseException
                        .parseError(response.code(), response.errorBody()));
            }
        } catch (final IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Get the live chat id of the first listed live broadcast
     *
     * @return live chat id
     */
    public static String getLiveChatId() {
        try {
            // The fields filter limits each item to its id and snippet.liveChatId, so nothing else
            // in the broadcast is filled in.
            final Response<LiveBroadcastList> response = YoutubeClient.getApi().listLiveBroadcasts
                    ("id,snippet", "items(id, snippet(liveChatId))", "persistent", true).execute();
            LiveBroadcastList lbr = response.body();
            if (response.code() == HttpURLConnection.HTTP_OK && lbr != null) {
                // Only the first broadcast in the list is used; its chat id is what
                // getLiveChatMessages and sendChatMessage take.
                return lbr.items.get(0).snippet.liveChatId;
            } else {
                throw new YouTubeJsonResponseException(
                        YouTubeJsonResponseException.parseError(response.code(), response.errorBody()));
            }
        } catch (final IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Get the messages on your live chat
     *
     * @param liveChatId live chat id
     * @param pageToken  page token to obtain messages
     * @return messages on your live chat
     */
    public static VideoPage getLiveChatMessages(String liveChatId, String pageToken) {
        // The map carries the optional request values. pageToken is added only when non-empty, so
        // a null or "" token on the first poll sends no token at all.
        final HashMap<String, String> headers = new HashMap<>();
        if (!TextUtils.isEmpty(pageToken)) {
            headers.put("pageToken", pageToken);
        }
        // liveChatId is always added, even when pageToken was skipped.
        headers.put("liveChatId", liveChatId);

        try {
            // The fields filter keeps each message's author details and snippet, plus
            // nextPageToken, pageInfo and pollingIntervalMillis, so the returned page holds what
            // the next poll needs.
            final Response<VideoPage> response = YoutubeClient.getApi().listLiveChatMessages(
                    "snippet,authorDetails",
                    "items(id,authorDetails(channelId,displayName,isChatModerator,isChatOwner,isChatSponsor,profileImageUrl),snippet(displayMessage,superChatDetails,publishedAt)),nextPageToken,pageInfo(totalResults,resultsPerPage),pollingIntervalMillis",
                    headers
            ).execute();
            VideoPage lcm = response.body();
            if (response.code() == HttpURLConnection.HTTP_OK && lcm != null) {
                return lcm;
            } else {
                throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError
                        (response.code(), response.errorBody()));
            }
        } catch (final IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Send text message to your live chat
     *
     * @param liveChatId   live chat id
     * @param messageToKey message text
     * @return message sent by you
     */
    public static Video sendChatMessage(String liveChatId,
                                        String messageToKey) {
        try {
            Video video = new Video();
            Video.VideoSnippet listTime = new Video.VideoSnippet();
            video.snippet = listTime;
            listTime.liveChatId = liveChatId;
            // "textMessageEvent" marks a plain text message, and the text itself goes in
            // textMessageDetails.messageText.
            listTime.type = "textMessageEvent";
            video.snippet.textMessageDetails = new Video.VideoSnippet.VideoThumbnails();
            video.snippet.textMessageDetails.messageText = messageToKey;
            // Only the snippet is filled in, so "snippet" is the only part sent and returned.
            final Response<Video> response = YoutubeClient.getApi().insertLiveChatMessage("snippet", video).execute();
            Video recordingId = response.body();
            if (response.code() == HttpURLConnection.HTTP_OK && recordingId != null) {
                return recordingId;
            } else {
                throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError
                        (response.code(), response.errorBody()));
            }
        } catch (final IOException e) {
            throw sneakyThrow(e);
        }
    }


    /**
     * Delete chat message
     *
     * @param id message id
     */
    public static void deleteChatMessage(String id) {
        try {
            // The response is not inspected: a non-2xx status returns normally, and only a
            // transport IOException is rethrown.
            YoutubeClient.getApi().deleteLiveChatMessage(id)
                    .execute();
        } catch (final IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Format super chat message with super chat message, author and segments
     *
     * @param message        super chat message
     * @param author         author
     * @param segmentDetails super chat details
     * @return format super chat message
     */
    public static String formatSuperChatMessage(String message, Video.VideoStatus author,
                                                Video.VideoSnippet.Localized segmentDetails) {
        // Example: localizedTitle "$5.00", privacyStatus "Viewer", madeForKids and embeddable
        // true, message "hi" gives "$5.00SUPERCHAT RECEIVED FROM Viewer (OWNER, SPONSOR): hi".
        final StringBuilder formattedMessage = new StringBuilder();
        if (segmentDetails != null) {
            final String amount = segmentDetails.localizedTitle;
            // The amount is appended with no separator, so the label follows it directly.
            formattedMessage.append(amount);
            formattedMessage.append("SUPERCHAT RECEIVED FROM ");
        }
        if (author != null) {
            // privacyStatus is appended as the author's display text.
            formattedMessage.append(author.privacyStatus);
            final List<String> segments = new ArrayList<>();
            // The flags map in this fixed order: madeForKids to OWNER, publicStatsViewable to
            // MODERATOR, embeddable to SPONSOR.
            if (author.madeForKids) {
                segments.add("OWNER");
            }
            if (author.publicStatsViewable) {
                segments.add("MODERATOR");
            }
            if (author.embeddable) {
                segments.add("SPONSOR");
            }
            // When no flag is set, the parentheses are left out entirely.
            if (segments.size() > 0) {
                formattedMessage.append(" (");
                // The separator starts empty and becomes ", " after the first label, so commas
                // appear only between labels.
                String seperator = "";
                for (String segment : segments) {
                    formattedMessage.append(seperator).append(segment);
                    seperator = ", ";
                }
                formattedMessage.append(")");
            }
        }
        // A null or empty message adds no ": " suffix, so the text can end right after the author
        // or the amount.
        if (message != null && !message.isEmpty()) {
            formattedMessage.append(": ").append(message);
        }
        return formattedMessage.toString();
    }

    /**
     * Get the last live broadcast in the list
     */
    public static LiveBroadcast getLatestBroadcast() {
        try {
            final com.dorvito.capturefree.recorder.donate.api.YouTubeApi service = YoutubeClient.getApi();
            // All four parts are requested and no fields filter is set, so whole broadcast objects
            // come back.
            final Response<LiveBroadcastList> response = service.listLiveBroadcasts
                    ("id,snippet,contentDetails,status", null, "persistent",
                            true).execute();
            LiveBroadcastList lbl = response.body();
            if (response.code() == HttpURLConnection.HTTP_OK) {
                LiveBroadcast obtained = null;
                // Each pass overwrites obtained, so the last listed item wins. For items [A, B,
                // C], C is returned. A null body or empty list returns null, so a 200 without a
                // body yields null instead of throwing.
                if (lbl != null && lbl.items != null) {
                    for (LiveBroadcast liveBroadcast : lbl.items) {
                        obtained = liveBroadcast;
                    }
                }
                return obtained;
            }
            // Reached only for a non-200 status.
            throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError(response.code(), response.errorBody()));
        } catch (final IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Sends the caller's broadcast with the same four parts getLatestBroadcast reads, so an object
     * fetched there can be edited and sent back. Returns the server's copy, not the argument.
     */
    public static LiveBroadcast updateBroadcast(LiveBroadcast broadcast) {
        try {
            com.dorvito.capturefree.recorder.donate.api.YouTubeApi youTubeApi = YoutubeClient.getApi();
            Response<LiveBroadcast> response = youTubeApi.updateLiveBroadcast("id,snippet,contentDetails,status", null, broadcast).execute();
            LiveBroadcast body = response.body();
            // A non-200 status or a missing body throws before the success log line runs.
            if (response.code() != HttpURLConnection.HTTP_OK || body == null) {
                throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError(response.code(), response.errorBody()));
            }
            Logger.log("YouTubeApi", "After update live : " + body.toString());
            return body;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Get concurrent viewers
     *
     * @param id broadcast id
     * @return concurrent viewers
     */
    public static BigInteger getConcurrentViewers(String id) {
        try {
            final com.dorvito.capturefree.recorder.donate.api.YouTubeApi service = YoutubeClient.getApi();
            final BigInteger concurrentViewers;
            // Arguments are video id, part and fields filter; the filter keeps only
            // liveStreamingDetails.concurrentViewers.
            final Response<VideoListResponse> response = service.listVideos(
                    id,
                    "liveStreamingDetails",
                    "items(liveStreamingDetails(concurrentViewers))"
            ).execute();
            VideoListResponse vlr = response.body();
            if (response.code() == HttpURLConnection.HTTP_OK && vlr != null) {
                // Each level is checked, so a reply with no items or no liveStreamingDetails gives
                // zero instead of failing.
                if (vlr.items != null && !vlr.items.isEmpty()
                        && vlr.items.get(0) != null && vlr.items.get(0).liveStreamingDetails != null) {
                    // BigInteger parses the decimal string as sent; for example, "1520" becomes
                    // 1520.
                    concurrentViewers = new BigInteger(vlr.items.get(0).liveStreamingDetails.concurrentViewers);
                } else {
                    concurrentViewers = new BigInteger("0");
                }
                return concurrentViewers;
            } else {
                throw new YouTubeJsonResponseException(
                        YouTubeJsonResponseException.parseError(response.code(), response.errorBody()));
            }
        } catch (final IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Stop streaming
     *
     * @param id broadcast id
     */
    public static void stopStreaming(String id) {
        // The status is fetched first only for this log line. The call sits outside the try, so if
        // it throws, the transition below is never attempted.
        Logger.log("YouTubeApi", "stop streaming,broadcast id:" + id + " \n status:" + YouTubeApi.getBroadcastStatus(id));
        try {
            // Any exception from the transition is swallowed, so stopStreaming returns normally
            // whether or not the broadcast reached "complete".
            YouTubeApi.getBroadcastStatusWithPart(id, "complete");
        } catch (Exception ignored) {
        }
    }

    /**
     * Insert a comment thread and return its top-level comment
     */
    public static com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Broadcast createLiveStream(String title, String resolution) {
        try {
            com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Broadcast.BroadcastSnippet broadcastSnippet = new com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Broadcast.BroadcastSnippet();
            // title is stored as videoId and resolution as textOriginal.
            broadcastSnippet.videoId = title;
            broadcastSnippet.textOriginal = resolution;
            com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Broadcast target = new com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Broadcast();
            target.snippet = broadcastSnippet;
            com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Resource.ResourceDetail resourceDetail = new com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Resource.ResourceDetail();
            // The Broadcast is nested as topLevelComment inside a ResourceDetail, which becomes
            // the Resource's snippet.
            resourceDetail.topLevelComment = target;
            com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Resource parent = new com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Resource();
            parent.snippet = resourceDetail;
            final Response<com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Resource> response = YoutubeClient.getApi().insertCommentThread("snippet", parent).execute();
            com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Resource ls = response.body();
            if (response.code() == HttpURLConnection.HTTP_OK && ls != null) {
                // Only the inner top-level comment from the server's reply is returned, not the
                // whole Resource.
                return ls.snippet.topLevelComment;
            } else {
                throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError
                        (response.code(), response.errorBody()));
            }
        } catch (final IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Insert a comment
     *
     * @return the inserted comment
     */
    public static com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Broadcast createLiveBroadcast(String title,
                                                                                                                    String privacyStr) {
        try {
            com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Broadcast.BroadcastSnippet broadcastSnippet = new com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Broadcast.BroadcastSnippet();

            // privacyStr becomes the comment text and title becomes parentId.
            broadcastSnippet.textOriginal = privacyStr;
            broadcastSnippet.parentId = title;

            com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Broadcast target = new com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Broadcast();
            target.snippet = broadcastSnippet;

            // Sent through insertComment with part "snippet", the only part filled in.
            final Response<com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Broadcast> response = YoutubeClient.getApi().insertComment("snippet", target).execute();
            com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Broadcast recordingId = response.body();
            if (response.code() == HttpURLConnection.HTTP_OK && recordingId != null) {
                return recordingId;
            } else {
                throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError
                        (response.code(), response.errorBody()));
            }
        } catch (final IOException e) {
            throw sneakyThrow(e);
        }

    }

    /**
     * Sends deleteComment with the given id. As in deleteChatMessage, the response is not checked,
     * and only an IOException is rethrown.
     */
    public static void deleteBroadcast(String broadcastId) {
        try {
            YoutubeClient.getApi().deleteComment(broadcastId)
                    .execute();
        } catch (final IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Inserts a live chat moderator: videoId becomes snippet.liveChatId and description becomes
     * moderatorDetails.channelId. Returns the new record's id, or null on any failure.
     */
    public static String createPlaylist(String videoId, String description) {
        ChannelRef channelRef = new ChannelRef();
        channelRef.snippet = new ChannelRef.ChannelSnippet();
        channelRef.snippet.liveChatId = videoId;
        channelRef.snippet.moderatorDetails = new ChannelRef.ChannelSnippet.Thumbnail();
        channelRef.snippet.moderatorDetails.channelId = description;

        try {
            // The part string is passed with its space, "id, snippet", as written.
            final Response<ChannelRef> response = YoutubeClient.getApi().insertLiveChatModerator("id, snippet", channelRef).execute();
            ChannelRef rv = response.body();
            if (response.code() != HttpURLConnection.HTTP_OK || rv == null) {
                // Unlike most methods here, a non-200 status or empty body returns null instead of
                // throwing.
                return null;
            }
            return rv.id;
        } catch (IOException e) {
            // The IOException is printed and swallowed, so callers only see null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a resource whose snippet.resourceId points at the given channel id and sends it
     * through updateSubscription. Returns the server's copy on 200, otherwise throws.
     */
    public static com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Comment createChannel(String achievementImageURL) {
        try {
            com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Comment comment = new com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Comment();
            com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Comment.CommentSnippet channelSubscription = new com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Comment
                    .CommentSnippet();
            channelSubscription.resourceId = new com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Comment.CommentSnippet.Author();
            // kind "youtube#channel" marks resourceId as a channel reference, so channelId is read
            // as a channel.
            channelSubscription.resourceId.kind = "youtube#channel";
            channelSubscription.resourceId.channelId = achievementImageURL;
            comment.snippet = channelSubscription;

            final Response<com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Comment> response = YoutubeClient.getApi().updateSubscription("snippet", null, comment).execute();
            com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Comment rv = response.body();
            if (response.code() == HttpURLConnection.HTTP_OK && rv != null) {
                return rv;
            } else {
                throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError
                        (response.code(), response.errorBody()));
            }
        } catch (final IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static void deleteSubscription(String id) {
        try {
            Response<Object> response = YoutubeClient.getApi().deleteSubscription(id)
                    .execute();
            // Only 204 counts as success here; any other code, 200 included, throws.
            if (response.code() == HttpURLConnection.HTTP_NO_CONTENT) {
                Logger.log("YouTubeApi", "Success to delete subscription.");
            } else {
                throw new YouTubeJsonResponseException(YouTubeJsonResponseException
                        .parseError(response.code(), response.errorBody()));
            }
        } catch (final IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Get my subscriptions to the given channel
     *
     * @return subscriptions to the given channel
     */
    public static List<com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Comment> getSubscriptionsForChannel(String channelId) {
        try {
            final HashMap<String, String> headers = new HashMap<>();
            // "mine" together with forChannelId narrows the list to the signed-in user's
            // subscriptions to that one channel.
            headers.put("mine", "true");
            headers.put("forChannelId", channelId);
            final Response<CommentList> response = YoutubeClient.getApi().listSubscriptions(
                    "snippet",
                    null,
                    headers
            ).execute();
            CommentList lsr = response.body();
            if (response.code() == HttpURLConnection.HTTP_OK && lsr != null) {
                return lsr.items;
            } else {
                throw new YouTubeJsonResponseException(YouTubeJsonResponseException
                        .parseError(response.code(), response.errorBody()));
            }
        } catch (final IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Get my channel
     *
     * @return first channel of the channel list response
     */
    public static com.dorvito.capturefree.recorder.api.live.youtube.model.entity.ItemList.Item getMyChannel() {
        try {
            final HashMap<String, String> headers = new HashMap<>();
            // "mine" lists the signed-in user's channels, and only the first item is returned.
            headers.put("mine", "true");
            final Response<com.dorvito.capturefree.recorder.api.live.youtube.model.entity.ItemList> response = YoutubeClient.getApi().listChannels(
                    "snippet",
                    headers
            ).execute();
            com.dorvito.capturefree.recorder.api.live.youtube.model.entity.ItemList lsr = response.body();
            if (response.code() == HttpURLConnection.HTTP_OK && lsr != null) {
                return lsr.items.get(0);
            } else {
                throw new YouTubeJsonResponseException(YouTubeJsonResponseException
                        .parseError(response.code(), response.errorBody()));
            }
        } catch (final IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static void prepareFile(String tchMessage, String user, String usricImgURL) {
        final File file = new File(usricImgURL);
    }

    /**
     * Get subscriber count
     *
     * @return subscriber count
     */
    public static int getSubscriberCount() {
        try {
            final HashMap<String, String> headers = new HashMap<>();
            // With maxResults "1" and part "id", at most one item is fetched. Only
            // pageInfo.totalResults is read, so the item list itself is not used.
            headers.put("maxResults", "1");
            headers.put("mySubscribers", "true");
            final Response<CommentList> response = YoutubeClient.getApi().listSubscriptions(
                    "id",
                    null,
                    headers
            ).execute();
            CommentList lsr = response.body();
            if (response.code() == HttpURLConnection.HTTP_OK && lsr != null) {
                // The count comes from totalResults, not the item list: a reply with one item and
                // totalResults 342 returns 342.
                return lsr.pageInfo.totalResults;
            } else {
                throw new YouTubeJsonResponseException(YouTubeJsonResponseException
                        .parseError(response.code(), response.errorBody()));
            }
        } catch (final IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads enableEmbed from the first persistent broadcast's contentDetails; the fields filter
     * strips everything else. A non-200 status or missing body throws.
     */
    public static boolean isEmbedEnabled() {
        try {
            com.dorvito.capturefree.recorder.donate.api.YouTubeApi api = YoutubeClient.getApi();
            Response<LiveBroadcastList> response = api.listLiveBroadcasts("contentDetails", "items(contentDetails(enableEmbed))", "persistent", true).execute();
            LiveBroadcastList broadcastList = response.body();
            if (response.code() == HttpURLConnection.HTTP_OK && broadcastList != null) {
                return broadcastList.items.get(0).contentDetails.enableEmbed;
            }
            throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError(response.code(), response.errorBody()));
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Fetches one page of the user's recent subscribers with subscriberSnippet. The whole
     * CommentList is returned so the caller can read paging data from it for the next call.
     */
    public static CommentList getRecentSubscribers(String pageToken, long maxResults) {
        try {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("myRecentSubscribers", "true");
            // As in getLiveChatMessages, an empty or null pageToken is left out, so the first call
            // asks for no particular page.
            if (!TextUtils.isEmpty(pageToken)) {
                headers.put("pageToken", pageToken);
            }
            // The long is sent as its decimal text; for example, 50 becomes "50".
            headers.put("maxResults", String.valueOf(maxResults));
            final Response<CommentList> response = YoutubeClient.getApi().listSubscriptions(
                    "subscriberSnippet",
                    null,
                    headers
            ).execute();
            CommentList lsr = response.body();
            if (response.code() == HttpURLConnection.HTTP_OK && lsr != null) {
                return lsr;
            } else {
                throw new YouTubeJsonResponseException(YouTubeJsonResponseException
                        .parseError(response.code(), response.errorBody()));
            }
        } catch (final IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Rethrows the given exception unchanged without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown unchanged. At
        // call sites T is inferred as RuntimeException, so no throws clause is required.
        throw (T) thrown;
    }

}
