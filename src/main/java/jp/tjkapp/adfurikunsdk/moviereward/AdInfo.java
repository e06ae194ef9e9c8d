/*
 * Holds a placement's settings with defaults, e.g. a cacheExpirationSec of 3600 seconds (one
 * hour), until other values are assigned. The four numeric settings have getters, while the maps
 * are filled and read directly as package-private fields and start empty, never null.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A placement's settings as the ad server sends them.
 */
class AdInfo {
    int loadMode = 1;
    int customMaxKeyLength = 50;
    int customMaxValueLength = 100;
    int customMaxKeyNum = 50;
    /**
     * Seconds the server lets these settings be used before they are fetched again.
     */
    long cacheExpirationSec = 3600;
    Map<String, AdInfoEvent> adInfoEventMap = new HashMap<>();
    List<AdInfoDetail> adInfoDetailArray = new ArrayList<>();

    int getLoadMode() {
        return loadMode;
    }

    int getCustomMaxKeyLength() {
        return customMaxKeyLength;
    }

    int getCustomMaxValueLength() {
        return customMaxValueLength;
    }

    int getCustomMaxKeyNum() {
        return customMaxKeyNum;
    }
}
