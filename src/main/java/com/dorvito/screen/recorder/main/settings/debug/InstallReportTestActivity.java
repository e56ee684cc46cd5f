/*
 * Debug screen with four buttons that send install or activation reports through InstallReporter.
 * Each report uses the text typed in its matching input field, read when the button is clicked.
 */
package com.dorvito.screen.recorder.main.settings.debug;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.install.InstallReporter;

public class InstallReportTestActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText splashInput;
    private EditText bannerImageInput;
    private EditText bannerVideoInput;
    private EditText installInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_debug_installreport_layout);

        // All four buttons share this activity as listener, and onClick tells them apart by view
        // id.
        findViewById(R.id.click_splash).setOnClickListener(this);
        findViewById(R.id.click_banner_img).setOnClickListener(this);
        findViewById(R.id.click_banner_video).setOnClickListener(this);
        findViewById(R.id.button_install).setOnClickListener(this);
        splashInput = (EditText) findViewById(R.id.editText_splash);
        bannerImageInput = (EditText) findViewById(R.id.editText_banner_image);
        bannerVideoInput = (EditText) findViewById(R.id.editText_banner_video);
        installInput = (EditText) findViewById(R.id.editText_install);
    }

    @Override
    public void onClick(View view) {
        // Text is read on each click, so an empty field is passed on as an empty string; ids not
        // listed here fall through to default and do nothing.
        switch (view.getId()) {
            case R.id.click_splash:
                // The three recordInstall calls differ only in the source tag ("splash_ad",
                // "pic_banner", "vid_banner") and the field they read.
                InstallReporter.recordInstall(this, "splash_ad", splashInput.getText().toString());
                break;
            case R.id.click_banner_img:
                InstallReporter.recordInstall(this, "pic_banner", bannerImageInput.getText().toString());
                break;
            case R.id.click_banner_video:
                InstallReporter.recordInstall(this, "vid_banner", bannerVideoInput.getText().toString());
                break;
            case R.id.button_install:
                // Activation uses a separate reporter call and takes only the install field's
                // text.
                InstallReporter.reportActivation(this, installInput.getText().toString());
                break;
            default:
                break;
        }
    }
}
