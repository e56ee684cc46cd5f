/*
 * Debug screen for testing donation alerts, given a name, an amount and a numeric type. One button
 * packs these into a JSON chat message and sends it over a ChatSocketManager connection. That
 * connection is opened in onCreate and stopped in onDestroy. A second button skips the socket and
 * queues a GoalInfo straight into DonationFloatController. A sample text view also shows colour
 * and size spans.
 */
package com.dorvito.screen.recorder.main.settings.debug;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.donation.goal.GoalInfo;
import com.dorvito.screen.recorder.main.donation.ui.floating.DonationFloatController;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.live.tools.chat.ChatHandler;
import com.dorvito.screen.recorder.main.live.tools.chat.ChatMessageBuilder;
import com.dorvito.screen.recorder.main.live.tools.chat.ChatSocketManager;
import com.dorvito.screen.recorder.ui.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NewMessageRemindActivity extends AppCompatActivity {

    private EditText nameInput;
    private EditText amountInput;
    private EditText typeInput;

    private ChatSocketManager liveConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_debug_newmsg_layout);
        nameInput = (EditText) findViewById(R.id.name);
        amountInput = (EditText) findViewById(R.id.amount);
        typeInput = (EditText) findViewById(R.id.type);
        liveConnection = new ChatSocketManager();
        // The callback returns false, so this screen does not mark incoming chat messages as
        // handled.
        ChatHandler handler = new ChatHandler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        });
        // The connection is started once per activity instance; the send button checks isConnected
        // on every click because the socket may not be up yet.
        liveConnection.start(handler, "2333");
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!liveConnection.isConnected()) {
                    ToastUtils.showLong("not connected");
                } else {
                    // send message
                    String name = nameInput.getEditableText().toString();
                    String amount = amountInput.getEditableText().toString();
                    ChatMessageBuilder builder = new ChatMessageBuilder();

                    JSONObject jObj = new JSONObject();
                    try {
                        // Float.valueOf and Integer.valueOf throw NumberFormatException for an
                        // empty or non-numeric field; that case shows a toast and returns before
                        // anything is sent.
                        jObj.put("amount", Float.valueOf(amount));
                        jObj.put("type", Integer.valueOf(typeInput.getEditableText().toString()));
                        jObj.put("name", name);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NumberFormatException e) {
                        ToastUtils.show("内容填写的有问题");
                        return;
                    }
                    // The message is addressed with uid "donation" and room "1002", carries the
                    // JSON as content, and passes the stored LiveToolsPrefs user id to setType.
                    builder.setUid("donation")
                            .setRoom("1002")
                            .setContent(jObj.toString())
                            .setType(LiveToolsPrefs.getInstance(getApplicationContext()).getUserId());
                    liveConnection.sendMessage(builder.build());
                }
            }
        });

        // Unlike the send button this path needs no connection, so it still works while the socket
        // is down.
        findViewById(R.id.force_use_floating).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                try {
                    String name = nameInput.getEditableText().toString();
                    String amount = amountInput.getEditableText().toString();
                    GoalInfo goalInfo = new GoalInfo();
                    goalInfo.setAmount(Float.valueOf(amount));
                    goalInfo.setType(Integer.valueOf(typeInput.getEditableText().toString()).intValue());
                    // Only types 0, 1 and 3 are queued; e.g. type 2 shows a toast and nothing is
                    // enqueued, and the name is set only after the type passes.
                    if (goalInfo.getType() == 0 || goalInfo.getType() == 1 || goalInfo.getType() == 3) {
                        goalInfo.setName(name);
                        DonationFloatController.enqueue(goalInfo);
                    } else {
                        ToastUtils.show("类型必须是0、1或者3");
                    }
                } catch (NumberFormatException e) {
                    ToastUtils.show("内容填写的有问题");
                }
            }
        });

        TextView testSpan = (TextView) findViewById(R.id.test_span);
        SpannableString spannableString = new SpannableString("1234567890");
        // SPAN_EXCLUSIVE_EXCLUSIVE ends are exclusive, so the colour covers "123" (indices 0..2)
        // and the 1.5x size covers "56" (indices 4..5).
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(com.calrevel.R.color.ic_logo_ad));
        RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.5f);

        spannableString.setSpan(foregroundColorSpan, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(relativeSizeSpan, 4, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        testSpan.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the connection opened in onCreate so it does not outlive the activity.
        liveConnection.stop();
    }
}
