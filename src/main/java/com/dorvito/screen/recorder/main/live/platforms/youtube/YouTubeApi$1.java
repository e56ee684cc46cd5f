package com.dorvito.screen.recorder.main.live.platforms.youtube;

/**
 * Declares no members, so it carries no state or behaviour.
 */
final class YouTubeApi$1 {
}
