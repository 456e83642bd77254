/*
 * Each line of the calls file is split into at most three parts: module, method, and the remaining
 * JSON, which may hold spaces. Lines with fewer parts, blank ones included, are skipped. Each call
 * goes through Page, and then the scripts the app sends back are printed with "<" and new toasts
 * with "toast".
 */
package com.obsalin.core;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

// The README's start command, not a test: plays the page with the calls of the file that -Dcalls names.
@RunWith(RobolectricTestRunner.class)
public class PageStart {
    @Test
    public void start() throws Exception {
        // Android log output is printed with the calls.
        ShadowLog.stream = System.out;
        Page page = new Page();
        System.out.println("page " + shadowOf(page.webView).getLastLoadedUrl());
        int toasts = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] call = line.trim().split("\\s+", 3);
            if (call.length == 3) {
                System.out.println("> " + line);
                int shown = page.calls.size();
                page.call(call[0], call[1], call[2]);
                // done never returns true, so every call waits the full 3000 ms for late answers.
                page.run(3000, () -> false);
                page.calls.subList(shown, page.calls.size()).forEach(script -> System.out.println("< " + script));
                for (; toasts < ShadowToast.shownToastCount(); toasts++) {
                    System.out.println("toast " + ShadowToast.getTextOfLatestToast());
                }
            }
        }
    }
}
