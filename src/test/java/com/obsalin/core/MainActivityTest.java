/*
 * Exercises the whole bridge through Page. It checks that the WebView loaded the bundled
 * index.html and that the page calls RssApp.RssAppCall. It then sends the speech module's
 * SpeechToText an appkey but no token.
 */
package com.obsalin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // the page's call reaches the speech module, and the refusal of a missing token comes back
    @Test
    public void pageCallReachesSpeechModuleAndComesBack() throws Exception {
        Page page = new Page();
        assertEquals("file:///android_asset/index.html", shadowOf(page.webView).getLastLoadedUrl());
        try (InputStream html = page.activity.getAssets().open("index.html")) {
            assertTrue(new String(html.readAllBytes(), StandardCharsets.UTF_8).contains("RssApp.RssAppCall"));
        }

        page.call("speech", "SpeechToText", "{\"appkey\":\"key\",\"course\":true,\"duration\":5}");

        assertEquals(1, page.calls.size());
        // Exactly one script is expected, a RssSpeechToText call carrying the token refusal; the
        // script itself is the failure message.
        assertTrue(page.calls.get(0), page.calls.get(0).matches("RssSpeechToText\\(\\{.*\"text\":\"Gateway:ACCESS_DENIED:The token is empty!\".*\\}\\)"));
        // The JSON's boolean, number and string are expected in jsondict as a boolean, an int and
        // a string.
        assertTrue(page.bridge.jsondict.getBoolean("course"));
        assertEquals(5, page.bridge.jsondict.getInt("duration"));
        assertEquals("key", page.bridge.jsondict.getString("appkey"));
    }
}
