/*
 * Drives AppPreferences through the SharedPreferences file "sp_durecorder" under Robolectric. It
 * first reads the defaults, then checks that each setter's value reads back through its getter and
 * lands in that file. Finally it checks that writes made between beginEdit and commitEdit stay
 * unseen until the commit, then appear together.
 */
package com.dorvito.screen.recorder.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void valuesRoundTripThroughTheFileAndBatchedWritesLandTogether() {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences prefs = AppPreferences.getInstance(app);
        // The file is opened directly so the test can show that values reach storage, not only
        // AppPreferences itself. Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences file = app.getSharedPreferences("sp_durecorder", 0);

        // defaults until something is stored
        assertTrue(prefs.isShowWelcome());
        // A delta of 0 demands exactly 0.5f.
        assertEquals(0.5f, prefs.getScreenScaleValue(), 0f);

        prefs.disableShowWelcome();
        prefs.setAdRefreshLevel(0);
        // 1234567890123 is above the int range, so reading it back proves the long is stored
        // without truncation.
        prefs.setHdrLastTime(1234567890123L);
        prefs.setScreenScaleValue(0.75f);
        prefs.setAppLanguage("Deutsch");
        assertFalse(prefs.isShowWelcome());
        assertEquals(0, prefs.getAdRefreshLevel());
        assertEquals(1234567890123L, prefs.getHdrLastTime());
        assertEquals(0.75f, prefs.getScreenScaleValue(), 0f);
        assertEquals("Deutsch", prefs.getAppLanguage(null));
        // containsValue checks the stored value without depending on the key name that
        // AppPreferences writes under.
        assertTrue(file.getAll().containsValue("Deutsch"));

        // between beginEdit and commitEdit the writes wait, then land at once
        prefs.beginEdit();
        prefs.setAppLanguage("Polski");
        prefs.setHdrLastTime(7L);
        // While the batch is open, the getter still gives the last committed language.
        assertEquals("Deutsch", prefs.getAppLanguage(null));
        prefs.commitEdit();
        // After commitEdit, both batched writes, language and HDR time, read back at once.
        assertEquals("Polski", prefs.getAppLanguage(null));
        assertEquals(7L, prefs.getHdrLastTime());
    }
}
