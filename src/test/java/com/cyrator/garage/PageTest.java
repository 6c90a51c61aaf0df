/*
 * Checks what MainActivity does for the page besides the bridge's requests. These are the files
 * the app-assets origin serves, saving text through the document picker, printing, and the image
 * file chooser. They also include which links open other apps, the back button and mode selection.
 * Each test builds its own Page and plays the system's part through Robolectric shadows, answering
 * pickers with receiveResult and reading the last evaluated script.
 */
package com.cyrator.garage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;

/** What MainActivity does for the page: its assets, links, pickers, printing and back. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private static final String ORIGIN = "https://appassets.androidplatform.net";

    @Test public void servesTheFiveAssetsOnly() throws Exception {
        Page page = new Page();
        // Each asset's MIME type must contain this text, so a type such as text/javascript with a
        // charset also passes.
        Map<String, String> types = Map.of("/android.html", "text/html", "/android.js", "javascript",
                "/app.js", "javascript", "/app.css", "text/css", "/brand.svg", "image/svg+xml");
        for (Map.Entry<String, String> asset : types.entrySet()) {
            WebResourceResponse response = page.get(ORIGIN + asset.getKey());
            assertTrue(asset.getKey(), response.getMimeType().contains(asset.getValue()));
            assertTrue(asset.getKey(), response.getData().readAllBytes().length > 0);
        }
        assertTrue(new String(page.get(ORIGIN + "/android.html").getData().readAllBytes(), StandardCharsets.UTF_8)
                .contains("/android.js"));
        // A path outside the five, and the same file name on another origin, both get 404.
        assertEquals(404, page.get(ORIGIN + "/secret.txt").getStatusCode());
        assertEquals(404, page.get("https://example.com/android.html").getStatusCode());
    }

    @Test public void savesTheTextToThePickedDocument() throws Exception {
        Page page = new Page();
        // The suggested file name has / and : replaced with _, so Jobs/May:Q1.csv becomes
        // Jobs_May_Q1.csv.
        page.bridge.save("Jobs/May:Q1.csv", "Job,Status\n1,Open", "text/csv");
        Page.idle();
        ShadowActivity.IntentForResult picker = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("Jobs_May_Q1.csv", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri uri = Uri.parse("content://documents/jobs.csv");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The chosen document is backed by an in-memory stream, so the written text can be
        // compared, after which the page is told File saved.
        shadowOf(page.activity.getContentResolver()).registerOutputStream(uri, saved);
        shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("Job,Status\n1,Open", saved.toString(StandardCharsets.UTF_8));
        assertEquals("window.garageNativeNotice(\"File saved.\")", shadowOf(page.web).getLastEvaluatedJavascript());
        // A text/html save starts no picker at all.
        page.bridge.save("page.html", "<p>", "text/html");
        Page.idle();
        assertNull(shadowOf(page.activity).getNextStartedActivityForResult());
    }

    @Test public void printOpensThePrintDialog() throws Exception {
        Page page = new Page();
        // Robolectric has no WebView renderer to lay out pages, nor a print service: a renderer that
        // hands out an empty adapter, and a service that records what it is asked to print.
        PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
            @Override public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal signal,
                    LayoutResultCallback callback, Bundle extras) { }
            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor out, CancellationSignal signal,
                    WriteResultCallback callback) { }
        };
        Class<?> renderer = Class.forName("android.webkit.WebViewProvider");
        Field provider = WebView.class.getDeclaredField("mProvider");
        provider.setAccessible(true);
        // Every other WebViewProvider method returns null from this proxy, so only the print
        // adapter comes from it.
        provider.set(page.web, Proxy.newProxyInstance(renderer.getClassLoader(), new Class<?>[]{renderer},
                (proxy, method, args) -> method.getName().equals("createPrintDocumentAdapter") ? adapter : null));
        List<Object[]> printed = new ArrayList<>();
        Class<?> service = Class.forName("android.print.IPrintManager");
        // Records the arguments of each print call and answers null to every method.
        Object recorder = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
            if (method.getName().equals("print")) printed.add(args);
            return null;
        });
        // Built through PrintManager's (Context, IPrintManager, int, int) constructor so that the
        // recorder takes the print call, then set as the activity's print service.
        PrintManager manager = PrintManager.class.getConstructor(Context.class, service, int.class, int.class)
                .newInstance(page.activity, recorder, 0, 0);
        ((ShadowContextImpl) Shadow.extract(page.activity.getBaseContext())).setSystemService(Context.PRINT_SERVICE, manager);
        page.bridge.print();
        Page.idle();
        // The print call's arguments are the app label as the job name, a non-null second
        // argument, and attributes that ask for ISO A4 paper.
        assertEquals("CYRATOR Garage", printed.get(0)[0]);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, ((PrintAttributes) printed.get(0)[2]).getMediaSize());
        assertNotNull(printed.get(0)[1]);
    }

    @Test public void fileChooserHandsBackThePickedContentUri() {
        Page page = new Page();
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        Uri uri = Uri.parse("content://media/photo/7");
        shadowOf(page.web).getWebChromeClient().onShowFileChooser(page.web, picked::set, null);
        ShadowActivity.IntentForResult picker = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals("image/*", picker.intent.getType());
        shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertArrayEquals(new Uri[]{uri}, picked.get());
        // A file URI from the picker is not passed on; the callback gets null instead.
        shadowOf(page.web).getWebChromeClient().onShowFileChooser(page.web, picked::set, null);
        picker = shadowOf(page.activity).getNextStartedActivityForResult();
        shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/photo.jpg")));
        assertNull(picked.get());
    }

    @Test public void onlyWhatsAppLinksLeaveTheApp() {
        Page page = new Page();
        String link = "https://wa.me/447700900123?text=Your%20car%20is%20ready";
        // Returning true keeps the WebView from loading the link; a wa.me link is also opened with
        // ACTION_VIEW, but another site starts nothing.
        assertTrue(shadowOf(page.web).getWebViewClient().shouldOverrideUrlLoading(page.web, Page.navigation(link)));
        Intent opened = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link, opened.getDataString());
        assertTrue(shadowOf(page.web).getWebViewClient().shouldOverrideUrlLoading(page.web,
                Page.navigation("https://example.com/")));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test public void backAsksThePageFirst() {
        Page page = new Page();
        // Back first asks the page's garageBack handler: an answer of true keeps the activity, and
        // false finishes it.
        page.activity.onBackPressed();
        assertEquals("typeof window.garageBack==='function' && window.garageBack()",
                shadowOf(page.web).getLastEvaluatedJavascript());
        shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(page.activity.isFinishing());
        page.activity.onBackPressed();
        shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(page.activity.isFinishing());
    }

    @Test public void selectModeOnlySwitchesToAnAvailableMode() throws Exception {
        Page page = new Page();
        // Local cannot be chosen before pairing, so the mode stays empty.
        page.bridge.selectMode("local");
        Page.idle();
        assertEquals("", page.bridge.mode());
        page.pair(Page.stub("pairing.txt"));
        // Pairing switches the mode to local; cloud is ignored because no cloud connection exists
        // here, and an empty mode is accepted.
        page.bridge.selectMode("cloud");
        Page.idle();
        assertEquals("local", page.bridge.mode());
        page.bridge.selectMode("");
        Page.idle();
        assertEquals("", page.bridge.mode());
        page.bridge.selectMode("local");
        Page.idle();
        assertEquals("local", page.bridge.mode());
    }
}
