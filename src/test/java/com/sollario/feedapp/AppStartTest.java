/*
 * Checks that starting the host opens MainActivity under the app's Application subclass, and that
 * the TestPlugin channel's trigger call shows its data argument as a toast and answers true.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import flutter.host.Host;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndMainActivityRegistersTestPlugin() {
        Host host = new Host(null);
        assertTrue(host.start() instanceof MainActivity);
        assertTrue(RuntimeEnvironment.getApplication() instanceof com.sollario.feedapp.Application);

        Map<String, Object> args = new HashMap<>();
        args.put("data", "hello");
        Host.Reply reply = host.call("TestPlugin", "trigger", args, 0);

        assertEquals("success true", reply.text());
        // ShadowToast reads the text of the most recent toast the app showed.
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
