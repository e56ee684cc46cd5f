/*
 * Lifecycle states of an ad; AdMediator sets Idle, Requesting, Filled and Failed.
 */
package com.dorvito.screen.recorder.main.advertisement;

/**
 * 广告状态
 */
public enum AdState {
    Idle,
    Requesting,
    Filled,
    Failed,
    Displayed,
    Impressed,
    Clicked,
}
