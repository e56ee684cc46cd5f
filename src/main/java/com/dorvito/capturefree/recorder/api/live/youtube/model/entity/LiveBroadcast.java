/*
 * Models a live broadcast as an id with three optional sections, snippet, status and
 * contentDetails, and renders the whole tree as multi-line text for logging. Each nested toString
 * writes its own labelled block, and LiveBroadcast.toString joins them with dashed separators.
 * ContentDetails in turn appends its MonitorStream block. Each level skips a null child but still
 * prints the separators around it, so the output keeps the same layout whether or not a section is
 * present.
 */
package com.dorvito.capturefree.recorder.api.live.youtube.model.entity;

public final class LiveBroadcast {
    public String id;

    public Snippet snippet;

    public Status status;

    public ContentDetails contentDetails;

    /**
     * StringBuilder.append writes null String fields as the text null. A broadcast with only an id
     * prints the id, then three separators with empty sections between them.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("[LiveBroadcast]:")
                .append("\n").append("id : ").append(id).append("\n")
                .append("-----------").append("\n");
        if (snippet != null) {
            result.append(snippet.toString());
        }
        result.append("\n")
                .append("-----------").append("\n");
        if (status != null) {
            result.append(status.toString());
        }
        result.append("\n").append("-----------").append("\n");
        if (contentDetails != null) {
            result.append(contentDetails.toString());
        }

        return result.toString();
    }

    /**
     * Scheduled start and end times stay as unparsed strings.
     */
    public static class Snippet {
        public String title;
        public String channelId;
        public String description;
        public Thumbnails thumbnails;
        public String scheduledStartTime;
        public String scheduledEndTime;
        public String liveChatId;

        /**
         * thumbnails is appended as an object, so it expands into the multi-line Thumbnails text
         * inside this block, or prints null when absent.
         */
        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            result.append("[snippet]:")
                    .append("\n").append("title : ").append(title).append("\n")
                    .append("channelId : ").append(channelId).append("\n")
                    .append("description : ").append(description).append("\n")
                    .append("thumbnails : ").append(thumbnails).append("\n")
                    .append("scheduledStartTime : ").append(scheduledStartTime).append("\n")
                    .append("scheduledEndTime : ").append(scheduledEndTime).append("\n")
                    .append("liveChatId : ").append(liveChatId);

            return result.toString();
        }

    }

    public static class Status {
        public String privacyStatus;
        public String lifeCycleStatus;
        public String recordingStatus;

        /**
         * Prints lifeCycleStatus before privacyStatus, which differs from the order the fields are
         * declared in.
         */
        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();

            result.append("[Status]:")
                    .append("\n").append("lifeCycleStatus : ").append(lifeCycleStatus).append("\n")
                    .append("privacyStatus : ").append(privacyStatus).append("\n")
                    .append("recordingStatus : ").append(recordingStatus);

            return result.toString();
        }

    }

    public static class ContentDetails {
        public String boundStreamId;
        public boolean enableEmbed;
        public boolean enableDvr;
        public boolean enableContentEncryption;
        public boolean startWithSlate;
        public boolean recordFromStart;
        public MonitorStream monitorStream;
        public String closedCaptionsType;
        public String latencyPreference;

        /**
         * Prints the flags and the latency preference, then a long separator, followed by the
         * MonitorStream block when one is present. closedCaptionsType is not part of the output.
         */
        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();

            result.append("[ContentDetails]:")
                    .append("\n").append("boundStreamId : ").append(boundStreamId).append("\n")
                    .append("enableEmbed : ").append(enableEmbed).append("\n")
                    .append("enableDvr : ").append(enableDvr).append("\n")
                    .append("enableContentEncryption : ").append(enableContentEncryption).append("\n")
                    .append("startWithSlate : ").append(startWithSlate).append("\n")
                    .append("recordFromStart : ").append(recordFromStart).append("\n")
                    .append("latencyPreference : ").append(latencyPreference)
                    .append("\n").append("---------------------").append("\n");
            if (monitorStream != null) {
                result.append(monitorStream.toString());
            }
            return result.toString();
        }

        public static class MonitorStream {
            public boolean enableMonitorStream;
            public int broadcastStreamDelayMs;
            public String embedHtml;

            /**
             * The last line carries no trailing newline, so whatever the caller appends next
             * starts right after embedHtml.
             */
            @Override
            public String toString() {
                StringBuilder result = new StringBuilder();
                result.append("[MonitorStream]:")
                        .append("\n").append("enableMonitorStream : ").append(enableMonitorStream)
                        .append("\n").append("broadcastStreamDelayMs : ").append(broadcastStreamDelayMs)
                        .append("\n").append("embedHtml : ").append(embedHtml);
                return result.toString();
            }
        }
    }

}
