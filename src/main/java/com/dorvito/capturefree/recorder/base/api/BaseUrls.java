package com.dorvito.capturefree.recorder.base.api;

/**
 * The base URLs of the servers the app talks to, read by every client when it builds a request.
 * Each defaults to the code's own host; runs and tests point them at a local server
 * (http://127.0.0.1:port) before the first request.
 */
public class BaseUrls {
    /** The app's API host: ApiClient's base URL and the Volley URLs of UrlBuilder. */
    public static String API = "https://api.service.example";
    /** The app's live chat service (socket.io, ChatSocketManager), on the API host. */
    public static String CHAT = "https://api.service.example";
    /** The backend that the donate.api interfaces name with absolute https://backend.example URLs. */
    public static String BACKEND = "https://backend.example";
    /** The notify SDK's server, which carries the data pipes (remote config). */
    public static String NOTIFY = "https://api.example";
    /** The stats and feedback server. */
    public static String SERVER = "http://server.example";
    /** The YouTube Data API v3. */
    public static String YOUTUBE = "https://www.googleapis.com/youtube/v3/";
    /** Twitch's Kraken API (live.platforms.twitch.TwitchApi). */
    public static String TWITCH = "https://api.twitch.tv/kraken";
    /** Twitch's chat rooms (recent messages of a channel). */
    public static String TWITCH_CHAT = "https://tmi.twitch.tv/api/rooms";
    /** Tamago's web API (live.platforms.tamago.TamagoApi); the login page names this host. */
    public static String TAMAGO = "https://api.tamago.live";
    /** Google's sign-in pages (the YouTube web login). */
    public static String GOOGLE_ACCOUNTS = "https://accounts.google.com";
    /** Twitch's sign-in pages. */
    public static String TWITCH_ID = "https://id.twitch.tv";
    /** Facebook's Graph API (live videos of the Facebook live platform). */
    public static String FACEBOOK_GRAPH = "https://graph.facebook.com/v3.2";
    /** Facebook's sign-in dialog (the login SDK stand-in in stubs/com.facebook). */
    public static String FACEBOOK = "https://www.facebook.com";
}
