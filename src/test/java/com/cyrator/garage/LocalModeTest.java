/*
 * Drives the app's local mode, in which the phone pairs with the garage computer by code and
 * relays the page's requests to it. The tests check that pairing survives a relaunch and that
 * requests need a PIN login and carry photos both ways. They also check that disconnecting forgets
 * the pairing and that bad codes and PINs are refused.
 */
package com.cyrator.garage;

import static com.cyrator.garage.Page.assertStatus;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Local mode against the workshop stand-in (stubs/workshop.js, started by stubs/namespace.sh). */
@RunWith(RobolectricTestRunner.class)
public class LocalModeTest {
    /**
     * An 8 by 8 all-black RGB image encoded as JPEG, small but real enough for the photo round
     * trip; the same bytes are later compared with what the photo route serves.
     */
    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * Builds the body for the action operation: a fresh random id, the action name and its input,
     * as a JSON string.
     */
    static String action(String action, JSONObject input) throws Exception {
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("action", action)
                .put("input", input).toString();
    }

    /** The job.photo action that the page sends for this JPEG. */
    static String photo(String job, byte[] image) throws Exception {
        // The image travels inline as a base64 data URL with the JPEG type.
        return action("job.photo", new JSONObject().put("id", job)
                .put("image", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(image)));
    }

    @Test public void pairsAndKeepsThePairingOnRelaunch() throws Exception {
        Page page = new Page();
        assertStatus(200, page.pair(Page.stub("pairing.txt")));
        assertTrue(page.bridge.paired());
        assertEquals("local", page.bridge.mode());
        // A second Page relaunches the activity over the same app data, so this checks that the
        // pairing was stored.
        Page again = new Page();
        assertTrue(again.bridge.paired());
        assertEquals("local", again.bridge.mode());
    }

    @Test public void relaysRequestsAndPhotos() throws Exception {
        Page page = new Page();
        page.pair(Page.stub("pairing.txt"));
        // Paired but not logged in, state is refused with 401; the PIN 1234 then logs in as Alex,
        // a Technician.
        assertStatus(401, page.request("state", null));
        assertStatus(200, page.request("login", "{\"pin\":\"1234\"}"));
        assertEquals("Alex", page.request("session", null).getJSONObject("body").getJSONObject("user").getString("name"));
        JSONObject state = page.request("state", null).getJSONObject("body");
        assertEquals("Technician", state.getJSONObject("user").getString("role"));
        String job = state.getJSONArray("jobs").getJSONObject(0).getString("id");
        long revision = page.request("revision", null).getJSONObject("body").getLong("revision");
        byte[] image = jpeg();
        assertStatus(200, page.request("action", photo(job, image)));
        // A photo action raises the revision by exactly one, for example 41 to 42.
        assertEquals(revision + 1, page.request("revision", null).getJSONObject("body").getLong("revision"));
        JSONObject changed = page.request("state", null).getJSONObject("body").getJSONArray("jobs").getJSONObject(0);
        String photo = changed.getJSONArray("photos").getString(0);
        WebResourceResponse response = page.get("https://appassets.androidplatform.net/api/photo/" + job + "/" + photo);
        assertEquals(200, response.getStatusCode());
        assertArrayEquals(image, response.getData().readAllBytes());
        // A job.note without text is rejected with 400.
        assertStatus(400, page.request("action", action("job.note", new JSONObject().put("id", job))));
        assertTrue(page.request("backup", "{}").getJSONObject("body").getJSONArray("jobs").length() > 0);
        // After logout the session is gone and state is refused with 401 again.
        assertStatus(200, page.request("logout", "{}"));
        assertStatus(401, page.request("state", null));
    }

    @Test public void disconnectClearsPairingAndMode() throws Exception {
        Page page = new Page();
        page.pair(Page.stub("pairing.txt"));
        page.bridge.disconnect();
        // The disconnect runs on the request executor, so this answer comes after it.
        assertEquals("{\"error\":\"Pair this phone with the garage computer first.\"}",
                page.request("state", null).getJSONObject("body").toString());
        Page again = new Page();
        assertFalse(again.bridge.paired());
        assertEquals("", again.bridge.mode());
    }

    @Test public void refusesBadCodesCertificatesAndPins() throws Exception {
        Page page = new Page();
        String code = Page.stub("pairing.txt");
        assertEquals("Paste the full code from Settings on the garage computer.",
                page.pair("FVG1:10.77.0.2:8443").getJSONObject("body").getString("error"));
        assertEquals("The code must point to a private workshop network address.",
                page.pair(code.replace("10.77.0.2", "8.8.8.8")).getJSONObject("body").getString("error"));
        // The same code with its last 64 characters replaced cannot be verified: the answer is 503
        // and the phone stays unpaired.
        JSONObject pinned = page.pair(code.substring(0, code.length() - 64) + "0".repeat(64));
        assertStatus(503, pinned);
        assertTrue(pinned.getJSONObject("body").getString("error").startsWith("Could not verify the garage computer."));
        assertFalse(page.bridge.paired());
        page.pair(code);
        // With a good pairing, a wrong PIN gives 401 and leaves state refused.
        assertStatus(401, page.request("login", "{\"pin\":\"0000\"}"));
        assertStatus(401, page.request("state", null));
    }
}
