package com.pridador.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridador.MarketConfig;
import com.pridador.NetworthTracker;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Shared snapshot of Auction House listings (GET /api/tickers) and market
 * listings (GET /api/market), used to list buy and sell venues per ticker.
 * Refreshes at most once every 30s.
 */
@Environment(EnvType.CLIENT)
public final class Venues {

    /**
     * Static holder only; never instantiated.
     */
    private Venues() {}

    /** One trading venue with its command, price and available quantity. */
    @Environment(EnvType.CLIENT)
    public record Venue(String label, String cmd, long price, long qty, boolean instant) {}

    /**
     * One shared client for every fetch; the 5s connect timeout stops a dead host from stalling
     * refreshes.
     */
    private static final HttpClient HTTP =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    // ticker(normalized) -> [price, supply] maps + original-case catalog names
    private static volatile Map<String, long[]> ah = Map.of();
    /**
     * Both maps are swapped whole on refresh, so readers see either the old or the new snapshot,
     * never a half-filled one.
     */
    private static volatile Map<String, long[]> market = Map.of();
    /**
     * Entries are only added, never removed, so a ticker stays listed after it leaves both feeds.
     */
    private static final Map<String, String> names = new ConcurrentHashMap<>();
    /** Normalized ticker -> material reported by /api/market (or noted elsewhere). */
    private static final Map<String, String> materials = new ConcurrentHashMap<>();
    /**
     * Sorted and de-duplicated copy of the names values, rebuilt after each feed lands.
     */
    private static volatile String[] allNames = new String[0];
    /**
     * Millisecond time of the last refresh attempt; 0 lets the first call fetch.
     */
    private static volatile long lastFetch = 0L;

    public static String[] allNames() { return allNames; }
    /**
     * True once either feed has delivered at least one ticker.
     */
    public static boolean ready() { return !names.isEmpty(); }

    public static String materialFor(String ticker) { return materials.get(NetworthTracker.norm(ticker)); }
    public static void noteMaterial(String normTicker, String material) {
        if (normTicker == null || material == null || material.isEmpty()) return;
        // The first material recorded wins; later values for the same ticker are ignored.
        materials.putIfAbsent(normTicker, material);
    }

    /** All known BUY venues for the ticker (Auction House + /market), cheapest first. */
    public static List<Venue> buy(String ticker) {
        String k = NetworthTracker.norm(ticker);
        List<Venue> out = new ArrayList<>();
        long[] a = ah.get(k);
        // A zero or missing price means no listing, so the venue is omitted.
        if (a != null && a[0] > 0)
            out.add(new Venue("Auction House", "ah " + plain(ticker), a[0], a[1], true));
        long[] m = market.get(k);
        if (m != null && m[0] > 0)
            out.add(new Venue("/market", "market", m[0], m[1], true));
        // Ascending by price, e.g. AH 120 and /market 100 gives /market first.
        out.sort(Comparator.comparingLong(Venue::price));
        return out;
    }

    /**
     * All known SELL venues, best (highest) first. {@code topBid} is the ticker's
     * current highest buy request (0 when none / unknown) and becomes the /orders venue.
     */
    public static List<Venue> sell(String ticker, long topBid) {
        String k = NetworthTracker.norm(ticker);
        List<Venue> out = new ArrayList<>();
        // Quantity is 0 because a bid carries no supply figure here.
        if (topBid > 0) out.add(new Venue("/orders", "orders", topBid, 0, true));
        // Cap market/AH quotes at our own valuation; /orders (the bid above) is not capped.
        long unit = NetworthTracker.INSTANCE.unitPrice(ticker);
        long[] m = market.get(k);
        if (m != null && m[0] > 0)
            out.add(new Venue("/market", "market", unit > 0 ? Math.min(m[0], unit) : m[0], m[1], false));
        long[] a = ah.get(k);
        if (a != null && a[0] > 0)
            out.add(new Venue("AH", "ah " + plain(ticker), unit > 0 ? Math.min(a[0], unit) : a[0], a[1], false));
        // Descending by price; equal prices keep insertion order because List.sort is stable.
        out.sort((x, y) -> Long.compare(y.price(), x.price()));
        return out;
    }

    /** Re-fetch ah+market snapshots (rate-limited to once per 30s). */
    public static void refresh() {
        long now = System.currentTimeMillis();
        // Any call within 30s of the last attempt does nothing, even if that attempt failed.
        if (now - lastFetch < 30_000) return;
        // Set before the requests go out, so overlapping calls don't start duplicate fetches.
        lastFetch = now;

        get("/api/tickers", body -> {
            JsonArray arr = JsonParser.parseString(body).getAsJsonArray();
            Map<String, long[]> m = new HashMap<>();
            for (JsonElement e : arr) {
                JsonObject o = e.getAsJsonObject();
                String t = o.get("ticker").getAsString();
                // A missing or JSON-null floor or supply becomes 0, which buy() and sell() treat
                // as no listing.
                long floor = o.has("floor") && !o.get("floor").isJsonNull() ? o.get("floor").getAsLong() : 0;
                long supply = o.has("supply") && !o.get("supply").isJsonNull() ? o.get("supply").getAsLong() : 0;
                m.put(NetworthTracker.norm(t), new long[]{floor, supply});
                // Auction House names overwrite; market names below only fill gaps, so AH casing
                // takes precedence.
                names.put(NetworthTracker.norm(t), t);
            }
            // Replaced only after the whole array parses; a parse error leaves the previous
            // snapshot in place.
            ah = m;
            rebuildNames();
        });
        get("/api/market", body -> {
            JsonArray arr = JsonParser.parseString(body).getAsJsonArray();
            Map<String, long[]> m = new HashMap<>();
            for (JsonElement e : arr) {
                JsonObject o = e.getAsJsonObject();
                String t = o.get("ticker").getAsString();
                // Unlike the tickers feed, a missing ask throws, and the whole market update is
                // dropped.
                long ask = o.get("ask").getAsLong();
                long supply = o.has("supply") ? o.get("supply").getAsLong() : 0;
                m.put(NetworthTracker.norm(t), new long[]{ask, supply});
                names.putIfAbsent(NetworthTracker.norm(t), t);
                if (o.has("material")) noteMaterial(NetworthTracker.norm(t), o.get("material").getAsString());
            }
            market = m;
            rebuildNames();
        });
    }

    private static void rebuildNames() {
        // distinct() collapses tickers whose original-case names are the same.
        allNames = names.values().stream().distinct().sorted().toArray(String[]::new);
    }

    /** Strip everything from the first '·' on, plus color codes, for chat commands. */
    public static String plain(String ticker) {
        int sep = ticker.indexOf('·');
        // sep > 0 keeps a ticker that starts with '·' whole instead of cutting it to empty.
        String base = sep > 0 ? ticker.substring(0, sep) : ticker;
        // Removes '§' plus the following character, case-insensitive, then trims spaces.
        return base.replaceAll("(?i)§.", "").trim();
    }

    /**
     * Sets the player-menu holdoff 15s ahead, both as the {@code ahsniper.playerMenuUntil}
     * system property and in {@link NetworthTracker#playerMenuUntil}.
     */
    public static void scannerHoldoff() {
        // Example: called at time T, the holdoff runs until T + 15000 ms.
        long until = System.currentTimeMillis() + 15_000;
        System.setProperty("ahsniper.playerMenuUntil", String.valueOf(until));
        NetworthTracker.playerMenuUntil = until;
    }

    /**
     * Async and fire-and-forget; the callback runs on an HttpClient thread, not the game thread.
     */
    private static void get(String path, Consumer<String> onBody) {
        String url = MarketConfig.apiBase() + path;
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8))
                .header("ngrok-skip-browser-warning", "true")
                .header("X-Market-Key", MarketConfig.API_KEY)
                .header("X-User", MarketConfig.userName())
                .header("X-Token", MarketConfig.token())
                .GET().build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            // Errors and non-200 responses are dropped silently, so the current snapshot is kept.
            if (err != null || resp.statusCode() != 200) return;
            // Parse failures are swallowed here, so a bad body never reaches the caller.
            try { onBody.accept(resp.body()); } catch (Exception ignored) {}
        });
    }
}
