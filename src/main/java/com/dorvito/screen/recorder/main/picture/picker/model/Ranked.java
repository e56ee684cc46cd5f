/*
 * Supplies an integer rank; MediaItem and Bucket both implement it.
 */
package com.dorvito.screen.recorder.main.picture.picker.model;

public interface Ranked {
    int getRank();
}
