/*
 * Empty class with no fields, methods or behaviour of its own.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.api;

public class FbMarker {

}
