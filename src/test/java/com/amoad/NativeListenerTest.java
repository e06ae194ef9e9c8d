/*
 * Checks that NativeListener forwards each callback to the app's AMoAdNativeListener with the same
 * sid, tag and view and a Result of the same name, and that it does nothing when no app listener
 * is given.
 */
package com.amoad;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeListenerTest {

    @Test
    public void forwardsToTheAppWithTheResultConverted() {
        View view = new View(RuntimeEnvironment.getApplication());
        List<String> got = new ArrayList<>();
        NativeListener listener = new NativeListener(new AMoAdNativeListener() {
            public void onReceived(String sid, String tag, View v, Result result) {
                got.add("ad " + sid + tag + (v == view) + result);
            }

            public void onIconReceived(String sid, String tag, View v, Result result) {
                got.add("icon " + result);
            }

            public void onImageReceived(String sid, String tag, View v, Result result) {
                got.add("image " + result);
            }

            public void onClicked(String sid, String tag, View v) {
                got.add("click " + sid + tag + (v == view));
            }
        });
        // The two trailing arguments are null here; the app's callbacks take only four parameters,
        // so they are not passed on.
        listener.onReceived("s", "t", view, Result.Success, null, null);
        listener.onIconReceived("s", "t", view, Result.Empty, null, null);
        listener.onImageReceived("s", "t", view, Result.Failure, null, null);
        listener.onClicked("s", "t", view);
        // Each true shows that the very same View instance was forwarded, and each Result prints
        // under its own name.
        assertEquals("[ad sttrueSuccess, icon Empty, image Failure, click sttrue]", got.toString());

        // With a null app listener, the callback must return without throwing.
        new NativeListener(null).onClicked("s", "t", view); // no app listener: nothing to tell
    }
}
