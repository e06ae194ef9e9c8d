package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * What an AdfurikunMovieReward tells the app, on the UI thread. Each call names the ad network
 * whose ad it is about.
 */
public interface AdfurikunMovieRewardListener {
    /**
     * An ad is loaded; play() can show it.
     */
    void onPrepared(String adnetworkKey);

    /**
     * The ad started playing.
     */
    void onStart(String adnetworkKey);

    /**
     * The ad played to its end; for a reward placement, the moment to give the reward.
     */
    void onFinish(String adnetworkKey);

    /**
     * The ad could not be played; the play is over.
     */
    void onFailed(String adnetworkKey);

    /**
     * The ad was closed.
     */
    void onClose(String adnetworkKey);
}
