/*
 * Immutable carrier of the ad request id: the constructor sets the type, the id and the opt-out
 * flag once, and the getters only read them back.
 */
package com.amoad;

/**
 * The id sent to the ad server: its type, the id itself and whether the user opted out of ad
 * tracking.
 */
class AMoAdIdfa {

    private final String mType;
    private final String mUid;
    private final boolean mOptout;

    AMoAdIdfa(String type, String uid, boolean optout) {
        mType = type;
        mUid = uid;
        mOptout = optout;
    }

    String getType() {
        return mType;
    }

    String getUid() {
        return mUid;
    }

    /**
     * True when the user limited ad tracking.
     */
    boolean isOptout() {
        return mOptout;
    }
}
