package com.dorvito.capturefree.recorder.base.api;

import android.content.Context;
import android.os.Build;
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

import d.aa;
import d.ac;
import d.ad;
import d.t;
import d.u;
import d.v;
import d.x;

import e.e_2;

import f.m;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Shared client for the app's API host. Each service interface gets one proxy, which is built on
 * first use and then cached.
 */
public class ApiClient {

    private static ApiClient instance;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Keyed by service interface and guarded by its own monitor in create.
     */
    private static final HashMap<Class, Object> cache = new HashMap<>();

    private static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    private final m retrofit;

    /**
     * Connect, read and write each get 15 seconds. TimeoutInterceptor can lengthen one call.
     */
    private ApiClient() {
        x.a_2 builder = new x.a_2()
                .a(new HeaderInterceptor())
                .a(new TimeoutInterceptor())
                .c(15, TimeUnit.SECONDS)
                .a(15, TimeUnit.SECONDS)
                .b(15, TimeUnit.SECONDS);
        // A failed response becomes a StatusCodeException holding the status and the whole body
        // text. The body is decoded with its declared charset, or UTF-8 when it declares none.
        builder.a(chain -> {
            try {
                ac resp = chain.a(chain.a());
                if (!resp.c()) {
                    ad body = resp.g();
                    e_2 source = body.source();
                    // Requesting Long.MAX_VALUE bytes buffers the entire body before it is
                    // decoded.
                    source.b(Long.MAX_VALUE);
                    e.c_2 buffer = source.c();
                    Charset charset = UTF8;
                    v contentType = body.contentType();
                    if (contentType != null)
                        charset = contentType.a(UTF8);
                    throw new StatusCodeException(resp.b(),
                            buffer.w().a(charset));
                }
                return resp;
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        });
        retrofit = new m.a_2()
                .a(builder.a())
                .a(f.a.a.a_2.a(GsonProvider.getGson()))
                .a("https://api.service.example")
                .a();
    }

    /**
     * Repeated calls with the same interface return the same proxy. Locking cache keeps two
     * threads from building and storing different proxies.
     */
    public static <T> T create(Class<T> service) {
        synchronized (cache) {
            T ret = (T) cache.get(service);
            if (ret == null) {
                ret = getInstance().retrofit.a(service);
                cache.put(service, ret);
            }
            return ret;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so any Throwable passes through unchanged. The return type exists
        // only so callers can write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

    /**
     * Display size, density and Android ID are read once when the client is built. Later display
     * changes are not picked up.
     */
    private static class HeaderInterceptor implements u {
        private String dpi;
        private String width;
        private String height;
        private String androidId;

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
        public ac intercept(u.a_2 chain) {
            Context context = DuRecorderApplication.getAppContext();
            aa request = chain.a();
            t.a_2 urlBuilder = request.a().p()
                    .a(request.a().c()).d(request.a().g());

            urlBuilder.a("h", height);
            urlBuilder.a("w", width);
            urlBuilder.a("model", Build.MODEL);
            urlBuilder.a("vendor", Build.MANUFACTURER);
            urlBuilder.a("sdk", String.valueOf(Build.VERSION.SDK_INT));
            urlBuilder.a("dpi", dpi);
            urlBuilder.a("sv", "1.0.0");
            urlBuilder.a("svn", "V1.0.0");
            urlBuilder.a("pkg", "com.dorvito.capturefree.recorder");
            urlBuilder.a("v", String.valueOf(100118));
            urlBuilder.a("vn", "1.7.7.3");
            urlBuilder.a("lc", com.dianxinos.DXStatService.stat.c_2.a(context));
            String token = TokenManager.getToken(context);
            // UTF-8 is always available on Java, so this catch is not expected to run. If it does,
            // the exception is rethrown unwrapped.
            try {
                urlBuilder.b("tk", URLEncoder.encode(token, "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                throw sneakyThrow(ex);
            }
            urlBuilder.a("os", "android");
            // op is sent only when a network code is available.
            String op = CountryUtil.getNetworkMcc(context);
            if (!TextUtils.isEmpty(op)) {
                urlBuilder.a("op", op);
            }
            urlBuilder.a("locale", context.getString(R.string.durec_current_language));

            urlBuilder.a("ntt", com.dianxinos.DXStatService.a.a_2.s(context));
            urlBuilder.a("aid", androidId);

            aa.a_2 builder = request.e().a(request.b(), request.d())
                    .a(urlBuilder.c());

            // The stored session value is sent as the bduss header only when it is non-empty.
            String bduss = LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getSsudb();
            if(!TextUtils.isEmpty(bduss)) {
                builder.b("bduss", bduss);
            }
            return chain.a(builder.a());
        }

    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Only paths containing the multi-platform start segment get the longer timeout. Every other
     * call keeps the 15 second defaults.
     */
    private class TimeoutInterceptor implements u {

        @Override
        public ac intercept(u.a_2 chain) {
            aa request = chain.a();
            // contains matches the segment anywhere in the path, not just an exact path.
            String path = request.a().a().getPath();
            // Starting a multi-platform live stream gets a 120 second timeout.
            u.a_2 requestChain = path.contains("/live/multi/start") ?
                    chain.a(120, TimeUnit.SECONDS) :
                    chain;

            return requestChain.a(request);
        }
    }
}
