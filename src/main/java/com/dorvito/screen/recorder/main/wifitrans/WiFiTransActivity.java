/*
 * Shares the device's recordings over Wi-Fi. While Wi-Fi is connected, the screen starts the
 * shared WiFiTransServer and shows the network name and the http address to open in a browser.
 * Otherwise it shows a tip asking for Wi-Fi and hides both. A connectivity receiver registered in
 * onCreate makes this choice again on every change, and onDestroy stops the server and unregisters
 * the receiver. Leaving through the back key or the title-bar back view first shows a confirmation
 * dialog.
 */
package com.dorvito.screen.recorder.main.wifitrans;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.utils.NetworkUtils;

public class WiFiTransActivity extends BaseActivity {
    private TextView tipsView;
    private TextView ipAddressView;
    private TextView wifiNameView;
    /**
     * Runs on every connectivity broadcast, not only Wi-Fi ones, and simply re-checks Wi-Fi.
     * Calling showSettings again is harmless because the server's start returns early while a
     * server is held.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtils.isWifiConnected(context)) {
                showSettings();
            } else {
                unregisterQuitReceiver();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_wifi_trans);
        applyStoredLocale();
        tipsView = (TextView) findViewById(R.id.wifi_trans_tips);
        ipAddressView = (TextView) findViewById(R.id.wifi_trans_ipadress);
        wifiNameView = (TextView) findViewById(R.id.wifi_trans_wifiname);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered on the application context, so onDestroy must unregister it
        // from that same context. The direct check below sets the first state without waiting for
        // a broadcast.
        getApplicationContext().registerReceiver(wifiReceiver, filter);
        if (NetworkUtils.isWifiConnected(getApplication())) {
            showSettings();
        } else {
            unregisterQuitReceiver();
        }
        Analytics.logKeyValue("wifi_transfer","wifi_enter",null);
    }

    /**
     * Sets the title text and wires the title-bar back view to the same confirmation dialog that
     * the back key opens.
     */
    private void applyStoredLocale() {
        TextView titleView = (TextView) findViewById(R.id.durec_title);
        titleView.setText(R.string.durec_wifi_transfer);
        View backBtn = findViewById(R.id.durec_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetView();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping clears the singleton's server reference, so the next visit to this screen
        // starts a fresh server instead of returning early.
        WiFiTransServer.getInstance().stop();
        getApplicationContext().unregisterReceiver(wifiReceiver);
    }

    @Override
    public void onBackPressed() {
        resetView();
    }

    /**
     * Builds a CustomDialog with a custom smile-icon view. Only the positive button finishes the
     * activity; the negative button and an outside touch just dismiss it, and the screen stays
     * open.
     */
    private void resetView() {
        CustomDialog dialog = new CustomDialog(WiFiTransActivity.this);
        dialog.setShowTitle(false);
        dialog.setShowMessage(false);
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View alertView = inflater.inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView iconView = (ImageView) alertView.findViewById(R.id.emoji_icon);
        iconView.setImageResource(R.drawable.durec_emoji_smile);
        TextView msgView = (TextView) alertView.findViewById(R.id.emoji_message);
        alertView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        // The dialog message is formatted with another string resource as its argument.
        String btnName = getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
        msgView.setText(getString(R.string.durec_wifi_transfer_dialog_msg_new, btnName));
        dialog.setView(alertView);
        dialog.setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // An outside touch dismisses without finishing, and the dismiss listener does nothing.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dialog.show();
    }

    /**
     * Reads the DHCP IP and the SSID, then starts the server on that IP from port 18000. It
     * displays the host and port the server actually holds, because a retry may have moved the
     * port, for example to 18300.
     */
    private void showSettings() {
        tipsView.setText(R.string.durec_wifi_transfer_msg);
        String ipAddress = WifiInfoHelper.getIpAddress(getApplicationContext());
        wifiNameView.setVisibility(View.VISIBLE);
        String wifiName = WifiInfoHelper.getWifiName(getApplicationContext());
        wifiNameView.setText(getString(R.string.durec_wifi_transfer_name, wifiName));
        int port = 18000;
        WiFiTransServer server = WiFiTransServer.getInstance();
        server.start(ipAddress, port);
        ipAddressView.setVisibility(View.VISIBLE);
        // If no server started, getHost gives "" and getPort gives 0, and the text is built from
        // those fallbacks.
        ipAddressView.setText("http://" + server.getHost() + ":" + server.getPort());
    }

    /**
     * Switches the UI to the Wi-Fi-needed tip and hides the address and network name. The receiver
     * stays registered and any running server keeps running.
     */
    private void unregisterQuitReceiver() {
        tipsView.setText(R.string.durec_wifi_transfer_wifi_needed);
        ipAddressView.setVisibility(View.GONE);
        wifiNameView.setVisibility(View.GONE);
    }

    @Override
    public String getActivityAlias() {
        return "WIFI-Trans";
    }
}
