package com.obsalin.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// Plays the page under Robolectric (no JavaScript): calls MainActivity's bridge, keeps the app's calls to the page.
public class Page {
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    public final JsAdapterHelper bridge = (JsAdapterHelper) shadowOf(webView).getJavascriptInterface("RssApp");
    public final List<String> calls = new ArrayList<>();
    private String last;

    public void call(String module, String method, String json) {
        bridge.RssAppCall(module, method, json);
        keep();
    }

    // runs the main looper until done or ms have passed
    public void run(long ms, BooleanSupplier done) throws InterruptedException {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            while (!looper.isIdle()) {
                looper.runOneTask();
                keep();
            }
        }
    }

    private void keep() {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        if (script != last) { // each evaluation is a string of its own
            calls.add(last = script);
        }
    }
}
