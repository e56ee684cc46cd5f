/*
 * Describes a live stream only through its CDN section, whose ingestion info holds an ingestion
 * address and a stream name as plain strings.
 */
package com.dorvito.capturefree.recorder.api.live.youtube.model.entity;

public final class LiveStream {

    public Cdn cdn;

    public static final class Cdn {
        public IngestionInfo ingestionInfo;

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();

            result.append("[LiveStreamInfo]").append("\n")
                    .append("format : ");

            return super.toString();
        }

        public static final class IngestionInfo {
            public String ingestionAddress;
            public String streamName;

        }
    }

}
