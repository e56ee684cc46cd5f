/*
 * Shows a static special-thanks screen with a title and a back control that closes it; start
 * launches it from a given context.
 */
package com.dorvito.screen.recorder.main.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;

public class ThanksActivity extends BaseActivity {

  public static void start(Context context) {
    context.startActivity(new Intent(context, ThanksActivity.class));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.durec_thanks_activity);
    initViews();
  }

  /**
   * Sets the title text at runtime and wires the back control to finish, which closes this screen
   * and returns to the previous one in the back stack.
   */
  private void initViews() {
    ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_special_thanks);
    findViewById(R.id.durec_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  @Override
  public String getActivityAlias() {
    return "thanks";
  }
}
