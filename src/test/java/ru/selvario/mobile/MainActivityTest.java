/*
 * Checks MainActivity's WebView handling without any server. The tests cover which URLs the client
 * serves from assets, which taps open the browser, how back walks the history, and how a recreate
 * restores the page. JUnit makes a new instance per test, so every test gets its own activity,
 * built through the field initialisers.
 */
package ru.selvario.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup runs the full lifecycle up to resumed, so the WebView has already loaded its start
     * page when the tests read it.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final WebView web = Launch.web(activity);

    @Test public void startPageIsServedFromAssetsAndEverythingElseIs404() throws Exception {
        String start = "https://demo.invalid/index.html";
        assertEquals(start, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(web, Launch.request(start, false));
        assertEquals("text/html", page.getMimeType());
        String html = Launch.body(page);
        // The links are matched with their quotes, so each must appear as a complete attribute
        // value, not as a prefix of a longer URL.
        for (String link : new String[] {"\"odapp://connect\"", "\"odapp://connect/dena-plus\"", "\"odapp://connect/demo\""})
            assertTrue(link, html.contains(link));
        // Only the exact start URL is served. Another file, another folder, another host or plain
        // http each get a 404.
        for (String url : new String[] {"https://demo.invalid/app.js", "https://demo.invalid/x/index.html",
                "https://other.invalid/index.html", "http://demo.invalid/index.html"})
            assertEquals(url, 404, client.shouldInterceptRequest(web, Launch.request(url, false)).getStatusCode());
    }

    @Test public void sourcesOpenInTheBrowserOnlyOnATap() {
        for (String url : new String[] {"https://padidehkhodro.com/", "https://www.1pezeshk.com/",
                "https://www.autonews.ru/", "https://www.blendkit.com/"}) {
            assertTrue(Launch.tap(activity, url));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // This load has no gesture, and it is still kept from the WebView. Together with the null
        // check below, it also starts no activity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Launch.request("https://www.autonews.ru/", false)));
        // A host that only begins with a listed source's name is held back but not opened.
        assertTrue(Launch.tap(activity, "https://www.autonews.ru.example/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void backStepsThroughTheHistoryThenLeaves() {
        shadowOf(web).pushEntryToHistory("https://demo.invalid/index.html");
        shadowOf(web).pushEntryToHistory("https://demo.invalid/index.html#demo");
        pressBack();
        // With two history entries, the first back goes back a page and leaves the activity open;
        // the second back, with nothing left to go back to, finishes it.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Both a down and an up event are sent, as a real key press would deliver them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test public void rotationRestoresThePageWithoutANewLoad() {
        shadowOf(web).pushEntryToHistory("https://demo.invalid/index.html#catalog");
        // recreate saves and restores instance state the way a rotation does, so the new WebView's
        // last load must come from the saved state.
        controller.recreate();
        WebView restored = Launch.web(controller.get());
        // A fresh load would show the start page; the saved history brings back the page that was open.
        assertEquals("https://demo.invalid/index.html#catalog", shadowOf(restored).getLastLoadedUrl());
    }
}
