/*
 * Keeps a client-side copy of every player's flair and pushes changes to our own. poll() fetches
 * the full list at most once a minute and parses it into a fresh map keyed by lowercase name. It
 * then swaps that map in with one volatile write, so of() readers see either the old map or the
 * new one, never a half-built one. set() posts our colour, tag and role, and on success zeroes
 * nextPoll so the next poll() call refetches. Each entry holds five strings, with missing fields
 * stored as empty strings.
 */
package com.pridador;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/** Player flair: text colour, prefix tag and role, synced with the server.
 *  GET /api/flair returns the whole [{name,color,tag,tagId,role?,roleId?}]
 *  list, polled for in-game peers; /api/flair/set updates our own. */
@Environment(EnvType.CLIENT)
public final class Flair {
    private Flair() {}

    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5)).build();

    /** name(lowercase) -> {color, tagText, tagId, roleText, roleId} */
    private static volatile Map<String, String[]> MAP = Map.of();
    /**
     * Set before the request goes out, so a failed or unparseable fetch still waits the full
     * minute; only forcePoll and a successful set bring it back to 0.
     */
    private static volatile long nextPoll = 0;
    /**
     * Becomes true only after the first successful parse; failed polls leave it false.
     */
    private static volatile boolean loaded = false;

    /**
     * Returns null for a null name or for a player with no entry; the lookup ignores case, e.g.
     * "Steve" and "steve" hit the same entry.
     */
    public static String[] of(String playerName) {
        return playerName == null ? null : MAP.get(playerName.toLowerCase(java.util.Locale.ROOT));
    }

    public static boolean loaded() { return loaded; }

    /** Re-fetch the whole map on the next poll(). */
    public static void forcePoll() { nextPoll = 0; }

    /** Refreshes the whole map at most once a minute while in-world on the
     *  home server. */
    public static void poll(class_310 client, long now) {
        if (now < nextPoll || client.field_1724 == null) return;
        if (!NetworthTracker.isHomeServer(client)) return;
        nextPoll = now + 60_000;
        HttpRequest req = HttpRequest.newBuilder(URI.create(MarketConfig.apiBase() + "/api/flair?roles=1"))
            .timeout(Duration.ofSeconds(8))
            .header("X-Market-Key", MarketConfig.API_KEY)
            .GET().build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            // A transport error or non-200 reply leaves the previous map in place.
            if (err != null || resp.statusCode() != 200) return;
            try {
                JsonArray arr = JsonParser.parseString(resp.body()).getAsJsonObject().getAsJsonArray("flair");
                Map<String, String[]> m = new HashMap<>();
                for (JsonElement el : arr) {
                    JsonObject o = el.getAsJsonObject();
                    String n = o.get("name").getAsString();
                    m.put(n.toLowerCase(java.util.Locale.ROOT), new String[]{
                        o.has("color") ? o.get("color").getAsString() : "",
                        o.has("tag") ? o.get("tag").getAsString() : "",
                        o.has("tagId") ? o.get("tagId").getAsString() : "",
                        o.has("role") ? o.get("role").getAsString() : "",
                        o.has("roleId") ? o.get("roleId").getAsString() : ""});
                }
                // Replaces the whole map, so a player missing from the new list loses their flair
                // until a later poll lists them again.
                MAP = m;
                loaded = true;
            } catch (Exception ignored) {}
        });
    }

    /** Set our colour and/or tag; a null tagId is not sent. callback(ok) runs
     *  on the HTTP thread. */
    public static void set(String colorHex, String tagId, java.util.function.Consumer<Boolean> done) {
        set(colorHex, tagId, null, done);
    }

    /** Role overload — same contract; a null roleId is not sent. */
    public static void set(String colorHex, String tagId, String roleId,
                           java.util.function.Consumer<Boolean> done) {
        try {
            // A null colour is still sent, as an empty color parameter, whereas a null tag or role
            // is left out entirely.
            String url = MarketConfig.apiBase() + "/api/flair/set?color="
                + URLEncoder.encode(colorHex == null ? "" : colorHex, StandardCharsets.UTF_8);
            if (tagId != null) url += "&tag=" + URLEncoder.encode(tagId, StandardCharsets.UTF_8);
            if (roleId != null) url += "&role=" + URLEncoder.encode(roleId, StandardCharsets.UTF_8);
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8))
                .header("X-Market-Key", MarketConfig.API_KEY)
                .header("X-User", MarketConfig.userName())
                .header("X-Token", MarketConfig.token())
                .POST(HttpRequest.BodyPublishers.noBody()).build();
            HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
                // resp is only read when err is null, so a failed send never touches a null
                // response.
                boolean ok = err == null && resp.statusCode() == 200;
                if (ok) nextPoll = 0;   // refresh others + self promptly
                if (done != null) done.accept(ok);
            });
        } catch (Exception e) {
            // If building the URL or request throws, the callback runs here on the caller's
            // thread, not on the HTTP thread.
            if (done != null) done.accept(false);
        }
    }
}
