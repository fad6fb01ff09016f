/*
 * Helpers shared by the Robolectric tests, plus a start test run by hand. request builds the
 * WebResourceRequest the WebView client expects, and web finds the activity's WebView. tap hands a
 * link to the client as a user's tap. connect fills and submits the connect dialog, then pumps the
 * main looper until the worker's result shows. start chains these steps from the tap and type
 * system properties and prints each stage.
 */
package ru.selvario.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric plays the phone. It starts MainActivity and prints the URL its WebView loads
 * and the page the activity serves for it. With -Dtap=URL it taps that link; where that opens the connect
 * dialog, it types -Dtype=TEXT into the field (where given), presses «Подключиться» and prints what the
 * app shows and the URL of the activity it starts (the browser).
 * Run as: mvn -q test -Dtest=Launch [-Dtap=URL] [-Dtype=TEXT]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** A main-frame GET of url, as the WebView hands it to its client; gesture tells a user's tap. */
    static WebResourceRequest request(String url, boolean gesture) {
        // The request is always a main-frame, non-redirect GET with no headers; only the URL and
        // the gesture flag vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
    static WebView web(MainActivity activity) {
        // Assumes the WebView is the first child of the content view; any other layout fails with
        // a ClassCastException.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
    /** Taps url in the page; returns whether the WebView is kept from loading it itself. */
    static boolean tap(MainActivity activity, String url) {
        WebView web = web(activity);
        // A true result means the client takes the link over, for example by opening the browser
        // or the connect dialog.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, true));
    }
    static String body(WebResourceResponse response) throws IOException {
        // readAllBytes drains the stream, so calling body twice on the same response gives an
        // empty string the second time.
        return response.getData() == null ? "" : new String(response.getData().readAllBytes(), "UTF-8");
    }
    /** The address field of the dialog shown last. */
    static EditText field() { return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(); }
    /** Types text (where not null) into the open connect dialog, presses «Подключиться» and waits for the check. */
    static void connect(MainActivity activity, String text) throws InterruptedException {
        // The dialog is captured before the click, so the loop below can tell when a newer dialog
        // replaces it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) field().setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The check runs on the activity's worker thread and posts its result to the main looper: a
        // message or the browser.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Runs the tasks the worker posted; without idle the posted result would never run
            // under Robolectric's paused looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowAlertDialog.getLatestAlertDialog() != dialog
                    || shadowOf(activity).peekNextStartedActivity() != null) return;
        }
    }

    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = web(activity);
        String url = shadowOf(web).getLastLoadedUrl();
        // Asks the client for the page the same way the WebView would for its first load, so the
        // output shows what the activity itself serves.
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, false));
        System.out.println("Loads: " + url + "\nServed (" + page.getMimeType() + "):\n" + body(page));
        String link = System.getProperty("tap");
        if (link == null) return;
        System.out.println("Tap: " + link + (tap(activity, link) ? "" : " (the WebView loads it)"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog still showing after the tap is driven; other links go straight to the
        // report of a started activity.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage()
                    + "\nField: " + field().getText());
            connect(activity, System.getProperty("type"));
            if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            // A new dialog showing after the press carries the check's message, for example the
            // refusal of an address.
            if (shown != dialog && shown.isShowing()) System.out.println("Message: " + shadowOf(shown).getMessage());
        }
        // getNextStartedActivity removes the intent, so it reports only the first activity started
        // since the last call.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println(started == null ? "Opens nothing" : "Opens: " + started.getAction() + " " + started.getData()
                + (started.hasExtra("android.support.customtabs.extra.SESSION") ? " (Custom Tab)" : ""));
    }
}
