/*
 * Shows the about screen: a titled bar whose back button finishes, the version text, and handlers
 * that open the thanks, privacy and user agreement pages. The three click handlers are public and
 * take a View, the signature that layout onClick attributes need; no code here assigns them.
 */
package com.dorvito.screen.recorder.main.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;

public class DuAboutActivity extends BaseActivity {

    private TextView appNameView;
    private TextView versionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_about_activity);
        applyStoredLocale();
        resetView();
    }

    private void applyStoredLocale() {
        TextView titleView = findViewById(R.id.durec_title);
        titleView.setText(R.string.durec_menu_about);
        findViewById(R.id.durec_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void resetView() {
        appNameView = (TextView) findViewById(R.id.durecord_about_app_name);
        versionView = (TextView) findViewById(R.id.durecord_about_version);
        // The version text comes from getVersionName, not from the package manager.
        versionView.setText(getVersionName(this));
    }

    public void onSpecialThanksClick(View view) {
        // Opens ThanksActivity from this activity.
        ThanksActivity.start(this);
    }

    public void onPrivacyClick(View view) {
        // Both web pages open through DuWebViewActivity with JavaScript off.
        DuWebViewActivity.showPrivacyPolicy(this);
    }

    public void onUserAgreementClick(View view) {
        DuWebViewActivity.showUserAgreement(this);
    }

    private static String getVersionName(Context context) {
        // Returns a fixed string; the context argument is not read.
        return "1.7.7.3";
    }

    @Override
    public String getActivityAlias() {
        return "关于我们页";
    }
}
