/*
 * Drives the app's cloud mode end to end through Page, which plays the web page calling
 * MainActivity's bridge. Each test connects with a line of invitations.txt and a chosen Google
 * account. It then queues job actions and polls the status or sync operation until the pending
 * count drops or another flag shows the work is done. A new Page within a test relaunches the
 * activity over the same app data, which is how keeping and forgetting the connection are checked.
 */
package com.cyrator.garage;

import static com.cyrator.garage.LocalModeTest.action;
import static com.cyrator.garage.Page.assertStatus;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Cloud mode against the Drive and workshop stand-ins (stubs/drive.js, stubs/workshop.js). */
@RunWith(RobolectricTestRunner.class)
public class CloudModeTest {
    /**
     * The account that the invitations accept; any other account is refused with the error checked
     * in the last test.
     */
    private static final String WORKSHOP = "workshop@example.com";

    private static String invitation(int line) throws Exception {
        return Page.stub("invitations.txt").split("\n")[line];
    }

    /** Asks for the operation's status until it passes; a non-urgent one syncs every 10 s. */
    private static JSONObject until(Page page, String operation, Predicate<JSONObject> done) throws Exception {
        // At most 120 polls 250 ms apart, about 30 seconds, which leaves room for several
        // 10-second syncs; the status body that passes is returned so callers can read its
        // reviews.
        for (int i = 0; i < 120; i++) {
            JSONObject status = page.request(operation, null).getJSONObject("body");
            if (done.test(status)) return status;
            Thread.sleep(250);
        }
        throw new AssertionError("The sync did not finish.");
    }

    private static JSONObject firstJob(Page page) throws Exception {
        return page.request("state", null).getJSONObject("body").getJSONArray("jobs").getJSONObject(0);
    }

    @Test public void connectsSyncsAndForgets() throws Exception {
        Page page = new Page();
        // A 200 answer means the invitation and account were accepted, and the mode is cloud at
        // once.
        assertStatus(200, page.google(invitation(0), WORKSHOP));
        assertEquals("cloud", page.bridge.mode());
        until(page, "status", status -> status.optBoolean("ready"));
        assertEquals(WORKSHOP, page.call(page.bridge::cloudStatus).getJSONObject("body").getString("account"));
        assertEquals("Technician", page.request("session", null).getJSONObject("body")
                .getJSONObject("user").getString("role"));
        // The revision before the note, to prove that the synced note raised it.
        long revision = page.request("revision", null).getJSONObject("body").getLong("revision");
        JSONObject job = firstJob(page);
        String id = job.getString("id");

        assertTrue(page.request("action", action("job.note", new JSONObject().put("id", id).put("text", "Pads worn")))
                .getJSONObject("body").getBoolean("queued"));
        // Before the sync the note waits in the queue, counted as one pending action.
        assertEquals(1, page.request("status", null).getJSONObject("body").getInt("pending"));
        until(page, "sync", status -> status.optInt("pending") == 0);
        assertEquals("Pads worn", firstJob(page).getJSONArray("notes").getString(0));
        assertTrue(page.request("revision", null).getJSONObject("body").getLong("revision") > revision);

        // Two status changes in a row: after the sync the later one, Ready, comes back as a review
        // while the job keeps In progress, and clear-reviews answers with an empty list.
        page.request("action", action("job.status", new JSONObject().put("id", id).put("status", "In progress")));
        page.request("action", action("job.status", new JSONObject().put("id", id).put("status", "Ready")));
        JSONArray reviews = until(page, "sync", status -> status.optInt("pending") == 0).getJSONArray("reviews");
        assertEquals(1, reviews.length());
        assertEquals("Ready", reviews.getJSONObject(0).getString("original"));
        assertEquals("In progress", firstJob(page).getString("status"));
        assertEquals(0, page.request("clear-reviews", null).getJSONObject("body").getJSONArray("reviews").length());

        byte[] image = LocalModeTest.jpeg();
        page.request("action", LocalModeTest.photo(id, image));
        until(page, "sync", status -> status.optInt("pending") == 0);
        String photo = firstJob(page).getJSONArray("photos").getString(0);
        // The photo name comes from the synced job, and the photo route serves the same JPEG bytes
        // that were queued.
        WebResourceResponse response = page.get("https://appassets.androidplatform.net/api/photo/" + id + "/" + photo);
        assertArrayEquals(image, response.getData().readAllBytes());

        // A second Page relaunches the activity; the cloud mode and connection survive, and an
        // empty code reconnects the workshop account.
        Page again = new Page();
        assertEquals("cloud", again.bridge.mode());
        assertTrue(again.bridge.cloudExists());
        assertStatus(200, again.google("", WORKSHOP));
        again.request("action", action("job.note", new JSONObject().put("id", id).put("text", "Test drive")));
        // Forgetting is refused with 503 while the Test drive note is still pending, and succeeds
        // once the sync has emptied the queue, leaving no mode.
        assertStatus(503, again.call(again.bridge::forgetCloud));
        until(again, "sync", status -> status.optInt("pending") == 0);
        assertStatus(200, again.call(again.bridge::forgetCloud));
        assertFalse(again.bridge.cloudExists());
        assertEquals("", again.bridge.mode());
    }

    @Test public void readsThePickedInvitation() throws Exception {
        Page page = new Page();
        String id = page.id();
        page.bridge.invitation(id);
        Page.idle();
        ShadowActivity.IntentForResult picker = shadowOf(page.activity).getNextStartedActivityForResult();
        Uri uri = Uri.parse("content://documents/invitation.txt");
        // The file ends with a newline, and the answered code equals the line without it.
        shadowOf(page.activity.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream((invitation(0) + "\n").getBytes(StandardCharsets.UTF_8)));
        shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(invitation(0), page.answer(id).getJSONObject("body").getString("code"));
    }

    @Test public void refusesBadCodesOtherAccountsAndUsedInvitations() throws Exception {
        Page page = new Page();
        assertEquals("Paste the Google sync code from Garage on Windows.",
                page.google("FVG2.not-a-code", WORKSHOP).getJSONObject("body").getString("error"));
        assertEquals("Choose the Google account connected to Garage on Windows and check the invitation.",
                page.google(invitation(1), "someone@example.com").getJSONObject("body").getString("error"));
        assertStatus(200, page.google(invitation(1), WORKSHOP));
        // Waits for the first sync to record a time before a second Page tries the same
        // invitation.
        until(page, "status", status -> !status.optString("lastSync").isEmpty());
        Page other = new Page();
        assertEquals("This invitation was already used. Ask the workshop for a new code.",
                other.google(invitation(1), WORKSHOP).getJSONObject("body").getString("error"));
    }
}
