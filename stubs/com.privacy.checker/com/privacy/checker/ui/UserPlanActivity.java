/* Stand-in for the GDPR consent SDK com.privacy.checker (not served by any registry). */
package com.privacy.checker.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;

/**
 * Stand-in for the consent SDK's user-experience-plan screen (not served by any registry): the
 * app's layout with a "user_plan_switch" that joins or leaves the plan (kept in the SDK's
 * preferences) and a "user_plan_ok" button that closes the screen.
 */
public class UserPlanActivity extends Activity {
    private static final String PREFS = "privacy_consent";

    public static void start(Context context, int layoutRes) {
        Intent intent = new Intent(context, UserPlanActivity.class).putExtra("layout", layoutRes);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getIntent().getIntExtra("layout", 0));
        CompoundButton planSwitch = findViewById(id("user_plan_switch"));
        planSwitch.setChecked(getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("user_plan", true));
        planSwitch.setOnCheckedChangeListener((button, checked) ->
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("user_plan", checked).apply());
        findViewById(id("user_plan_ok")).setOnClickListener(v -> finish());
    }

    private int id(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }
}
