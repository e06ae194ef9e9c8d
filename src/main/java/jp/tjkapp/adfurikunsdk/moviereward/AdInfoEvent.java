/*
 * Holds an event's interval, fixed at construction, next to the event types, each of which carries
 * a fixed key string, e.g. AD_NOFILL has "ad_nofill".
 */
package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * One event setting from the placement's settings: which event, and its interval in seconds.
 */
class AdInfoEvent {
    enum EventType {
        AD_NOFILL("ad_nofill");

        private final String key;

        EventType(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }
    }

    private final int interval;

    AdInfoEvent(int interval) {
        this.interval = interval;
    }

    int getInterval() {
        return interval;
    }
}
