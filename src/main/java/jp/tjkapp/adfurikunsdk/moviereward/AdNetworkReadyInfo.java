/*
 * Tracks one lookup: the start time is fixed at construction, while the ready time and the retry
 * count are set afterwards.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * A pending ad lookup of one network: when it started, how often it was retried, when it got
 * ready.
 */
class AdNetworkReadyInfo {
    private final String tag;
    private final long startTime;
    private long readyTime;
    private int retryCount;

    AdNetworkReadyInfo(String tag, long startTime) {
        this.tag = tag;
        this.startTime = startTime;
    }

    int getRetryCount() {
        return retryCount;
    }

    void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    void setReadyTime(long readyTime) {
        this.readyTime = readyTime;
    }

    /**
     * Milliseconds from the lookup to the ad being ready.
     */
    long getTryTime() {
        // Call this after setReadyTime: e.g. a start of 1000 and a ready time of 1750 give 750;
        // before that, readyTime is 0.
        return readyTime - startTime;
    }
}
