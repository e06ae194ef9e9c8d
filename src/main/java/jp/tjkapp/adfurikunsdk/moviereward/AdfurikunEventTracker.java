/*
 * A single enum instance whose public methods each pick an event type and extra query text and
 * hand them to send. send builds one GET path from the mediator's fields and fires the request on
 * a new thread, so the caller does not wait for it.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Sends the mediator's events to the ad server, each on a thread of its own.
 */
enum AdfurikunEventTracker {
    INSTANCE;

    void sendAppInit(MovieMediatorCommon mediator) {
        send(mediator, "app_init", null, "");
    }

    void sendVideoError(MovieMediatorCommon mediator, String tag, EventErrorInfo errorInfo) {
        String extra = "&error_type=" + ApiAccessUtil.encode(errorInfo.errorType);
        // error_code and error_message go together and only when a message exists; error_type is
        // always sent.
        if (errorInfo.errorMessage != null) {
            extra += "&error_code=" + errorInfo.errorCode
                    + "&error_message=" + ApiAccessUtil.encode(errorInfo.errorMessage);
        }
        send(mediator, "error", tag, extra);
    }

    void sendAdLookup(MovieMediatorCommon mediator, String tag) {
        send(mediator, "lookup", tag, "");
    }

    void sendAdReady(MovieMediatorCommon mediator, String tag, int retryCount, long tryTime) {
        send(mediator, "ready", tag, "&retry_count=" + retryCount + "&try_time=" + tryTime);
    }

    void sendAdNoFill(MovieMediatorCommon mediator, long fillingTime) {
        send(mediator, "nofill", null, "&filling_time=" + fillingTime);
    }

    void sendAdFill(MovieMediatorCommon mediator) {
        send(mediator, "fill", null, "");
    }

    private void send(MovieMediatorCommon mediator, String event, String tag, String extra) {
        // E.g. sendAdReady with tag "net1", 2 retries and 750 ms gives
        // /event?type=ready&app_id=…&session_id=…&ad_type=…&adnetwork_key=net1&retry_count=2&try_time=750;
        // a null tag leaves out adnetwork_key.
        final String path = "/event?type=" + event
                + "&app_id=" + ApiAccessUtil.encode(mediator.appKey)
                + "&session_id=" + ApiAccessUtil.encode(mediator.sessionId)
                + "&ad_type=" + mediator.adType
                + (tag != null ? "&adnetwork_key=" + ApiAccessUtil.encode(tag) : "")
                + extra;
        // Read now, on the caller's thread, so the request uses the value current at send time.
        final String userAgent = mediator.userAgent;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiAccessUtil.get(path, userAgent);
            }
        }).start();
    }
}
