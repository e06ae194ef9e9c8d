/*
 * Supplies the user agent for ad requests, turning a missing property into an empty string so
 * callers never get null.
 */
package com.glossomadslib.device;

/**
 * Facts about the device that the ad requests send.
 */
public class GlossomAdsDevice {

    /**
     * The platform's HTTP user agent (the http.agent property), or an empty string.
     */
    public static String getUserAgent() {
        String agent = System.getProperty("http.agent");
        return agent != null ? agent : "";
    }
}
