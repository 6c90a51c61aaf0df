/*
 * Keeps the phone side of a pairing with the workshop that runs over Drive files. A single JSON
 * state object holds the invitation, nonce, counters, queued commands, reviews and the last
 * projection, and every change is saved through CloudVault. connect binds an invitation, request
 * serves UI operations and queues job commands, and pulse schedules exchange on a single worker
 * thread. exchange pulls a newer snapshot into receive and pushes unsent commands to the inbox.
 * The object's monitor guards all state; exchange releases it during network calls and rechecks
 * the nonce afterwards, so a concurrent connect or forget takes precedence.
 */
package com.cyrator.garage;

import android.content.Context;
import android.util.Base64;

import java.time.Instant;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudPhone {
    /**
     * The only actions enqueue accepts.
     */
    private static final Set<String> OPERATIONS = Set.of(
            "job.note", "job.inspect", "job.photo", "job.status");
    private final Context app;
    private final CloudVault vault;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Null when unpaired. Changes are made on a copy, saved to the vault, and only then assigned,
     * so a failed save leaves memory unchanged.
     */
    private JSONObject local;
    /**
     * lastContact is this process's last successful exchange and takes precedence over the stored
     * lastSync in status; problem is the message shown to the user.
     */
    private String temporaryToken, lastContact = "", problem = "";
    /**
     * tokenUntil is when temporaryToken stops being reused; lastAttempt throttles non-urgent
     * pulses.
     */
    private long tokenUntil, lastAttempt;
    /**
     * True from scheduling until exchange finishes, so at most one exchange is pending at a time.
     */
    private boolean syncing;

    /**
     * A vault failure leaves the phone unpaired and records a message that status reports instead
     * of throwing.
     */
    CloudPhone(Context context) {
        app = context.getApplicationContext(); vault = new CloudVault(app);
        try { local = vault.read(); }
        catch (Exception setupProblem) { problem = "The saved Google connection could not be opened. Reconnect using a new invitation."; }
    }

    synchronized boolean exists() { return local != null; }
    synchronized String account() { return local == null ? "" : local.optString("account"); }

    /**
     * Drive is read without holding the lock. The snapshot must be neither revoked nor already
     * carrying a nonce. The new binding starts with seq 0 and sent -1, so the first exchange sees
     * them differ and posts an envelope carrying the new nonce even though the queue is empty.
     */
    void connect(JSONObject invitation, String googleAccount, String token) throws Exception {
        CloudDrive drive = new CloudDrive(token);
        String version = drive.version(invitation, "snapshot");
        JSONObject snapshot = CloudWire.unseal(invitation, "snapshot", drive.read(invitation, "snapshot"));
        if (snapshot.optBoolean("revoked"))
            throw new IllegalStateException("This invitation has expired or been disconnected.");
        if (!snapshot.optString("nonce").isEmpty())
            throw new IllegalStateException("This invitation was already used. Ask the workshop for a new code.");
        String nonce = UUID.randomUUID().toString();
        JSONObject binding = new JSONObject().put("device", invitation).put("account", googleAccount)
                .put("nonce", nonce).put("seq", 0).put("sent", -1).put("revision", 1)
                .put("version", version).put("queue", new JSONArray()).put("reviews", new JSONArray());
        synchronized (this) {
            // Replacing a binding would drop its queue, so unsent work blocks the change.
            if (local != null && local.getJSONArray("queue").length() != 0)
                throw new IllegalStateException("Sync the pending work before changing workshop.");
            vault.save(binding); local = binding; temporaryToken = token;
            // The caller's token is reused for 300,000 ms, so the first exchanges skip Play
            // services.
            tokenUntil = System.currentTimeMillis() + 300_000; problem = ""; lastContact = "";
        }
        pulse(true);
    }

    /**
     * Only the bound account may supply a token; it is reused for five minutes and an urgent pulse
     * follows.
     */
    synchronized void reauthorize(String account, String token) throws Exception {
        if (!account.equals(account())) throw new IllegalStateException("Choose the original workshop Google account.");
        temporaryToken = token; tokenUntil = System.currentTimeMillis() + 300_000; pulse(true);
    }

    /**
     * Non-urgent calls within 10 seconds of the last attempt are dropped. For example, with
     * lastAttempt at 100000 a call at 105000 is skipped, but one at 95000 (after a clock change)
     * still runs.
     */
    synchronized void pulse(boolean urgent) {
        if (local == null || syncing || worker.isShutdown() || local.optBoolean("revoked")) return;
        long current = System.currentTimeMillis();
        if (!urgent && current >= lastAttempt && current - lastAttempt < 10_000) return;
        syncing = true; lastAttempt = current; worker.execute(this::exchange);
    }

    /**
     * Deep copy by reserialising, so edits never reach local until it is saved and assigned.
     */
    private JSONObject copy(JSONObject source) throws Exception { return new JSONObject(source.toString()); }
    private JSONObject projection() { return local == null ? null : local.optJSONObject("projection"); }

    /**
     * For each review, original is the input's text, or else its label, or else its status; for
     * example, {"label":"Brakes"} gives "Brakes".
     */
    synchronized JSONObject status() throws Exception {
        if (local == null) return new JSONObject().put("paired", false).put("message", problem);
        JSONArray source = local.getJSONArray("reviews"), reviews = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject review = source.getJSONObject(i), input = review.optJSONObject("input");
            String original = input == null ? "" : input.optString("text", input.optString("label", input.optString("status")));
            reviews.put(new JSONObject().put("message", review.optString("message")).put("original", original));
        }
        return new JSONObject().put("ready", projection() != null && !local.optBoolean("revoked"))
                .put("paired", true).put("revoked", local.optBoolean("revoked"))
                .put("account", local.optString("account")).put("pending", local.getJSONArray("queue").length())
                .put("message", problem).put("lastSync", lastContact.isEmpty() ? local.optString("lastSync") : lastContact)
                .put("reviews", reviews);
    }

    // Pulls the workshop snapshot when its version changed, then pushes unsent queued commands to the inbox.
    private void exchange() {
        // Stays null until state is captured, so the catch block can tell that no binding was
        // read.
        String nonce = null;
        try {
            JSONObject invitation; String account, version, token;
            synchronized (this) {
                if (local == null) return;
                invitation = local.getJSONObject("device"); nonce = local.getString("nonce");
                account = local.getString("account"); version = local.optString("version");
                token = tokenUntil > System.currentTimeMillis() ? temporaryToken : null;
            }
            // Without a cached token this asks Play services, blocking the worker for up to 20
            // seconds.
            if (token == null) token = CloudDrive.token(app, account);
            CloudDrive drive = new CloudDrive(token);
            String remoteVersion = drive.version(invitation, "snapshot");
            // When the stored version equals Drive's version, both the download and receive are
            // skipped.
            JSONObject snapshot = version.equals(remoteVersion) ? null :
                    CloudWire.unseal(invitation, "snapshot", drive.read(invitation, "snapshot"));
            JSONObject outgoing; long sequence;
            synchronized (this) {
                // The connection may have been replaced or forgotten while Drive was being read.
                if (local == null || !nonce.equals(local.optString("nonce"))) return;
                if (snapshot != null) receive(snapshot, remoteVersion);
                // The working token is cached, and its deadline is extended only if it had lapsed,
                // so a token from connect or reauthorize keeps its own expiry.
                temporaryToken = token; if (tokenUntil <= System.currentTimeMillis())
                    tokenUntil = System.currentTimeMillis() + 300_000;
                if (local.optBoolean("revoked")) return;
                sequence = local.getLong("seq");
                // sent equals seq once every queued command has been pushed. Otherwise the whole
                // queue, not only new entries, is sent, so each write replaces the inbox with
                // every command still pending.
                outgoing = local.getLong("sent") == sequence ? null : new JSONObject()
                        .put("v", 1).put("nonce", nonce).put("commands", new JSONArray(local.getJSONArray("queue").toString()));
            }
            if (outgoing != null) {
                // The version call verifies that the inbox belongs to this connection before it is
                // overwritten; its result is unused.
                drive.version(invitation, "inbox"); drive.writeInbox(invitation, outgoing);
            }
            synchronized (this) {
                if (local == null || !nonce.equals(local.optString("nonce"))) return;
                lastContact = Instant.now().toString();
                if (outgoing != null) {
                    // Records the seq captured before the upload. If enqueue added a command
                    // meanwhile, seq is higher and a later pulse sends again.
                    JSONObject sent = copy(local).put("sent", sequence).put("lastSync", lastContact);
                    vault.save(sent); local = sent;
                }
                problem = "";
            }
        } catch (Exception error) {
            synchronized (this) {
                // Failures belonging to a replaced or forgotten binding are ignored, so they
                // cannot overwrite the new binding's message.
                if (local == null || nonce == null || !nonce.equals(local.optString("nonce"))) return;
                // Messages mentioning a Google account lead to the reconnect prompt and anything
                // else is treated as temporary. The cached token is dropped, so the next attempt
                // asks Play services again.
                problem = error.getMessage() != null && (error.getMessage().contains("Google account") ||
                        error.getMessage().contains("Google registration")) ?
                        "Choose the Google account connected on Windows or reconnect Google." :
                        "Google sync is waiting. Saved phone work will retry.";
                temporaryToken = null; tokenUntil = 0;
            }
        } finally { synchronized (this) { syncing = false; } }
    }

    /**
     * Runs with the lock held. Version, revision and lastSync always advance. A snapshot whose
     * nonce is still empty matches neither branch below, so only that bookkeeping changes until
     * the workshop records this phone's nonce.
     */
    private void receive(JSONObject snapshot, String version) throws Exception {
        JSONObject next = copy(local).put("version", version).put("revision", local.getLong("revision") + 1)
                .put("lastSync", Instant.now().toString());
        String snapshotNonce = snapshot.optString("nonce");
        // A snapshot bound to another phone's nonce means this connection was replaced.
        if (snapshot.optBoolean("revoked") || (!snapshotNonce.isEmpty() && !snapshotNonce.equals(local.getString("nonce")))) {
            // Without a projection, request and photo refuse work; forget still proceeds because
            // it ignores the queue once revoked.
            next.put("revoked", true).remove("projection");
        } else if (snapshotNonce.equals(local.getString("nonce"))) {
            JSONObject projection = snapshot.getJSONObject("projection");
            if (!"Technician".equals(projection.getJSONObject("user").getString("role")))
                throw new IllegalStateException("Workshop assignment is invalid.");
            // The snapshot's seq is the highest command the workshop handled. It may not fall
            // below the stored ack or exceed the phone's seq; with ack 3 and seq 5, values 3 to 5
            // pass and 6 fails.
            long acknowledged = snapshot.getLong("seq");
            if (acknowledged < local.optLong("ack", 0) || acknowledged > local.getLong("seq"))
                throw new IllegalStateException("Workshop acknowledgements are inconsistent.");
            JSONArray queue = local.getJSONArray("queue"), kept = new JSONArray(),
                    receipts = snapshot.getJSONArray("receipts"), reviews = next.getJSONArray("reviews");
            for (int i = 0; i < queue.length(); i++) {
                JSONObject command = queue.getJSONObject(i);
                // Later commands stay queued. Acknowledged ones are dropped, and any with a failed
                // receipt becomes a review that keeps its original input.
                if (command.getLong("seq") > acknowledged) { kept.put(command); continue; }
                for (int j = 0; j < receipts.length(); j++) {
                    JSONObject receipt = receipts.getJSONObject(j);
                    if (command.getString("id").equals(receipt.getString("id")) && !receipt.getBoolean("ok"))
                        reviews.put(copy(receipt).put("input", command.getJSONObject("input")));
                }
            }
            while (reviews.length() > 20) reviews.remove(0);
            next.put("projection", projection).put("queue", kept).put("ack", acknowledged);
        }
        vault.save(next); local = next;
    }

    /**
     * status, session and revision work without a projection, and status and revision also request
     * a non-urgent pulse. Every other operation needs a projection that is not revoked.
     */
    synchronized JSONObject request(String operation, String body) throws Exception {
        if (local == null) throw new IllegalStateException("Connect Garage with the workshop Google account.");
        if (operation.equals("status")) { pulse(false); return status(); }
        JSONObject state = projection();
        if (operation.equals("session")) return new JSONObject().put("setup", true).put("mobile", true)
                .put("cloud", true).put("user", state == null ? JSONObject.NULL : state.getJSONObject("user"))
                .put("sync", status());
        if (operation.equals("revision")) { pulse(false); return new JSONObject().put("revision", local.getLong("revision")).put("sync", status()); }
        if (state == null || local.optBoolean("revoked"))
            throw new IllegalStateException("Waiting for the workshop to confirm or renew the phone connection.");
        switch (operation) {
            // The photos list is removed here; images are served one at a time by photo.
            case "state" -> { JSONObject copy = copy(state).put("revision", local.getLong("revision")); copy.remove("photos"); return copy; }
            case "action" -> { return enqueue(new JSONObject(body)); }
            case "sync" -> { pulse(true); return status(); }
            case "clear-reviews" -> {
                JSONObject next = copy(local).put("reviews", new JSONArray()); vault.save(next); local = next; return status();
            }
            default -> throw new IllegalStateException("This operation is available on the workshop computer.");
        }
    }

    /**
     * Returns queued for an id already in the queue, so a retried request adds nothing. Otherwise
     * it needs a UUID id, an allowed action, input under 380,000 characters, fewer than 20 pending
     * entries and a job in the projection matching input.id.
     */
    private JSONObject enqueue(JSONObject request) throws Exception {
        String id = request.getString("id"), action = request.getString("action");
        if (!CloudWire.UUID.matcher(id).matches() || !OPERATIONS.contains(action))
            throw new IllegalStateException("This operation is available on Windows.");
        JSONObject input = request.getJSONObject("input");
        if (input.toString().length() > 380_000) throw new IllegalStateException("This entry is too large to save on the phone.");
        JSONArray queue = local.getJSONArray("queue");
        for (int i = 0; i < queue.length(); i++) if (queue.getJSONObject(i).getString("id").equals(id)) return new JSONObject().put("queued", true);
        if (queue.length() >= 20) throw new IllegalStateException("There are 20 pending entries. Let Garage on Windows sync before saving more.");
        JSONArray jobs = projection().getJSONArray("jobs");
        JSONObject target = null;
        for (int i = 0; i < jobs.length(); i++) if (jobs.getJSONObject(i).getString("id").equals(input.optString("id"))) target = jobs.getJSONObject(i);
        if (target == null) throw new IllegalStateException("This job is no longer assigned to this phone.");
        JSONObject next = copy(local); long sequence = next.getLong("seq") + 1;
        JSONObject entry = new JSONObject().put("seq", sequence).put("id", id).put("action", action).put("input", input);
        // Records the job status the phone saw, so the workshop can compare it with the current
        // one.
        if (action.equals("job.status")) entry.put("expectedStatus", target.getString("status"));
        next.getJSONArray("queue").put(entry);
        // With seq 4 the entry gets seq 5 while sent stays at 4 or lower, so the next exchange
        // pushes the queue.
        next.put("seq", sequence).put("revision", next.getLong("revision") + 1);
        vault.save(next); local = next; pulse(true);
        return new JSONObject().put("queued", true);
    }

    synchronized byte[] photo(String path) throws Exception {
        JSONObject state = projection();
        if (state == null || local.optBoolean("revoked") || !GarageConnection.isPhoto(path)) return null;
        String[] parts = path.split("/"); JSONArray photos = state.getJSONArray("photos");
        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.getJSONObject(i);
            // Matches the fourth and fifth '/'-separated path segments against the photo's job and
            // id. Only JPEG data URLs are decoded, skipping the 23-character prefix; anything else
            // gives null.
            if (parts[3].equals(photo.getString("job")) && parts[4].equals(photo.getString("id"))) {
                String value = photo.getString("image");
                if (value.startsWith("data:image/jpeg;base64,")) return Base64.decode(value.substring(23), Base64.DEFAULT);
            }
        }
        return null;
    }

    synchronized void forget() throws Exception {
        // Once revoked, queued work can never be sent, so it no longer blocks removal.
        if (local != null && local.getJSONArray("queue").length() > 0 && !local.optBoolean("revoked"))
            throw new IllegalStateException("There is pending work on this phone. Let Windows sync before removing the connection.");
        // A running exchange then finds local null or a different nonce and discards its result.
        vault.remove(); local = null; temporaryToken = null; tokenUntil = 0; problem = ""; lastContact = "";
    }

    /**
     * Interrupts a running exchange; afterwards pulse returns early because the worker is shut
     * down.
     */
    void close() { worker.shutdownNow(); }
}
