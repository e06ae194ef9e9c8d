/*
 * Holds an error type with an optional code and message; the one-argument constructor gives code 0
 * and a null message.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * The error part of a video error event.
 */
class EventErrorInfo {
    final String errorType;
    final int errorCode;
    final String errorMessage;

    EventErrorInfo(String errorType) {
        this(errorType, 0, null);
    }

    EventErrorInfo(String errorType, int errorCode, String errorMessage) {
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
