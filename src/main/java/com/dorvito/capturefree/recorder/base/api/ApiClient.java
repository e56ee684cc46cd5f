/*
 * Builds one shared Retrofit instance over an OkHttp client and hands out cached service proxies
 * from it, so each service interface gets one proxy per process. Every call passes through the
 * interceptors in the order they were added. First, the backend placeholder host is rewritten.
 * Next, device and app query parameters and an optional header are added, and one path gets a
 * longer read timeout. Last, any non-2xx response becomes a StatusCodeException carrying its
 * status code and body text. Callbacks are delivered on the main thread through a Handler-backed
 * executor.
 */
package com.dorvito.capturefree.recorder.base.api;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.dianxinos.DXStatService.stat.TokenManager;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.network.GsonProvider;
import com.dorvito.capturefree.recorder.base.appops.CountryUtil;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.live.tools.StatusCodeException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class ApiClient {

    private static ApiClient instance;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Maps each service interface class to the proxy Retrofit made for it; access is guarded by
     * synchronizing on this map in create.
     */
    private static final HashMap<Class, Object> cache = new HashMap<>();

    private static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    private final Retrofit retrofit;

    /**
     * Added interceptors run in sequence, so the header interceptor sees the already rewritten
     * backend URL, and the status-check interceptor, added last, sees the response nearest the
     * network.
     */
    private ApiClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(new BackendUrlInterceptor())
                .addInterceptor(new HeaderInterceptor())
                .addInterceptor(new TimeoutInterceptor())
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS);
        builder.addInterceptor(chain -> {
            try {
                Response resp = chain.proceed(chain.request());
                // isSuccessful is false for any code outside 200 to 299, e.g. 302, 404 or 500.
                if (!resp.isSuccessful()) {
                    ResponseBody body = resp.body();
                    BufferedSource source = body.source();
                    // Pulls the whole body into the source's buffer so it can be read as text;
                    // reading a clone leaves the buffer itself unconsumed. The charset falls back
                    // to UTF-8 when the content type is missing or names none.
                    source.request(Long.MAX_VALUE);
                    Buffer buffer = source.buffer();
                    Charset charset = UTF8;
                    MediaType contentType = body.contentType();
                    if (contentType != null)
                        charset = contentType.charset(UTF8);
                    // For example, a 404 with a JSON body becomes StatusCodeException(404, that
                    // JSON), which Retrofit callers receive as the call's failure instead of as a
                    // normal response.
                    throw new StatusCodeException(resp.code(),
                            buffer.clone().readString(charset));
                }
                return resp;
            } catch (Throwable thrown) {
                // Interceptor.intercept declares only IOException, so sneakyThrow lets
                // StatusCodeException and any other throwable leave unchanged and unwrapped.
                throw sneakyThrow(thrown);
            }
        });
        // Callbacks on the main thread, as Retrofit gives them on a device (it tells one by its VM).
        Handler mainHandler = new Handler(Looper.getMainLooper());
        retrofit = new Retrofit.Builder()
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create(GsonProvider.getGson()))
                .baseUrl(BaseUrls.API)
                .callbackExecutor(mainHandler::post)
                .build();
    }

    /**
     * The lock covers both lookup and insert, so two threads cannot store different proxies for
     * the same class. The unchecked cast holds because only retrofit.create(service) results are
     * stored under that service key.
     */
    public static <T> T create(Class<T> service) {
        synchronized (cache) {
            T ret = (T) cache.get(service);
            if (ret == null) {
                ret = getInstance().retrofit.create(service);
                cache.put(service, ret);
            }
            return ret;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(x)" so the
        // compiler sees the branch end.
        throw (T) thrown;
    }

    /**
     * Sends the service interfaces' absolute https://backend.example URLs to BaseUrls.BACKEND.
     */
    private static class BackendUrlInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            // Only requests whose host matches the placeholder exactly are rewritten; every other
            // request passes through untouched.
            if (!"backend.example".equals(request.url().host())) {
                return chain.proceed(request);
            }
            HttpUrl backend = HttpUrl.get(BaseUrls.BACKEND);
            // Keeps the path, query and fragment of the original URL and replaces only its scheme,
            // host and port with those of BaseUrls.BACKEND.
            HttpUrl url = request.url().newBuilder()
                    .scheme(backend.scheme()).host(backend.host()).port(backend.port()).build();
            return chain.proceed(request.newBuilder().url(url).build());
        }
    }

    private static class HeaderInterceptor implements Interceptor {
        private String dpi;
        private String width;
        private String height;
        private String androidId;

        /**
         * Screen height, width, density and the Android ID are read once, when the client is
         * built. Later display or orientation changes are not reflected in the parameters.
         */
        public HeaderInterceptor() {
            Context context = DuRecorderApplication.getAppContext();
            Display defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            defaultDisplay.getMetrics(outMetrics);
            height = String.valueOf(outMetrics.heightPixels);
            width = String.valueOf(outMetrics.widthPixels);
            dpi = Integer.toString(outMetrics.densityDpi);
            androidId = getAndroidId(context);
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Context context = DuRecorderApplication.getAppContext();
            Request request = chain.request();
            // Scheme and host are set back to their current values, so the builder only gains the
            // query parameters added below.
            HttpUrl.Builder urlBuilder = request.url().newBuilder()
                    .scheme(request.url().scheme()).host(request.url().host());

            urlBuilder.addQueryParameter("h", height);
            urlBuilder.addQueryParameter("w", width);
            urlBuilder.addQueryParameter("model", Build.MODEL);
            urlBuilder.addQueryParameter("vendor", Build.MANUFACTURER);
            urlBuilder.addQueryParameter("sdk", String.valueOf(Build.VERSION.SDK_INT));
            urlBuilder.addQueryParameter("dpi", dpi);
            urlBuilder.addQueryParameter("sv", "1.0.0");
            urlBuilder.addQueryParameter("svn", "V1.0.0");
            urlBuilder.addQueryParameter("pkg", "com.dorvito.capturefree.recorder");
            urlBuilder.addQueryParameter("v", String.valueOf(100118));
            urlBuilder.addQueryParameter("vn", "1.7.7.3");
            urlBuilder.addQueryParameter("lc", com.dianxinos.DXStatService.stat.c_2.a(context));
            String token = TokenManager.getToken(context);
            try {
                // The token is encoded by hand and added with addEncodedQueryParameter, so OkHttp
                // does not encode it a second time.
                urlBuilder.addEncodedQueryParameter("tk", URLEncoder.encode(token, "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                throw sneakyThrow(ex);
            }
            urlBuilder.addQueryParameter("os", "android");
            String op = CountryUtil.getNetworkMcc(context);
            // The "op" parameter is left out when getNetworkMcc returns null or an empty string.
            if (!TextUtils.isEmpty(op)) {
                urlBuilder.addQueryParameter("op", op);
            }
            urlBuilder.addQueryParameter("locale", context.getString(R.string.durec_current_language));

            urlBuilder.addQueryParameter("ntt", com.dianxinos.DXStatService.a.a_2.s(context));
            urlBuilder.addQueryParameter("aid", androidId);

            // The method and body are carried over unchanged; only the URL and possibly the header
            // differ from the incoming request.
            Request.Builder builder = request.newBuilder().method(request.method(), request.body())
                    .url(urlBuilder.build());

            // Read from prefs on every request, so a value stored later takes effect without
            // rebuilding the client. The header is set only when the value is non-empty.
            String bduss = LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getSsudb();
            if(!TextUtils.isEmpty(bduss)) {
                builder.header("bduss", bduss);
            }
            return chain.proceed(builder.build());
        }

    }

    /**
     * Reads the ANDROID_ID secure setting through the context's content resolver; UrlBuilder also
     * calls this.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private class TimeoutInterceptor implements Interceptor {

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            // Matching uses contains on the decoded path, so any path with that segment, such as
            // "/v1/live/multi/start", gets the longer read timeout. All other paths keep the 15
            // second client default.
            String path = request.url().url().getPath();
            // Starting a multi-platform live stream gets a 120 second timeout.
            Interceptor.Chain requestChain = path.contains("/live/multi/start") ?
                    chain.withReadTimeout(120, TimeUnit.SECONDS) :
                    chain;

            return requestChain.proceed(request);
        }
    }
}
