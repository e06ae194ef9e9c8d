/*
 * Tries the advertising id client through reflection and falls back to a locally stored UUID,
 * returning either as a Data whose type constant tells which was used; any exception on the
 * reflective path selects the UUID with opt-out false.
 */
package com.amoad;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Gets the id for ad requests: the platform advertising id where its client library is in the
 * app, else a random UUID kept in SharedPreferences. Call it off the main thread.
 */
final class AdvertisingIdInfoUtils {

    static final String TYPE_ADVERTISING_ID = "adid";
    static final String TYPE_UUID = "uuid";

    private static final String CLIENT_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
    private static final String PREFS_NAME = "com.amoad.idfa";
    private static final String KEY_UUID = "uuid";

    private AdvertisingIdInfoUtils() {
    }

    static Data getAdvertisingIdInfoOrUuidInfo(Context context) {
        try {
            // The client library is optional, so it is looked up by name at run time.
            final Class<?> client = Class.forName(CLIENT_CLASS);
            // The target is null because getAdvertisingIdInfo is static.
            final Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            // The methods are looked up on the returned object's class, so this code needs no
            // compile-time link to the library.
            final Method getId = info.getClass().getMethod("getId");
            final Method isLimited = info.getClass().getMethod("isLimitAdTrackingEnabled");
            // The Boolean cast unboxes, so a null opt-out value throws here and leads to the UUID
            // path.
            return new Data(TYPE_ADVERTISING_ID, (String) getId.invoke(info), (Boolean) isLimited.invoke(info));
        } catch (Exception e) {
            // No client library, or the advertising id is not available.
            return new Data(TYPE_UUID, getUuid(context), false);
        }
    }

    /**
     * The UUID made on the first call and stored, so every later call gives the same one.
     */
    private static synchronized String getUuid(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Being synchronized makes read, check and write one step, so two racing first calls
        // cannot store different UUIDs; apply() updates the in-memory preferences at once, so the
        // next read sees the value before it reaches disk.
        String uuid = prefs.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    /**
     * The id and its type: {@link #TYPE_ADVERTISING_ID} or {@link #TYPE_UUID}.
     */
    static final class Data extends AMoAdIdfa {

        Data(String type, String uid, boolean optout) {
            super(type, uid, optout);
        }
    }
}
