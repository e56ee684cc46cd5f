/*
 * Holds the Snippet value type shared with SnippetSeekBarContainer and the three listener
 * interfaces that container calls: selection changes under the center line, center value changes
 * from user scrolls, and slides of the timeline or a handle.
 */
package com.dorvito.screen.recorder.main.videos.edit.ui;

/**
 * The snippet of a SnippetSeekBarContainer and its listeners. Slide types: 0 the timeline itself,
 * 1 the left handle of the selected snippet, 2 its right handle.
 */
public class SnippetSeekBarListeners {

    /** A range on the bar, in bar time (milliseconds). The bar updates start and end in place. */
    public static class Snippet {
        /**
         * Given by the container from 1 upward, unique within that container.
         */
        public long id;
        public long start;
        public long end;
    }

    /** Snippets under the bar's center line are the selected ones. */
    public interface CenterSnippetListener {
        void onSnippetSelected(Snippet snippet);

        /**
         * Called when the snippet leaves the center line, or when it is removed while selected.
         */
        void onSnippetDeselected(Snippet snippet);

        /** The range of a selected snippet changed. */
        default void onSnippetChanged(Snippet snippet) {
        }

        default void onSnippetRemoved(Snippet snippet) {
        }
    }

    /** The user moved the timeline; value is the time under the center line. */
    public interface CenterValueListener {
        void onCenterValueChanged(long value);
    }

    public interface SlideListener {
        /**
         * onSlideStart and onSlideEnd come in pairs for each drag. onSlide carries the center
         * value for type 0, and the moved edge's new time for types 1 and 2.
         */
        void onSlideStart(int type);

        void onSlide(int type, long value);

        void onSlideEnd(int type);
    }
}
