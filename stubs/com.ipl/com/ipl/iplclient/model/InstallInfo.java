/* Stand-in for the install-attribution SDK com.ipl.iplclient (not served by any registry). */
package com.ipl.iplclient.model;

/**
 * Stand-in for the install-attribution SDK's result (not served by any registry): the referrer
 * the store gave at install and the deep link the install came from.
 */
public class InstallInfo {
    private final String referrer;
    private final String deepLink;

    public InstallInfo(String referrer, String deepLink) {
        this.referrer = referrer;
        this.deepLink = deepLink;
    }

    public String getReferrer() {
        return referrer;
    }

    public String getDeepLink() {
        return deepLink;
    }
}
