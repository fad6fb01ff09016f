/*
 * Hosts a packaged offline site inside a WebView and hands off to an outside browser for a shared
 * remote server. onCreate serves a fixed set of asset files under a fake https origin and stops
 * every other page load; the page asks to connect through custom odapp links, which open
 * connectionDialog. connect checks the typed address, then on one background thread reads the
 * server's public config (and, in one mode, its request list) through readPublicJson. It posts the
 * result to the main thread, which saves the address and opens it in a browser. The connecting
 * flag is set in connect and cleared in that post, so no second dialog opens while a check is
 * running.
 */
package ru.selvario.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String DEMO = "https://demo.invalid/";
    private static final String LOCAL = "http://127.0.0.1:8247";
    /**
     * A single thread runs the network checks one after another and off the main thread; onDestroy
     * shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private WebView web;
    /**
     * True from a passed address check until its main-thread result runs; connectionDialog does
     * nothing while it is set.
     */
    private boolean connecting;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        // Pads the WebView by the system window insets so page content does not sit under the
        // status or navigation bars.
        web.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(web);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // File and content access are off; the site's files reach the page only through
        // shouldInterceptRequest below.
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            // Serves the bundled offline site from assets under the demo origin; everything else is 404.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String path = uri.getPath();
                // Only https requests to the demo host whose path matches one of the two
                // whitelists are served from assets, so other hosts, schemes and paths all get the
                // 404 below.
                if ("https".equals(uri.getScheme()) && "demo.invalid".equals(uri.getAuthority()) && path != null
                        && (path.matches("/(index[.]html|app[.]js|style[.]css|model-guide[.](js|css)|catalog[.]json|dena-plus[.]svg|sedan[.]webp|crossover[.]webp|CREDITS[.]md)")
                        || path.matches("/(views[.]js|transport[.]js|media/dena-plus/dena-plus[.]svg|media/expert/(case[.]json|demo[.](js|css)|showroom[.]js|renders/[a-z0-9_-]+[.](webp|jpg)))"))) {
                    String type =
                            path.endsWith(".js") ? "application/javascript" :
                            path.endsWith(".css") ? "text/css" :
                            path.endsWith(".jpg") ? "image/jpeg" :
                            path.endsWith(".webp") ? "image/webp" :
                            path.endsWith(".json") ? "application/json" :
                            path.endsWith(".svg") ? "image/svg+xml" :
                            path.endsWith(".html") ? "text/html" : "text/plain";
                    // Dropping the leading slash turns /media/expert/demo.js into the asset path
                    // media/expert/demo.js; if the asset cannot be opened, control falls through
                    // to the 404.
                    try { return new WebResourceResponse(type, "UTF-8", getAssets().open(path.substring(1))); }
                    catch (IOException ignored) {}
                }
                return new WebResourceResponse("text/plain", "UTF-8", 404, "Missing", null, null);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Each odapp link opens the dialog in its own mode: home, dena or demo.
                if (request.isForMainFrame() && uri.toString().equals("odapp://connect")) connectionDialog("home");
                if (request.isForMainFrame() && uri.toString().equals("odapp://connect/dena-plus")) connectionDialog("dena");
                if (request.isForMainFrame() && uri.toString().equals("odapp://connect/demo")) connectionDialog("demo");
                // External links open in another app only for a user tap in the main frame to one
                // of four fixed https hosts.
                if (request.isForMainFrame() && request.hasGesture() && "https".equals(uri.getScheme()) && ("padidehkhodro.com".equals(uri.getHost())
                        || "www.1pezeshk.com".equals(uri.getHost()) || "www.autonews.ru".equals(uri.getHost())
                        || "www.blendkit.com".equals(uri.getHost()))) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                    catch (ActivityNotFoundException e) { message("На телефоне нет приложения для открытия источника."); }
                }
                // Returning true cancels the load in the WebView, so only URLs starting with the
                // demo index page (with or without a fragment) are loaded here; odapp links and
                // external hosts never load in the page.
                return !request.getUrl().toString().startsWith(DEMO + "index.html");
            }
        });
        // restoreState returns null when the saved state cannot be restored, in which case the
        // index page is loaded fresh.
        if (state == null || web.restoreState(state) == null) web.loadUrl(DEMO + "index.html");
    }

    private void connectionDialog(String mode) {
        if (connecting) return;
        EditText field = new EditText(this);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        field.setSingleLine(true);
        // Prefills the last address that passed a check, or a default when none is stored yet.
        field.setText(getPreferences(MODE_PRIVATE).getString("server", "https://server.example"));
        new AlertDialog.Builder(this).setTitle("Общая площадка")
                .setMessage("demo".equals(mode)
                        ? "Гостевой пример откроется в браузере. Без сети тот же пример доступен на телефоне."
                        : "Каталог и сравнение открыты всем. Для входа в учебный кабинет потребуется пароль пилота. Площадка откроется в браузере.")
                .setView(field).setNegativeButton("Отмена", null)
                .setPositiveButton("Подключиться",
                        (dialog, which) -> connect(field.getText().toString().trim(), mode)).show();
    }
    /**
     * Fetches a URL and parses its body as one JSON object, throwing on any status other than 200
     * (redirects included, since they are not followed) or once the body exceeds limit bytes.
     */
    private JSONObject readPublicJson(String base, int limit) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base).openConnection();
        try {
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != 200) throw new IOException();
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The check runs before each write, so a body of exactly limit bytes passes;
                    // with limit 65536 and 65000 bytes held, a further 4096-byte read throws.
                    if (data.size() + count > limit) throw new IOException();
                    data.write(buffer, 0, count);
                }
                return new JSONObject(data.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }
    // Points to the single uncanonicalized Dena Plus request if exactly one exists, otherwise to the catalog.
    private String denaDestination(String base) {
        try {
            JSONArray items = readPublicJson(base + "/api/requests", 2 * 1024 * 1024).getJSONArray("items");
            String id = null;
            for (int i = 0; i < items.length(); i += 1) {
                JSONObject item = items.getJSONObject(i);
                // getJSONObject throws when an item has no spec object, which sends the whole
                // lookup to the catalog fallback.
                JSONObject spec = item.getJSONObject("spec");
                String brand = spec.optString("brand").trim();
                String model = spec.optString("model").trim();
                if (item.isNull("canonical") && (brand.equalsIgnoreCase("Iran Khodro")
                        || brand.equalsIgnoreCase("IKCO"))
                        && (model.equalsIgnoreCase("Dena Plus") || model.equalsIgnoreCase("Dena+"))) {
                    String value = item.optString("id");
                    // A second matching item, or a matching item whose id is not 24 lowercase hex
                    // characters, returns the catalog fragment at once.
                    if (id != null || !value.matches("[0-9a-f]{24}")) return "#catalog/dena-plus";
                    id = value;
                }
            }
            if (id != null) return "#r/" + id;
        } catch (IOException | JSONException ignored) {}
        return "#catalog/dena-plus";
    }
    private void connect(String raw, String mode) {
        String base = raw.replaceFirst("/+$", "");
        try {
            URI uri = new URI(base);
            if (!base.equals(LOCAL) && (!"https".equals(uri.getScheme())
                    || uri.getHost() == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                    || uri.getRawFragment() != null || !uri.getRawPath().isEmpty()))
                throw new IllegalArgumentException();
        } catch (Exception bad) {
            message("Укажите HTTPS-адрес стенда или http://127.0.0.1:8247");
            return;
        }
        connecting = true;
        Toast.makeText(this, "Проверяем подключение…", Toast.LENGTH_SHORT).show();
        worker.execute(() -> {
            boolean expert = false, compatible = false;
            try {
                JSONObject config = readPublicJson(base + "/api/config", 65536);
                expert = config.optBoolean("expert_demo");
                // A server counts as compatible only when its config has scope russia and an
                // issuer_key; if the read fails, both flags stay false.
                compatible = "russia".equals(config.optString("scope")) && config.has("issuer_key");
            } catch (IOException | JSONException ignored) {}
            // A compatible server without the expert flag cannot serve the guest example, so demo
            // mode stops with a message.
            boolean old = compatible && "demo".equals(mode) && !expert;
            // Demo mode opens the #demo fragment, dena mode on a compatible server makes a second
            // request for its fragment, and home mode opens the server root.
            String destination = "demo".equals(mode) ? "#demo" : compatible && "dena".equals(mode) ? denaDestination(base) : "";
            // Copied into a variable that is never reassigned so that the main-thread lambda can
            // capture it; expert and compatible are reassigned and cannot be captured.
            boolean supported = compatible;
            new Handler(Looper.getMainLooper()).post(() -> {
                connecting = false;
                // The check may end after the activity is closing or destroyed; then no dialog or
                // browser is opened.
                if (isFinishing() || isDestroyed()) return;
                if (old) {
                    message("На выбранном стенде предыдущая версия. Откройте пример на телефоне или выберите обновлённый стенд.");
                    return;
                }
                if (!supported) {
                    message("Стенд не отвечает. Проверьте адрес или USB-подключение. Учебный каталог доступен на телефоне.");
                    return;
                }
                // The address is saved only after a compatible server answers, so a failed attempt
                // keeps the earlier prefill.
                getPreferences(MODE_PRIVATE).edit().putString("server", base).apply();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/" + destination));
                // An empty session extra asks the browser to open the page as a Custom Tab.
                Bundle extras = new Bundle();
                extras.putBinder("android.support.customtabs.extra.SESSION", null);
                intent.putExtras(extras);
                try { startActivity(intent); }
                catch (ActivityNotFoundException unavailable) { message("Установите браузер для работы с общей площадкой."); }
            });
        });
    }

    private void message(String text) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton("Понятно", null).show();
    }

    @Override public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }
    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saves the WebView history with the activity state, which onCreate restores.
        web.saveState(state);
    }
    @Override public void onDestroy() {
        // shutdownNow interrupts a running check; a result it still posts returns early through
        // the isDestroyed test.
        worker.shutdownNow();
        web.destroy();
        super.onDestroy();
    }
}
