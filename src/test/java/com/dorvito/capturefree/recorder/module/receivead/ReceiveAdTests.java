/*
 * Helpers the receive-ad tests share: starting StubServer with the account and backend endpoints,
 * marking a session as signed in, and reading what a view tree shows. texts lays the tree out,
 * then walks it depth first, collecting only visible TextViews and skipping hidden subtrees whole.
 * row and the tests' waits are built on texts. next reads the application's start queue, so each
 * call consumes one start.
 */
package com.dorvito.capturefree.recorder.module.receivead;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.picture.PictureTestFiles;
import com.dorvito.stubserver.AccountEndpoints;
import com.dorvito.stubserver.BackendEndpoints;
import com.dorvito.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Shared set-up of the receive-ad tests: the backend stand-in and a signed-in YouTube account. */
public final class ReceiveAdTests {

    private ReceiveAdTests() {
    }

    /** The stand-in server with the sign-in and the program's backend. */
    public static StubServer serve() throws Exception {
        StubServer server = StubServer.start().pointApp();
        AccountEndpoints.register(server);
        BackendEndpoints.register(server);
        return server;
    }

    /** A YouTube account signed in earlier, whose session ("session-1") the backend knows. */
    public static void signIn(StubServer server) {
        LiveTests.signInYouTube();
        server.state.put("account:session-1", "google");
    }

    /** The texts shown under root, laid out as a 1080x1920 screen. */
    public static List<String> texts(View root) {
        PictureTestFiles.layout(root);
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so the recursion stops here.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses are collected too.
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    /** The shown row of the list that holds this text. */
    public static View row(RecyclerView list, String text) {
        // This first call lays the whole list out, so its children are in place before they are
        // searched.
        texts(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child's texts are gathered separately. The first row whose visible text
            // includes the string wins, so a later row with the same text is never returned.
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // An AssertionError makes a missing row fail the test like a failed assert.
        throw new AssertionError("no row " + text);
    }

    /** The text of the latest toast (the app's toasts carry their own view), null before any. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // The message is read from durec_toast_msg inside the toast's own view, so the toast must
        // carry that view.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.durec_toast_msg)).getText().toString();
    }

    /** The next screen the app started, which must be of this class. */
    public static Intent next(Class<?> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
