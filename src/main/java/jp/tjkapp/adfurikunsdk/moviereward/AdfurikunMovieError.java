/*
 * Wraps one immutable error type: the native ad mediator reports NO_NETWORK when settings fail to
 * download and none are at hand, and NO_AD when applied settings leave no enabled worker able to
 * load.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Why an ad could not be loaded or played.
 */
public class AdfurikunMovieError {

    public enum MovieErrorType {
        /**
         * The ad server or the ad could not be reached.
         */
        NO_NETWORK,
        /**
         * No ad network of the placement gave an ad.
         */
        NO_AD,
        /**
         * The ad failed to load or play.
         */
        PLAYER_ITEM_PLAY_FAILURE
    }

    private final MovieErrorType errorType;

    public AdfurikunMovieError(MovieErrorType errorType) {
        this.errorType = errorType;
    }

    public MovieErrorType getErrorType() {
        return errorType;
    }
}
