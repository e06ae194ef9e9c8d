/*
 * Holds one network's settings as package-private fields, with both maps starting empty.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * One ad network of a placement: its key, the user ad id for tracking, its weight per country, its
 * test mode and its own parameters.
 */
class AdInfoDetail {
    String adnetworkKey;
    String userAdId;
    Map<String, Integer> weight = new HashMap<>();
    String testMode;
    Map<String, String> param = new HashMap<>();

    Bundle convertParamToBundle() {
        // Makes a new Bundle on each call, with one string entry per param entry; an empty map
        // gives an empty Bundle.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : param.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }
}
