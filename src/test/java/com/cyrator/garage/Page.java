/*
 * Plays the web page's side of MainActivity in tests. Each Page builds and sets up a fresh
 * activity, finds its WebView and the NativeGarage bridge, and sends calls tagged call-1, call-2
 * and so on. Answers come back as window.garageNativeResult scripts, which answer polls for and
 * turns into a {status, body} object. Pickers are answered through Robolectric's ShadowActivity,
 * and asset or photo fetches go straight to the WebView client.
 */
package com.cyrator.garage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The page's side of MainActivity: its bridge calls and what reaches window.garageNativeResult. */
final class Page {
    /**
     * Matches a whole script such as window.garageNativeResult("call-3",200,"{\"ok\":true}"):
     * group 1 is the quoted id, group 2 the status and group 3 the quoted body, with DOTALL so a
     * body may span lines.
     */
    private static final Pattern RESULT = Pattern.compile(
            "window\\.garageNativeResult\\((\"[^\"]*\"),(\\d+),(\".*\")\\)", Pattern.DOTALL);
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    /**
     * The WebView is the first child of the first child of the content view, so a change to the
     * activity's layout moves it.
     */
    final WebView web = (WebView) ((FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content))
            .getChildAt(0)).getChildAt(0);
    final MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("NativeGarage");
    private int calls;

    static {
        // Android's HttpURLConnection sends CloudDrive's PATCH upload; the JDK's, which runs here,
        // refuses any method it does not list. Nothing here sends TRACE, so PATCH takes its place.
        try {
            Field field = HttpURLConnection.class.getDeclaredField("methods");
            field.setAccessible(true);
            String[] methods = (String[]) field.get(null);
            // field.get returns the JDK's own static array, so the swap holds for every connection
            // in this JVM; without TRACE, indexOf gives -1 and nothing changes.
            int trace = Arrays.asList(methods).indexOf("TRACE");
            if (trace >= 0) methods[trace] = "PATCH";
        } catch (ReflectiveOperationException error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    static String stub(String name) throws Exception {
        // Files are read relative to the working directory and trimmed, so a trailing newline is
        // dropped.
        return Files.readString(Path.of("target/stubs", name)).trim();
    }

    String id() { return "call-" + (++calls); }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the answer to the call with this id: {status, body}. */
    JSONObject answer(String id) throws Exception {
        // Up to 400 rounds 50 ms apart, about 20 seconds; each round first runs the work queued on
        // the main looper.
        for (int i = 0; i < 400; i++) {
            idle();
            String script = shadowOf(web).getLastEvaluatedJavascript();
            Matcher match = script == null ? null : RESULT.matcher(script);
            // Only the last evaluated script is read, and an answer for another id is skipped, so
            // callers wait on one call at a time. Wrapping a quoted group in brackets lets
            // JSONArray undo its string escapes.
            if (match != null && match.matches()
                    && new JSONArray("[" + match.group(1) + "]").getString(0).equals(id)) {
                // The JDK drops the body of a 401 to a streamed POST; Android keeps it.
                String body = new JSONArray("[" + match.group(3) + "]").getString(0);
                // An empty body becomes {}, so every answer's body parses as an object.
                return new JSONObject().put("status", Integer.parseInt(match.group(2)))
                        .put("body", new JSONObject(body.isEmpty() ? "{}" : body));
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No answer for " + id);
    }

    /** Calls a bridge method that answers through garageNativeResult, and waits for the answer. */
    JSONObject call(Consumer<String> method) throws Exception {
        String id = id();
        method.accept(id);
        return answer(id);
    }

    JSONObject request(String action, String body) throws Exception {
        return call(id -> bridge.request(id, action, body));
    }

    JSONObject pair(String code) throws Exception {
        return call(id -> bridge.pair(id, code));
    }

    /** Connects Google as the page does, choosing this account in the account picker. */
    JSONObject google(String code, String account) throws Exception {
        String id = id();
        bridge.google(id, code);
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // When no picker was started, the answer is awaited directly; otherwise the chosen account
        // goes back in the authAccount extra.
        if (picker != null) shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("authAccount", account));
        return answer(id);
    }

    static void assertStatus(int status, JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getInt("status") == status);
    }

    /** A GET in the main frame, as a tapped link makes it. */
    static WebResourceRequest navigation(String url) {
        // Always a main-frame GET with a user gesture, no redirect and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    WebResourceResponse get(String url) {
        // Skips the WebView and asks its client directly, returning the response that the client
        // builds for this URL.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, navigation(url));
    }
}
