package com.dorvito.screen.recorder.main.live.platforms.facebook;

/**
 * A final class with only a private constructor, so code outside it cannot create one.
 */
final class FacebookHelperHolder {
   private FacebookHelperHolder() {

   }
}
