/* Stand-in for the GDPR consent SDK com.privacy.checker (not served by any registry). */
package com.privacy.checker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

/**
 * Stand-in for the GDPR consent SDK (not served by any registry). It asks once: the app's layout
 * is shown in a dialog, its "consent_policy" WebView loads the policy page, and the
 * "consent_agree" / "consent_disagree" buttons give the answer; an agreement is remembered.
 */
public class ConsentChecker {
    private static final String PREFS = "privacy_consent";

    public interface Callback {
        void onResult(boolean agreed);
    }

    private final Activity activity;
    private boolean enabled;
    private String policyUrl;
    private int layout;

    private ConsentChecker(Activity activity) {
        this.activity = activity;
    }

    public static boolean hasConsent(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("agreed", false);
    }

    public static ConsentChecker with(Activity activity) {
        return new ConsentChecker(activity);
    }

    /** Off: no question, the answer is yes. */
    public ConsentChecker setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public ConsentChecker setPolicyUrl(String url) {
        this.policyUrl = url;
        return this;
    }

    public ConsentChecker setLayout(int layoutRes) {
        this.layout = layoutRes;
        return this;
    }

    public void request(final Callback callback) {
        if (!enabled) {
            callback.onResult(true);
            return;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        View view = LayoutInflater.from(activity).inflate(layout, null);
        WebView policy = view.findViewById(id("consent_policy"));
        if (policy != null && policyUrl != null) {
            policy.loadUrl(policyUrl);
        }
        view.findViewById(id("consent_agree")).setOnClickListener(v -> answer(dialog, callback, true));
        view.findViewById(id("consent_disagree")).setOnClickListener(v -> answer(dialog, callback, false));
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void answer(Dialog dialog, Callback callback, boolean agreed) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("agreed", agreed).apply();
        dialog.dismiss();
        callback.onResult(agreed);
    }

    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
