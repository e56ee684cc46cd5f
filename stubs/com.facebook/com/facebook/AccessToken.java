/* Stand-in for the Facebook login SDK (a sign-in service, not rebuilt). */
package com.facebook;

/**
 * Stand-in for the Facebook login SDK's access token (the SDK is a sign-in service and is not
 * rebuilt): the signed-in user's token and id, kept for the process once a login hands them back.
 */
public final class AccessToken {
    /**
     * Held only in memory here; the SDK also saves the current token across restarts.
     */
    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
