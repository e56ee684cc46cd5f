/*
 * Sets up a single app-wide object that initializes Firebase, networking, the Firelytic and
 * RxConfigApp SDKs, consent and LTL with the application context. Call initialize before fetch,
 * which records any Firelytic events not yet recorded, refreshes remote config when needed and
 * calls LTL.request. The instance methods look up resource ids by name, and getName decodes Base64
 * text.
 */
package galmenix.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Base64;

import app.firelytics.Firelytic;
import app.firelytics.event.FirelyticEvent;

import com.androidnetworking.AndroidNetworking;
import com.google.firebase.FirebaseApp;
import com.rxconfig.app.RxConfigApp;

import java.util.concurrent.TimeUnit;

import galmenix.android.consent.ConsentSdk;
import galmenix.android.ltl.LTL;

public class GalmenixApp {

    /**
     * The same code is given to both Firelytic and RxConfigApp in initAppSDK.
     */
    public static final String GALMENIX_CODE = "YOUR_APP_CODE";

    private static GalmenixApp sInstance;

    /**
     * Only the first call builds the instance, and later calls are ignored; get returns null until
     * this has run.
     */
    public static void initialize(Application app) {
        if (sInstance == null) {
            synchronized (GalmenixApp.class) {
                if (sInstance == null) {
                    sInstance = new GalmenixApp(app);
                }
            }
        }
    }

    public static GalmenixApp get() {
        return sInstance;
    }

    private Context context;
    public GalmenixApp(Context context) {
        this.context = context;
        // SDK failures are only logged, so ConsentSdk and LTL still initialize.
        try{initAppSDK();}catch (Exception e){ e.printStackTrace(); }
        ConsentSdk.init(context);
        LTL.init(context);

    }

    /**
     * Each failure is caught separately, so an event error does not stop the config fetch or
     * LTL.request.
     */
    public static void fetch(Activity activity) {

        try{
            if(!Firelytic.instance().isInstallReferrerRecorded())
                FirelyticEvent.with(activity).action(0).record();

            // Server registration is recorded after a five-second delay, unlike the other two
            // events.
            if(!Firelytic.instance().isRegisteredOnServer())
                FirelyticEvent.with(activity).action(1).delay(5, TimeUnit.SECONDS).record();

            if(!Firelytic.instance().isUserInfoRecorded())
                FirelyticEvent.with(activity).action(2).record();
        }catch (Exception e){ e.printStackTrace(); }


        try{ if(RxConfigApp.mustFetch()) RxConfigApp.fetch(); }catch (Exception e){ e.printStackTrace(); }

        LTL.request(activity);
    }

    private void initAppSDK(){
        try {
            // Firebase is initialized first because its FirebaseApp is handed to Firelytic.
            FirebaseApp app = FirebaseApp.initializeApp(context);
            AndroidNetworking.initialize(context);
            Firelytic.initialize(new Firelytic.Options(context, GALMENIX_CODE).firebaseApp(app));
            RxConfigApp.initialize(new RxConfigApp.Options(context).appCode(GALMENIX_CODE));
        } catch (Exception e) {e.printStackTrace();}
    }

    public Context getContext() {
        return context;
    }

    public int getViewId(String viewIdString){
        // getIdentifier returns 0 when no such resource exists, and the same holds for getString
        // and getLayout.
        return getContext().getResources().getIdentifier(viewIdString, "id", getContext().getPackageName());
    }

    /**
     * Returns the string resource's id, not its text.
     */
    public int getString(String stringName){
        return getContext().getResources().getIdentifier(stringName, "string", getContext().getPackageName());
    }

    public static String getName(String url){
        // Malformed Base64 throws IllegalArgumentException, and the bytes are read with the
        // platform default charset.
        byte[] data1 = Base64.decode(url, android.util.Base64.DEFAULT);
        return new String(data1);
    }

    public int getLayout(String layoutName){
        return getContext().getResources().getIdentifier(layoutName, "layout", getContext().getPackageName());
    }

    /**
     * Stored as Base64 text, the form getName accepts.
     */
    public static String GALMENIX_TS = "aHR0cHM6Ly9kb2NzLmdvb2dsZS5jb20vZG9jdW1lbnQvZC9lLzJQQUNYLTF2VFZT" +
            "ZEpVZERob2NvQmFrQUZiR0pmNVEyclhtMEFJSElMeFNUNHBGNWlGMjBIU1pf" +
            "V256QzdjeFI1Z3pKYlNRNUZ5WTNCZkw5dXBmaTdTL3B1Yg==";

    public static String GALMENIX_PL = "aHR0cHM6Ly9kb2NzLmdvb2dsZS5jb20vZG9jdW1lbnQvZC9lLzJQQUNYLTF2Um5u" +
            "REItazdnN08xWDk4WGVFX2JmU1VkX2k3aFdLTjJXXzNEME9FdVBXVks5R3Q5" +
            "SFcxRlhvVmtVY2RCd1V1Xy16RXVVRy12U0lVQ1F3L3B1Yg==";



}
