/*
 * Turns JSON action descriptions into ActionData records, then into Android intents that are
 * started as activities, sent as broadcasts, checked for a matching activity, or opened as links.
 * parseAction fills the action, package, class, data URI and typed extras. parseLocalAction fills
 * only the action, the isLocal flag and the extras, which is all that send reads through
 * buildLocalIntent. A malformed extras entry makes either parse throw unchecked rather than return
 * a partial record.
 */
package com.dorvito.screen.recorder.main.misc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.MarketLauncher;
import com.dorvito.screen.recorder.utils.PackageUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionIntentFactory {

    /**
     * Mutable record whose public fields are set by the parser or directly by callers; a null or
     * empty field just leaves that part of the intent unset.
     */
    public static class ActionData  {
        public String dataUri;
        public String packageName;
        public String className;
        public String action;

        public Bundle extras;
        /**
         * Only send reads this: true keeps the broadcast inside the process through
         * LocalBroadcastManager, false sends it system-wide through the context.
         */
        public boolean isLocal = true;

        /**
         * Returns false for a null context or when startActivity throws, for example when no
         * activity matches, so the caller can fall back. The intent is built against the
         * application context and carries FLAG_ACTIVITY_NEW_TASK, so it can also be started from a
         * non-activity context.
         */
        public boolean start(Context context) {
            boolean result = false;

            if (context == null) {
                return result;
            }

            Context appContext = context.getApplicationContext();
            Intent intent = buildIntent(appContext, this);
            Logger.debug("cif", "intent:" + intent);
            try {
                context.startActivity(intent);
                result = true;
            } catch (Exception e) {
                result = false;
            }

            return result;
        }

        public boolean send(Context context) {
            boolean result = false;

            if (context == null) {
                return result;
            }

            Intent intent = buildLocalIntent(context, this);
            Logger.debug("cif", "intent:" + intent);

            if (isLocal) {
                // Only the system-wide path is wrapped in try, so this branch reports true as soon
                // as the local broadcast call returns.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                result = true;
            } else {
                try {
                    context.sendBroadcast(intent);
                    result = true;
                } catch (Exception e) {
                    result = false;
                }
            }

            return result;
        }

        /**
         * Ignores package, class and extras and hands only dataUri and the referrer to
         * MarketLauncher.openLink. It returns true for any non-null dataUri, including an empty
         * one, and does not report whether opening succeeded.
         */
        public boolean handleLink(String referrer) {
            if (dataUri == null) {
                return false;
            }

            MarketLauncher.openLink(dataUri, referrer);

            return true;
        }

        /**
         * Needs a non-null context because getApplicationContext is called first. It returns true
         * when PackageManager lists at least one activity for the intent that start would launch.
         */
        public boolean canResolve(Context context) {
            Context appContext = context.getApplicationContext();
            Intent intent = buildIntent(appContext, this);
            if (intent == null) {
                return false;
            }

            PackageManager packageManager = appContext.getPackageManager();

            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
            if (list == null || list.size() == 0) {
                Logger.debug("CommonIntentFactory", "Can not find a activity to start.");
                return false;
            } else {
                return true;
            }
        }

        private static Intent buildIntent(Context context, ActionData actionData) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (actionData != null) {
                String action = actionData.action;
                if (!TextUtils.isEmpty(action)) {
                    intent.setAction(action);
                }

                String dataUri = actionData.dataUri;
                String pkg = actionData.packageName;
                if (!TextUtils.isEmpty(pkg) && PackageUtils.isAppInstalled(context, pkg)
                        && PackageUtils.isAppEnabled(context, pkg)) {
                    intent.setPackage(pkg);
                    if (pkg.contains("com.facebook.katana") && !TextUtils.isEmpty(actionData.dataUri)) {
                        dataUri = "fb://facewebmodal/f?href=" +  actionData.dataUri;
                    }

                    String className = actionData.className;
                    if (!TextUtils.isEmpty(className)) {
                        intent.setClassName(pkg, className);
                    }
                }

                // Uses the local dataUri, which may hold the rewritten form, not the field.
                if (!TextUtils.isEmpty(dataUri)) {
                    intent.setData(Uri.parse(dataUri));
                }

                Bundle bundle = actionData.extras;
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
            }

            return  intent;
        }

        /**
         * Carries only the action and extras: no flags, package, class or data, and the context
         * argument is not read.
         */
        private static Intent buildLocalIntent(Context context, ActionData actionData) {
            Intent intent = new Intent();

            if (actionData != null) {
                String action = actionData.action;
                if (!TextUtils.isEmpty(action)) {
                    intent.setAction(action);
                }

                Bundle bundle = actionData.extras;
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
            }

            return intent;
        }

        @Override
        public String toString() {
            return "Action data:" + dataUri + ", pkg:" + packageName + ", cls:" + className
                    + ", action:" + action + ", extras:<" + (extras != null ? extras.toString() : null) + ">";
        }
    }

    /**
     * Missing keys come back from optString as empty strings, which buildIntent treats the same as
     * unset through TextUtils.isEmpty. A null object yields null.
     */
    public static ActionData parseAction(JSONObject actionObject) {
        ActionParser parser = new ActionParser();
        return parser.parseFromJson(actionObject);
    }

    /**
     * isLocal defaults to true when the key is absent, matching the field's initial value.
     */
    public static ActionData parseLocalAction(JSONObject actionObject) {
        ActionParser parser = new ActionParser();
        return parser.parseLocalFromJson(actionObject);
    }

    private static class ActionParser {
        private ActionData parseFromJson(JSONObject actionObject) {
            if (actionObject== null) {
                return  null;
            }

            ActionData result = new ActionData();

            result.action = actionObject.optString("action");
            result.packageName = actionObject.optString("package");
            result.className = actionObject.optString("className");
            result.dataUri = actionObject.optString("data");
            JSONArray extraArray = actionObject.optJSONArray("extras");

            result.extras = parseExtras(extraArray);

            return result;
        }

        private ActionData parseLocalFromJson(JSONObject actionObject) {
            if (actionObject== null) {
                return  null;
            }

            ActionData result = new ActionData();

            result.action = actionObject.optString("action");
            result.isLocal = actionObject.optBoolean("isLocal", true);
            JSONArray extraArray = actionObject.optJSONArray("extras");

            result.extras = parseExtras(extraArray);

            return result;
        }

        /**
         * Returns null for a null or empty array. Non-object entries and unknown types are
         * skipped, and the type is lower-cased so "Integer" matches "integer". Each kept entry
         * needs "key", "type" and "value", or the JSONException is rethrown. For example,
         * {"key":"n","type":"Integer","value":3} puts int n=3, and a "float" value is read as a
         * double and narrowed.
         */
        private Bundle parseExtras(JSONArray extraArray) {
            try {
                Bundle extras = null;
                if (extraArray != null && extraArray.length() > 0) {
                    int length = extraArray.length();
                    JSONObject object;
                    extras = new Bundle(length);
                    String key;
                    String type;
                    for (int i = 0; i < length; i++) {
                        object = extraArray.optJSONObject(i);
                        if (object != null) {
                            key = object.getString("key");
                            type = object.getString("type").toLowerCase();

                            if (TextUtils.equals(type, "string")) {
                                extras.putString(key, object.getString("value"));
                            } else if (TextUtils.equals(type, "integer")) {
                                extras.putInt(key, object.getInt("value"));
                            } else if (TextUtils.equals(type, "boolean")) {
                                extras.putBoolean(key, object.getBoolean("value"));
                            } else if (TextUtils.equals(type, "long")) {
                                extras.putLong(key, object.getLong("value"));
                            } else if (TextUtils.equals(type, "float")) {
                                extras.putFloat(key, (float) object.getDouble("value"));
                            } else if (TextUtils.equals(type, "double")) {
                                extras.putDouble(key, object.getDouble("value"));
                            }
                        }
                    }
                }

                return extras;
            } catch (Throwable throwable) {
                // rethrow never returns; the throw here only satisfies the compiler, and the
                // caller sees the original exception, such as a JSONException.
                throw rethrow(throwable);
            }
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast is erased at runtime, so the original throwable object is thrown unchanged
            // even though it may be checked.
            throw (T) thrown;
        }

    }
}
