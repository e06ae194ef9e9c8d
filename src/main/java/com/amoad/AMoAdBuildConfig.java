/*
 * Fixed ad server addresses: full URLs for the id cookies, and bare host names that click URLs are
 * checked against.
 */
package com.amoad;

final class AMoAdBuildConfig {

    private AMoAdBuildConfig() {
    }

    /**
     * URLs of the ad servers that receive the id cookies.
     */
    static final String[] COOKIE_DOMAINS = {
            "https://d.adnet.example",
            "https://i.adnet.example",
    };

    /**
     * Hosts of ad click URLs; a URL is a click only when its host is one of these exactly.
     */
    static final String[] CLICK_DOMAINS = {
            "c.adnet.example",
    };
}
