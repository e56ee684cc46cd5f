/*
 * Reads the current Wi-Fi IPv4 address and network name from WifiManager, used both for display
 * and for binding the transfer server.
 */
package com.dorvito.screen.recorder.main.wifitrans;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.R;

public class WifiInfoHelper {
    public static String getIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // DhcpInfo.ipAddress holds the address with the first octet in the lowest byte.
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        int ipAddress = dhcpInfo.ipAddress;
        return formatIpAddress(ipAddress);
    }

    private static String formatIpAddress(long ipAddress) {
        StringBuffer resultBuffer = new StringBuffer();
        resultBuffer.append(String.valueOf((int) (ipAddress & 0xFF)));
        resultBuffer.append('.').append(String.valueOf((int) (ipAddress >> 8 & 0xFF)));
        resultBuffer.append('.').append(String.valueOf((int) (ipAddress >> 16 & 0xFF)));
        resultBuffer.append('.').append(String.valueOf((int) (ipAddress >> 24 & 0xFF)));
        return resultBuffer.toString();
    }

    /**
     * 获取wifi名称。
     */
    public static String getWifiName(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                String wifiName =info.getSSID();
                // Android reports this placeholder when the SSID cannot be read. This case, a null
                // WifiManager and null connection info all fall back to the localized unknown-name
                // string; any other SSID is returned exactly as reported.
                if (TextUtils.equals(wifiName, "<unknown ssid>")){
                    return context.getString(R.string.durec_unknown_wifi_name);
                }
                return wifiName;
            }
        }
        return context.getString(R.string.durec_unknown_wifi_name);
    }
}
