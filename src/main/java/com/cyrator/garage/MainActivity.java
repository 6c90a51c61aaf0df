/*
 * Hosts the garage web interface in a WebView served from bundled assets and connects it to native
 * features through a JavaScript bridge. The page calls bridge methods with a request id. Native
 * work runs on the UI thread or on a single background executor, and the reply comes back by
 * evaluating window.garageNativeResult(id, status, body) or window.garageNativeNotice(message) on
 * the page. Two backends exist: "local" uses a GarageConnection built from a saved pairing code,
 * and "cloud" uses CloudPhone. The volatile mode field, saved in shared preferences, decides which
 * backend serves requests and photo loads. Pickers and Google sign-in start with
 * startActivityForResult, and their pending state lives in fields until onActivityResult uses it
 * up.
 */
package com.cyrator.garage;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewAssetLoader;

import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.AccountPicker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Only these exact paths are served from the app's assets. Any other path on the asset host
     * falls through to photo handling or to a 404.
     */
    private static final Set<String> ASSETS = Set.of(
            "/android.html", "/android.js", "/app.js", "/app.css", "/brand.svg");
    /**
     * Private preferences file that holds the pairing code under CODE and the selected backend
     * under "mode".
     */
    private static final String GARAGE_PREFS = "workshop_connection";
    private static final String CODE = "pairing";
    /**
     * The WebView's URL is compared with this before any script is evaluated, the print dialog
     * opens or a file chooser runs, so replies and native dialogs only reach the app's own page.
     */
    private static final String HOME = "https://appassets.androidplatform.net/android.html";
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    /**
     * Request codes that onActivityResult uses to route results. Each code pairs with one pending
     * field: pendingPhoto, pendingDocument, invitationRequest or googleRequest.
     */
    private static final int CHOOSE_IMAGE = 201, SAVE_DOCUMENT = 202;
    private static final int OPEN_INVITATION = 203;
    private static final int CHOOSE_GOOGLE = 301, APPROVE_GOOGLE = 302;

    /**
     * A single thread runs pairing, requests, disconnects and cloud changes one at a time in the
     * order they were queued, off the UI thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private WebView web;
    private SharedPreferences preferences;
    private CloudPhone cloud;
    /**
     * Volatile because bridge threads, the executor and WebView request threads read these two
     * fields while other threads replace them.
     */
    private volatile GarageConnection connection;
    /**
     * The empty string means no backend is chosen. "local" is only kept when a connection exists,
     * and "cloud" only when cloud.exists() is true; onCreate and selectMode check this.
     */
    private volatile String mode = "";
    /**
     * Holds the page's request id while the invitation file picker is open. It is set and cleared
     * on the UI thread.
     */
    private String invitationRequest;
    /**
     * Id and account chosen during the Google flow. They stay set from the account picker through
     * authorization and are cleared by cancelGoogle or finishGoogle.
     */
    private String googleRequest, chosenAccount;
    /**
     * Null means the existing cloud link is reauthorized. Otherwise it holds the parsed invitation
     * used to connect.
     */
    private JSONObject googleInvitation;
    /**
     * WebView's file chooser callback, held until the image picker returns. It must be answered
     * exactly once.
     */
    private ValueCallback<Uri[]> pendingPhoto;
    /**
     * UTF-8 bytes waiting for the create-document dialog to return. While non-null, further saves
     * are ignored.
     */
    private byte[] pendingDocument;

    /**
     * Exposed to the page as NativeGarage. Methods that take an id answer later through result or
     * error with that id. The others return a value directly or only reload the page or show a
     * notice.
     */
    public final class Bridge {
        @JavascriptInterface public boolean paired() { return connection != null; }
        @JavascriptInterface public String mode() { return mode; }
        @JavascriptInterface public boolean cloudExists() { return cloud.exists(); }
        @JavascriptInterface public void google(String id, String invitation) {
            // Moved to the UI thread because it starts an activity and reads and writes the Google
            // pending fields.
            runOnUiThread(() -> chooseGoogle(id, invitation));
        }
        @JavascriptInterface public void invitation(String id) {
            runOnUiThread(() -> {
                // Only one invitation pick can run at a time. A second call gets a 503 error reply
                // and does not replace the first id.
                if (invitationRequest != null) { error(id, "Close the invitation picker first."); return; }
                invitationRequest = id;
                Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("text/plain")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // If the picker cannot start, the id is cleared so later calls are not blocked.
                try { startActivityForResult(picker, OPEN_INVITATION); }
                catch (Exception error) { invitationRequest = null; error(id, "The invitation picker could not open."); }
            });
        }
        @JavascriptInterface public void cloudStatus(String id) {
            // Runs on the calling bridge thread rather than the executor. It calls pulse(false)
            // first, then replies 200 with the status JSON.
            try { cloud.pulse(false); result(id, 200, cloud.status().toString()); }
            catch (Exception error) { error(id, "Check the workshop Google connection."); }
        }
        @JavascriptInterface public void selectMode(String next) {
            runOnUiThread(() -> {
                // A switch is only accepted when its backend is available, and the empty string
                // always clears the choice. Other values are ignored without a reply. The reload
                // makes the page start again and read the new value through mode().
                if ((next.equals("cloud") && cloud.exists())
                        || (next.equals("local") && connection != null) || next.isEmpty()) {
                    mode = next;
                    preferences.edit().putString("mode", mode).apply();
                    if (web != null) web.reload();
                }
            });
        }
        @JavascriptInterface public void forgetCloud(String id) {
            executor.execute(() -> {
                try {
                    // Mode is cleared whichever backend was active. A saved local pairing
                    // therefore stays stored but is not selected until selectMode("local") is
                    // called.
                    cloud.forget();
                    mode = "";
                    preferences.edit().putString("mode", mode).apply();
                    result(id, 200, "{}");
                } catch (Exception error) { error(id, error.getMessage()); }
            });
        }
        @JavascriptInterface public void pair(String id, String code) {
            executor.execute(() -> {
                GarageConnection next;
                // A rejected code's IllegalArgumentException message is shown to the page as it
                // is. Any other construction failure gets a generic message.
                try { next = new GarageConnection(code); }
                catch (IllegalArgumentException error) { error(id, error.getMessage()); return; }
                catch (Exception error) { error(id, "Garage could not prepare a secure connection."); return; }
                try {
                    // The code is verified with a "session" request that has no body. Pairing only
                    // succeeds when the status is 200 and the profile has both setup and mobile
                    // true. For example, {"setup":true,"mobile":false} gets the owner-setup
                    // message, and a reply that is not JSON throws and gets the Wi-Fi message.
                    GarageConnection.Result response = next.request("session", null);
                    JSONObject profile = new JSONObject(response.json());
                    if (response.status() != 200 || !profile.optBoolean("setup")
                            || !profile.optBoolean("mobile")) {
                        error(id, "Finish owner setup on the garage computer first."); return;
                    }
                    // The trimmed code is saved before connection and mode are swapped, so
                    // onCreate rebuilds a connection from it on the next launch.
                    preferences.edit().putString(CODE, code.trim()).apply();
                    connection = next;
                    mode = "local";
                    preferences.edit().putString("mode", mode).apply();
                    result(id, 200, "{}");
                } catch (Exception error) {
                    error(id, "Could not verify the garage computer. Check the Wi-Fi and paste a current pairing code.");
                }
            });
        }
        @JavascriptInterface public void request(String id, String action, String body) {
            executor.execute(() -> {
                // The backend is chosen by mode when the task runs, not when the page called.
                if (mode.equals("cloud")) {
                    try { result(id, 200, cloud.request(action, body).toString()); }
                    catch (Exception error) {
                        // Cloud failures reply 400 with an error object, using a generic message
                        // when the exception has none. Local failures reply 503 through error().
                        result(id, 400, "{\"error\":" + JSONObject.quote(error.getMessage() == null
                                ? "Garage could not finish this action." : error.getMessage()) + "}");
                    }
                    return;
                }
                // A snapshot, so a pair or disconnect queued later cannot swap the connection
                // partway through this request.
                GarageConnection active = connection;
                if (active == null) { error(id, "Pair this phone with the garage computer first."); return; }
                try {
                    GarageConnection.Result response = active.request(action, body);
                    // The garage's status and JSON reach the page unchanged, including non-200
                    // responses.
                    result(id, response.status(), response.json());
                } catch (Exception error) {
                    error(id, "Garage computer is unreachable. Keep it running and check your workshop Wi-Fi.");
                }
            });
        }
        @JavascriptInterface public void disconnect() {
            // Queued on the executor, so requests already waiting finish before the code and
            // connection are dropped.
            executor.execute(() -> {
                preferences.edit().remove(CODE).apply();
                connection = null;
                mode = "";
                preferences.edit().putString("mode", mode).apply();
                runOnUiThread(() -> { if (web != null) web.reload(); });
            });
        }
        @JavascriptInterface public void save(
                String filename, String content, String mimeType) {
            // Content over 38,000,000 characters, or any type other than CSV or JSON, is dropped
            // with no notice to the page. The limit counts UTF-16 characters, so the UTF-8 bytes
            // can be larger.
            if (content.length() > 38_000_000 || !Set.of("text/csv", "application/json").contains(mimeType)) return;
            runOnUiThread(() -> {
                // A save requested while another dialog is open is dropped without a notice.
                if (pendingDocument != null) return;
                pendingDocument = content.getBytes(StandardCharsets.UTF_8);
                Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(mimeType);
                // Every character that is not an ASCII letter, digit, dot, underscore, space or
                // hyphen becomes "_". For example, "Job #12/ä.csv" becomes "Job _12__.csv".
                request.putExtra(Intent.EXTRA_TITLE, filename.replaceAll("[^a-zA-Z0-9._ -]", "_"));
                try { startActivityForResult(request, SAVE_DOCUMENT); }
                catch (Exception error) { pendingDocument = null; notifyPage("The save dialog could not open."); }
            });
        }
        @JavascriptInterface public void print() {
            runOnUiThread(() -> {
                // Printing only works while the main page is shown. It prints the WebView's
                // current content on A4.
                if (web == null || !HOME.equals(web.getUrl())) return;
                try {
                    PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
                    manager.print("CYRATOR Garage", web.createPrintDocumentAdapter("CYRATOR Garage"),
                            new PrintAttributes.Builder()
                                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
                } catch (Exception error) { notifyPage("The print dialog could not open."); }
            });
        }
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        preferences = getSharedPreferences(GARAGE_PREFS, MODE_PRIVATE);
        // If the stored code cannot build a connection, the code is removed so the same failure is
        // not repeated on every launch, and connection stays null.
        try { connection = new GarageConnection(preferences.getString(CODE, "")); }
        catch (Exception error) { if (preferences.contains(CODE)) preferences.edit().remove(CODE).apply(); }
        cloud = new CloudPhone(this);
        // The default is "local" only when a connection was built. A stored value whose backend is
        // unavailable falls back to "" in memory without being saved.
        mode = preferences.getString("mode", connection == null ? "" : "local");
        if ((mode.equals("cloud") && !cloud.exists())
                || (mode.equals("local") && connection == null)) mode = "";
        // The window draws behind the system bars. The insets listener below pads the root so the
        // WebView stays clear of the bars, cutouts and keyboard.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(true);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightNavigationBars(true);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(243, 242, 238));
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Bottom padding is the larger of the bars and the keyboard. With a 48px bar and an
            // 800px keyboard it is 800, so the keyboard never covers page content.
            view.setPadding(bars.left, bars.top, bars.right,
                    Math.max(bars.bottom, keyboard.bottom));
            // Consuming the insets keeps them from reaching the WebView as well.
            return WindowInsetsCompat.CONSUMED;
        });
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        // With no cache, assets and photos are fetched through shouldInterceptRequest on every
        // load.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The page reaches the bridge under this name.
        web.addJavascriptInterface(new Bridge(), "NativeGarage");
        // The loader maps the whole asset host to app assets, but it is only consulted for paths
        // listed in ASSETS.
        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
                .addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(this)).build();
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Anything other than a GET over https to the asset host on its default port gets
                // a 404. The page therefore loads nothing from other origins.
                if (!"GET".equals(request.getMethod()) || !"https".equals(url.getScheme())
                        || !"appassets.androidplatform.net".equals(url.getHost())
                        || url.getPort() != -1) return missing();
                String path = url.getPath();
                if (path != null && ASSETS.contains(path)) {
                    WebResourceResponse local = loader.shouldInterceptRequest(url);
                    // A listed path that the loader cannot find falls through to the photo checks
                    // and then to a 404.
                    if (local != null) return local;
                }
                GarageConnection active = connection;
                // In cloud mode photos come only from cloud.photo, served as JPEG with no-store. A
                // null result or an exception gives a 404, and the local connection is never
                // tried.
                if (GarageConnection.isPhoto(path) && mode.equals("cloud")) {
                    try {
                        byte[] image = cloud.photo(path);
                        if (image != null) return new WebResourceResponse("image/jpeg", null, 200, "OK",
                                Map.of("Cache-Control", "no-store"), new ByteArrayInputStream(image));
                    } catch (Exception ignored) { }
                    return missing();
                }
                // Only a 200 response is served. Other statuses and any exception fall through to
                // a 404.
                if (GarageConnection.isPhoto(path) && active != null) {
                    try {
                        GarageConnection.Result response = active.request(path, null);
                        // Drop the photo if the phone was re-paired while it loaded.
                        if (response.status() == 200 && active == connection) {
                            return new WebResourceResponse("image/jpeg", null, 200, "OK",
                                    Map.of("Cache-Control", "no-store"),
                                    new ByteArrayInputStream(response.body()));
                        }
                    } catch (Exception ignored) { }
                }
                return missing();
            }
            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Every navigation is blocked. Only a tapped main-frame link whose whole URL is
                // wa.me, then 8 to 15 digits, then ?text= with some text, is handed to another
                // app.
                if (request.isForMainFrame() && request.hasGesture()
                        && url.toString().matches("https://wa\\.me/[0-9]{8,15}\\?text=.+")) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, url)); }
                    catch (Exception error) { notifyPage("No app could open the WhatsApp message."); }
                }
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(
                    WebView view, ValueCallback<Uri[]> callback, FileChooserParams ignored) {
                // Choosers from any other page are answered with null at once so they are not left
                // waiting.
                if (!HOME.equals(web.getUrl())) {
                    callback.onReceiveValue(null);
                    return true;
                }
                // An older unanswered callback is resolved with null before it is replaced, so no
                // callback is left pending.
                if (pendingPhoto != null) pendingPhoto.onReceiveValue(null);
                pendingPhoto = callback;
                Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("image/*");
                picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try { startActivityForResult(picker, CHOOSE_IMAGE); }
                catch (Exception error) {
                    pendingPhoto = null;
                    callback.onReceiveValue(null);
                    notifyPage("The photo picker could not open.");
                }
                return true;
            }
        });
        web.loadUrl(HOME);
    }

    /**
     * Empty 404 response used for every request that is not served.
     */
    private static WebResourceResponse missing() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    private void evaluate(String script) {
        runOnUiThread(() -> {
            // Runs only on the UI thread and only while the main page is loaded. Otherwise the
            // script is dropped, so replies are lost after navigation or after onDestroy clears
            // web.
            if (web != null && HOME.equals(web.getUrl())) web.evaluateJavascript(script, null);
        });
    }

    private void result(String id, int status, String body) {
        // The id and body are quoted as JavaScript string literals, so the page receives the body
        // as a string and must parse it. For example, result("7", 200, "{}") evaluates
        // window.garageNativeResult("7",200,"{}").
        evaluate("window.garageNativeResult(" + JSONObject.quote(id) + "," + status
                + "," + JSONObject.quote(body) + ")");
    }

    private void error(String id, String message) {
        // Every error reply uses status 503 and a body of the form {"error": message}.
        result(id, 503, "{\"error\":" + JSONObject.quote(message) + "}");
    }

    private void notifyPage(String message) {
        evaluate("window.garageNativeNotice(" + JSONObject.quote(message) + ")");
    }

    private void chooseGoogle(String id, String invitation) {
        if (googleRequest != null) { error(id, "Finish the current Google sign-in."); return; }
        try {
            // An empty invitation when a cloud link already exists means reauthorize, which leaves
            // googleInvitation null. Otherwise the trimmed text must parse through
            // CloudWire.invitation, and a throw ends the flow before any picker opens.
            googleInvitation = invitation.isEmpty() && cloud.exists()
                    ? null : CloudWire.invitation(invitation.trim());
        } catch (Exception error) {
            error(id, "Paste the Google sync code from Garage on Windows.");
            return;
        }
        googleRequest = id;
        chosenAccount = null;
        try {
            // The chooser is limited to Google accounts and always shown, even when only one
            // account exists.
            Intent picker = AccountPicker.newChooseAccountIntent(
                    new AccountPicker.AccountChooserOptions.Builder()
                            .setAllowableAccountsTypes(Collections.singletonList("com.google"))
                            .setAlwaysShowAccountPicker(true)
                            .setTitleOverrideText("Choose the workshop Google account").build());
            startActivityForResult(picker, CHOOSE_GOOGLE);
        } catch (Exception error) {
            cancelGoogle("Google sign-in could not open. Check Google Play services.");
        }
    }

    /**
     * Replies to the waiting page request if there is one, then resets all Google state so a new
     * sign-in can start.
     */
    private void cancelGoogle(String message) {
        if (googleRequest != null) error(googleRequest, message);
        googleRequest = null;
        googleInvitation = null;
        chosenAccount = null;
    }

    private void finishGoogle(AuthorizationResult authorization) {
        String id = googleRequest;
        String account = chosenAccount;
        String token = authorization.getAccessToken();
        JSONObject invitation = googleInvitation;
        // An access token is required, along with the id and account recorded earlier. Without any
        // of them the flow is cancelled.
        if (id == null || account == null || token == null) {
            cancelGoogle("Google did not allow Garage access.");
            return;
        }
        // The fields are cleared on this thread before the background work starts. The values are
        // captured in locals, so a new sign-in can start while this one finishes.
        googleRequest = null;
        googleInvitation = null;
        chosenAccount = null;
        executor.execute(() -> {
            try {
                // A null invitation reauthorizes the existing link. Otherwise the link is
                // connected from the invitation. Either way, success selects and saves "cloud".
                if (invitation == null) cloud.reauthorize(account, token);
                else cloud.connect(invitation, account, token);
                mode = "cloud";
                preferences.edit().putString("mode", mode).apply();
                result(id, 200, cloud.status().toString());
            } catch (Exception error) {
                error(id, error.getMessage() == null
                        ? "The workshop could not be connected." : error.getMessage());
            }
        });
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Google sign-in has two steps: the account pick, then authorization, which may need a
        // consent screen. Results that arrive with no pending request are ignored.
        if (request == CHOOSE_GOOGLE || request == APPROVE_GOOGLE) {
            if (googleRequest == null) return;
            if (result != RESULT_OK || data == null) {
                cancelGoogle("Google sign-in was cancelled.");
                return;
            }
            try {
                if (request == CHOOSE_GOOGLE) {
                    // The chosen account name is read from the "authAccount" extra.
                    chosenAccount = data.getStringExtra("authAccount");
                    if (chosenAccount == null) { cancelGoogle("Choose the workshop Google account."); return; }
                    Identity.getAuthorizationClient(this)
                            .authorize(CloudDrive.authorization(chosenAccount))
                            .addOnSuccessListener(authorization -> {
                                try {
                                    // When consent is still needed, show Google's screen. Its
                                    // result comes back as APPROVE_GOOGLE and is handled below.
                                    if (authorization.hasResolution()) {
                                        startIntentSenderForResult(authorization.getPendingIntent()
                                                .getIntentSender(), APPROVE_GOOGLE, null, 0, 0, 0);
                                    } else {
                                        finishGoogle(authorization);
                                    }
                                } catch (Exception error) {
                                    cancelGoogle("Google could not finish the workshop authorization.");
                                }
                            })
                            .addOnFailureListener(error ->
                                    cancelGoogle("Google could not authorize this Garage installation."));
                } else {
                    // Result of the consent screen. Any exception while reading it reaches the
                    // cancel below.
                    finishGoogle(Identity.getAuthorizationClient(this)
                            .getAuthorizationResultFromIntent(data));
                }
            } catch (Exception error) {
                cancelGoogle("Google could not finish the workshop authorization.");
            }
            return;
        }
        if (request == OPEN_INVITATION) {
            // Cleared before the checks, so a new pick is allowed whatever this result was.
            String id = invitationRequest;
            invitationRequest = null;
            if (id == null) return;
            Uri uri = data == null ? null : data.getData();
            // Only content URIs from the document picker are accepted.
            if (result != RESULT_OK || uri == null
                    || !"content".equals(uri.getScheme())) {
                error(id, "No invitation selected."); return;
            }
            executor.execute(() -> {
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new IOException();
                    // Read one byte past the limit to detect oversized files.
                    byte[] bytes = new byte[1025];
                    // The loop stops when the buffer is full or read returns 0 or -1. A 1024-byte
                    // file passes, while a 2000-byte file fills all 1025 bytes and is rejected.
                    int count = 0, read;
                    while (count < bytes.length
                            && (read = input.read(bytes, count, bytes.length - count)) > 0) {
                        count += read;
                    }
                    if (count > 1024) throw new IOException();
                    String code = new String(bytes, 0, count, StandardCharsets.UTF_8).trim();
                    // The trimmed text is only returned when CloudWire.invitation accepts it
                    // without throwing. The reply is {"code": text}.
                    CloudWire.invitation(code);
                    result(id, 200, new JSONObject().put("code", code).toString());
                } catch (Exception error) {
                    error(id, "Select a Garage invitation file from the workshop owner.");
                }
            });
            return;
        }
        if (request == CHOOSE_IMAGE) {
            ValueCallback<Uri[]> callback = pendingPhoto;
            pendingPhoto = null;
            Uri uri = data == null ? null : data.getData();
            // The chooser gets a one-element array only for an OK result with a content URI.
            // Otherwise it gets null.
            if (callback != null) callback.onReceiveValue(result == RESULT_OK && uri != null
                    && "content".equals(uri.getScheme()) ? new Uri[]{uri} : null);
            return;
        }
        if (request == SAVE_DOCUMENT) {
            // Taken and cleared first, so a new save can start whatever this result was.
            byte[] bytes = pendingDocument;
            pendingDocument = null;
            if (bytes == null || result != RESULT_OK || data == null) {
                notifyPage("Save cancelled."); return;
            }
            // The file is opened in "w" mode, and the bytes are written on the UI thread.
            try (OutputStream output = getContentResolver().openOutputStream(data.getData(), "w")) {
                if (output == null) throw new IOException();
                output.write(bytes);
                notifyPage("File saved.");
            } catch (Exception error) { notifyPage("The file could not be saved."); }
        }
    }

    @Override public void onBackPressed() {
        if (web == null) return;
        // The page's garageBack handler gets the first chance at the back press. The result
        // arrives as JSON text, so only a boolean true prevents the default back action, and a
        // missing function yields false.
        web.evaluateJavascript("typeof window.garageBack==='function' && window.garageBack()",
                value -> { if (!"true".equals(value)) super.onBackPressed(); });
    }

    @Override protected void onDestroy() {
        // Tasks still queued are dropped and the running one is interrupted before the cloud is
        // closed. Clearing web afterwards makes any later evaluate call a no-op.
        executor.shutdownNow();
        cloud.close();
        if (pendingPhoto != null) pendingPhoto.onReceiveValue(null);
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }
}
