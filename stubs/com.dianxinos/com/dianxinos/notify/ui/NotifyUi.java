/* Stand-in for the statistics, service and notify SDKs com.dianxinos (not served by any registry). */
package com.dianxinos.notify.ui;

import com.dianxinos.library.notify.NotifySdk;

/**
 * Stand-in for the notify SDK's UI part (not served by any registry): starting it starts the SDK.
 */
public class NotifyUi {

    public static void init(NotifySdk.Options options) {
        NotifySdk.init(options);
    }
}
