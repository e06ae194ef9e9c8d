/*
 * Tests the web-ad helpers. prepareAd writes a set of id cookies for each ad domain on a worker
 * thread, and shouldOverrideUrlLoading decides which links leave the WebView for an outside
 * activity. The cookie test polls CookieManager because the write happens asynchronously, and the
 * URL test reads the intents Robolectric records instead of starting them.
 */
package com.amoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AMoAdWebTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Waits for the worker thread to write the last cookie (w=1) for url; a read during a write is retried. */
    private static String awaitCookies(String url) throws InterruptedException {
        // This allows up to 500 polls of 10 ms, about 5 s.
        for (int i = 0; i < 500; i++) {
            try {
                String c = CookieManager.getInstance().getCookie(url);
                // w=1 is the last cookie written, so once it appears the whole set is present.
                if (c != null && c.contains("w=1")) return c;
            } catch (java.util.ConcurrentModificationException notYet) {
                // the worker is still writing; read again
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no cookies for " + url);
    }

    @Test
    public void prepareAdWritesTheSameIdCookiesForEveryDomain() throws Exception {
        AMoAdWeb.prepareAd(app);
        String first = awaitCookies("https://i.adnet.example/");
        // The regex allows 36 hex digits and dashes in any arrangement, and requires the cookies
        // in the order uid, id_type, w.
        assertTrue(first, first.matches("uid=[0-9a-f-]{36}; id_type=uuid; w=1"));
        // Another host and path of the ad domain get the same uid.
        assertEquals(first, awaitCookies("https://d.adnet.example/x"));

        CookieManager.getInstance().removeAllCookies(null);
        AMoAdWeb.prepareAd(app);
        // After every cookie is cleared, prepareAd writes the same uid again, so the id is kept
        // somewhere other than the cookie store.
        assertEquals(first, awaitCookies("https://i.adnet.example/"));

        try {
            // A null context must throw IllegalArgumentException from the call itself.
            AMoAdWeb.prepareAd(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void onlyAdUrlsOpenInTheBrowser() {
        WebView web = new WebView(app);
        ShadowApplication shadowApp = shadowOf(app);
        // These must open through an ACTION_VIEW intent carrying FLAG_ACTIVITY_NEW_TASK, which
        // Android requires when an activity is started from a non-Activity context such as this
        // Application.
        for (String url : new String[]{"http://d.adnet.example/guideline?p=1",
                "https://c.adnet.example/click?a=1", "market://details?id=a.b"}) {
            assertTrue(url, AMoAdWeb.shouldOverrideUrlLoading(web, url));
            Intent intent = shadowApp.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        // The same guideline path over https, a subdomain of the click host, an unrelated site and
        // null all stay in the WebView, so matching depends on the scheme and the exact host.
        for (String url : new String[]{"https://d.adnet.example/guideline",
                "https://x.c.adnet.example/click", "https://shop.example/", null}) {
            assertFalse(url, AMoAdWeb.shouldOverrideUrlLoading(web, url));
        }
        // A null WebView returns false even for a market link, and no intent is left unread
        // afterwards.
        assertFalse(AMoAdWeb.shouldOverrideUrlLoading(null, "market://details?id=a.b"));
        assertNull(shadowApp.getNextStartedActivity());
    }
}
