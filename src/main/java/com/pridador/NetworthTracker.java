/*
 * Tracks a player's coin net worth on the home server from the coin balance, held and ender-chest
 * items, active listings, unclaimed items and buy orders. The tick method is the driver. It does
 * work only while connected to the home server: it polls the balance, rescans menus the player has
 * open, and runs hidden menu reads through handleHeadless. It also schedules HTTP fetches of
 * prices, order books, a public board and referral tags, whose async callbacks swap whole maps
 * into volatile fields. Every item is valued by stackValue, which mixes order-book depth with a
 * unit price taken from live prices or PriceCache. Changes are written into the per-account
 * NetworthData, saved, and appended as history snapshots, while allowMessage filters the chat
 * replies to the commands this class sends itself.
 */
package com.pridador;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridador.gui.ItemIcons;
import com.pridador.gui.Venues;
import com.pridador.mixin.PlayerListHudAccessor;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.Normalizer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1263;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2371;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.class_2815;
import net.minecraft.class_310;
import net.minecraft.class_355;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_642;
import net.minecraft.class_6903;
import net.minecraft.class_7923;
import net.minecraft.class_8646;
import net.minecraft.class_9011;
import net.minecraft.class_9288;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Used through the single INSTANCE. HTTP callbacks run off the tick thread and publish results by
 * replacing whole collections in volatile fields rather than editing them in place.
 */
@Environment(EnvType.CLIENT)
public class NetworthTracker {

    public static final NetworthTracker INSTANCE = new NetworthTracker();

    private NetworthTracker() {}

    /**
     * Group 1 is the optional quantity before "x", group 2 the item name (lazy, so it stops at "
     * for"), and group 3 the price with commas. For example, "Listed 16x Diamond for 1,200 Coins"
     * gives qty 16, item "Diamond" and price 1200 after parsePlain.
     */
    private static final Pattern LISTED = Pattern.compile(
            "Listed\\s+(?:(\\d+)x\\s+)?(.+?)\\s+for\\s+([\\d,]+)\\s+Coins",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the sale price; onChat passes it to removeSoldByPrice to drop the matching
     * listing.
     */
    private static final Pattern SOLD = Pattern.compile(
            "You sold an auction item for\\s+([\\d,]+)\\s+Coins",
            Pattern.CASE_INSENSITIVE);
    // Listing ended without selling.
    private static final Pattern ENDED = Pattern.compile(
            "expired|cancel(?:led|ed)?|returned|(?:removed|took).*auction|claimed.*(?:back|listing)",
            Pattern.CASE_INSENSITIVE);

    // Sidebar balance line.
    private static final Pattern BAL = Pattern.compile("", Pattern.CASE_INSENSITIVE);

    // Balance reply in chat: "You have X Coins". Only consumed while our own
    // balance request is pending (see balPending / balHideUntil).
    private static final Pattern BAL_CHAT = Pattern.compile("You have\\s+([\\d,.]+)\\s+Coins", Pattern.CASE_INSENSITIVE);

    // Command-refusal text (combat / cooldown / unknown command). Only
    // suppressed inside the window right after one of our own sends
    // (silentCmdUntil), so the same words in ordinary chat are never swallowed.
    private static final Pattern CMD_ERR = Pattern.compile(
            "unknown( or incomplete)? command|in combat|can(no|')?t.*combat|combat.*can(no|')?t"
            + "|please wait|no permission|don't have permission|on cooldown|able to use commands in|must be in a .*team",
            Pattern.CASE_INSENSITIVE);
    // Deadline until which command-refusal lines are treated as ours.
    private volatile long silentCmdUntil = 0L;
    // Last time the PLAYER themselves sent a command/message. While they are
    // actively typing we must not fire a command of our own, so all auto
    // commands are gated by this.
    private volatile long lastUserCmd = 0L;
    /** Called the instant the player sends a message/command. */
    public void notePlayerSent() { lastUserCmd = System.currentTimeMillis(); }
    /**
     * The window is 1.8 seconds after the last notePlayerSent; lastUserCmd starts at 0, so this is
     * false until the player first sends something.
     */
    private boolean userTypedRecently() {
        return System.currentTimeMillis() - lastUserCmd < 1800L;
    }
    // Pushed forward while the chat screen is open; auto commands hold off until it passes.
    private long chatGuardUntil = 0L;
    /**
     * chatGuardUntil starts at 0, so this stays false until tick first sees the chat screen.
     */
    private boolean chatGuarded(long now) { return now < chatGuardUntil; }
    /**
     * One shared client with a 6 second connect timeout; each request adds its own 8 second
     * overall timeout.
     */
    private static final HttpClient HTTP =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(6)).build();

    /**
     * -1 means the balance is unknown; snapshot, maybeUpload and maybeBalFallback all test coins <
     * 0, and netWorth counts it as 0.
     */
    private long coins = -1;
    private long lastCoins = -1;
    /**
     * Keyed by norm(ticker); each value is {last, firm ? 1 : 0, supply, sales} as built in
     * fetchPrices, and resolve reads indexes 0, 2 and 3.
     */
    private volatile Map<String, long[]> prices = new HashMap<>();
    /**
     * One entry per normalized base name, picked in fetchPrices by preferring a firm price and
     * then the higher one.
     */
    private volatile Map<String, long[]> priceByBase = new HashMap<>();
    private long nextPriceFetch = 0;
    /**
     * Blocks overlapping price requests; the callback clears it first, so a failed request does
     * not block the next one.
     */
    private volatile boolean fetching = false;
    private long nextSnap = 0;
    private long nextBalRead = 0;
    /**
     * Recomputed at most once a second in tick from the player inventory only; netWorth uses this
     * cached value rather than rescanning.
     */
    private volatile long invValue = 0;
    public long cachedInventoryValue() { return invValue; }
    private long nextInvVal = 0;
    /**
     * Refreshed each tick on the home server from method_1548().method_1676(); it selects the
     * NetworthData record and is the first field of the upload body. It stays "default" until the
     * first such tick.
     */
    private String account = "default";
    /**
     * After a world change, every automatic open and the balance command wait this long, unless
     * the lobby footer pulls them forward.
     */
    private static final long JOIN_GRACE_MS = 30_000;
    /**
     * Once the footer shows the lobby, the history open and the balance request are moved to at
     * most this long from then.
     */
    private static final long LOBBY_SETTLE_MS = 3_000;
    private boolean fastSyncArmed = false;
    /**
     * Compared by identity in tick, so any new world object counts as a rejoin.
     */
    private class_1937 lastWorld = null;
    private long worldJoinAt = 0;
    /**
     * Previous tick's onHome, used to detect the moment of joining the home server.
     */
    private boolean wasHome = false;

    public long coins() { return coins; }
    public Map<String, long[]> prices() { return prices; }
    /**
     * Resolved again on every call, so a change of account switches every read and write to that
     * account's record.
     */
    public NetworthData data() { return NetworthData.forAccount(account); }

    // Set on joining the home server from ToS consent; gates every automatic command.
    public static volatile boolean accurateEnabled = false;
    public volatile boolean pendingTos = false; // consent still needed before automatic commands run

    private long nextUpload = 0;
    /**
     * Zeroing the deadline makes the next tick on the home server attempt an upload.
     */
    public void uploadNow() { nextUpload = 0; }

    /** Reports our net worth (or the private flag) every 5 minutes; retries after 20s on failure. */
    private void maybeUpload(long now) {
        // Only one upload per 5 minutes; the deadline is moved before any early return, so a
        // skipped attempt also waits the full interval.
        if (now < nextUpload) return;
        nextUpload = now + 300_000;
        boolean priv = MarketConfig.get().netPrivate;
        // A public report needs both a known balance and loaded prices, but a private one is sent
        // anyway because only the flag matters then.
        if (!priv && (coins < 0 || prices.isEmpty())) return;
        long v = netWorth();
        // Tab-separated account, net worth and privacy flag, e.g. "name\t125000\t0" for a public
        // report.
        String body = account + "\t" + v + "\t" + (priv ? "1" : "0");
        String url = MarketConfig.apiBase() + "/api/networth/report";
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8)).header("ngrok-skip-browser-warning", "true")
                .header("X-Market-Key", MarketConfig.API_KEY)
                .header("X-User", MarketConfig.userName()).header("X-Token", MarketConfig.token())
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            // A failed send or a non-200 reply replaces the 5 minute wait with a retry 20 seconds
            // after completion.
            if (err != null || resp.statusCode() != 200) nextUpload = System.currentTimeMillis() + 20_000;
        });
    }

    /**
     * Lowercased player name to public net worth, replaced as a whole by fetchBoard.
     */
    private volatile Map<String, Long> board = new HashMap<>();
    /** Display-cased names seen on the public board this sync (board is keyed
     *  by lowercased name; this keeps the casing for display). */
    private volatile List<String> boardNames = new ArrayList<>();
    private long nextBoardFetch = 0;
    /**
     * Lowercased player name to referral tag, replaced as a whole by fetchRefTags.
     */
    private volatile Map<String, String> refTags = new HashMap<>();
    private long nextRefFetch = 0;

    /** Referral tag for a player name, or null if none / not on home. */
    public String referralTag(String name) {
        // Returns null off the home server even when tags are loaded, so tags only show there.
        if (!onHome || name == null) return null;
        return refTags.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Runs every 60 seconds and expects a JSON object of name to tag. Any non-200 reply, parse
     * error or non-string value leaves the previous map in place.
     */
    private void fetchRefTags(long now) {
        if (now < nextRefFetch) return;
        nextRefFetch = now + 60_000;
        String url = MarketConfig.apiBase() + "/api/referral/tags";
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8)).header("ngrok-skip-browser-warning", "true")
                .header("X-Market-Key", MarketConfig.API_KEY).GET().build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            if (err != null || resp.statusCode() != 200) return;
            try {
                JsonObject o = JsonParser.parseString(resp.body()).getAsJsonObject();
                Map<String, String> m = new HashMap<>();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    m.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().getAsString());
                }
                refTags = m;
            } catch (Exception ignored) {}
        });
    }

    private volatile Map<String, long[]> orderBids = new HashMap<>(); // [bestPrice, demand, openOrders]
    /**
     * Normalized ticker to the ticker text as the server sent it, used by sellNow for display
     * names.
     */
    private volatile Map<String, String> orderNames = new HashMap<>();
    /** Aggregated buy-order depth per ticker, best (highest) price first; a
     *  rung is (price, remaining quantity). */
    private volatile Map<String, List<long[]>> orderDepth = new HashMap<>();
    /** Norm'd tickers whose order is not listed (chart-only). */
    private volatile Set<String> chartOnly = new HashSet<>();
    private long nextOrderFetch = 0;
    /**
     * Matched in isHomeServer as a substring of the lowercased server address, so any address
     * containing it counts.
     */
    public static final String HOME_SERVER = "lifesteal.net";

    /**
     * Normalizes the argument, so callers may pass any casing of the ticker.
     */
    public boolean isChartOnly(String ticker) { return chartOnly.contains(norm(ticker)); }

    /** Item names seen in orders this sync. */
    public Collection<String> orderItemNames() { return orderNames.values(); }

    /** Fetch buy-order bid, demand, open count and depth per ticker, plus the
     *  set of chart-only tickers. */
    private void fetchOrderBids(long now) {
        // Runs every 60 seconds; the four maps are assigned only after the whole array has parsed,
        // so an exception part way through keeps all of the old maps.
        if (now < nextOrderFetch) return;
        nextOrderFetch = now + 60_000;
        String url = MarketConfig.apiBase() + "/api/orders";
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8)).header("ngrok-skip-browser-warning", "true")
                .header("X-Market-Key", MarketConfig.API_KEY).GET().build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            if (err != null || resp.statusCode() != 200) return;
            try {
                JsonArray arr = JsonParser.parseString(resp.body()).getAsJsonArray();
                Map<String, long[]> m = new HashMap<>();
                Map<String, String> names = new HashMap<>();
                Map<String, List<long[]>> depth = new HashMap<>();
                Set<String> chartsOnly = new HashSet<>();
                for (JsonElement el : arr) {
                    JsonObject o = el.getAsJsonObject();
                    String t = o.get("ticker").getAsString();
                    String k = norm(t);
                    // Orders without a live listing are marked chart-only.
                    if (o.has("listed") && !o.get("listed").getAsBoolean()) chartsOnly.add(k);
                    // Each of the three numbers defaults to 0 when its field is missing.
                    m.put(k, new long[]{ o.has("") ? o.get("").getAsLong() : 0,
                                          o.has("demand") ? o.get("demand").getAsLong() : 0,
                                          o.has("orders") ? o.get("orders").getAsLong() : 0 });
                    names.put(k, t);
                    // Hands the material string to Venues, keyed by the normalized ticker.
                    if (o.has("material")) Venues.noteMaterial(k, o.get("material").getAsString());
                    // Depth is optional; when absent the ticker simply has no rungs.
                    List<long[]> rungs = new ArrayList<>();
                    if (o.has("depth") && o.get("depth").isJsonArray()) {
                        for (JsonElement de : o.getAsJsonArray("depth")) {
                            JsonObject dr = de.getAsJsonObject();
                            long price = dr.has("price") ? dr.get("price").getAsLong() : 0;
                            long qty   = dr.has("qty")   ? dr.get("qty").getAsLong()   : 0;
                            // Rungs with a non-positive price or quantity are dropped, so every
                            // stored rung can take at least one item.
                            if (price > 0 && qty > 0) rungs.add(new long[]{ price, qty });
                        }
                    }
                    // Descending order lets fillValue and stackValue consume the highest bids
                    // first.
                    rungs.sort((a, b) -> Long.compare(b[0], a[0])); // best first
                    depth.put(k, rungs);
                }
                orderBids = m;
                orderNames = names;
                orderDepth = depth;
                chartOnly = chartsOnly;
            } catch (Exception ignored) {}
        });
    }

    /** Held items: player inventory (including container contents) plus the last ender-chest read. */
    public Map<String,Integer> holdings(class_310 client) {
        // Insertion order is kept: inventory tickers first, then any ender-chest tickers not
        // already seen.
        Map<String,Integer> agg = new LinkedHashMap<>();
        if (client != null && client.field_1724 != null) {
            class_1661 inv = client.field_1724.method_31548();
            // addStack also counts the contents of container items, so a filled container adds its
            // own count plus its contents.
            for (int i = 0; i < inv.method_5439(); i++) addStack(agg, inv.method_5438(i));
        }
        // Ender-chest counts come from the last stored snapshot, not from a live read.
        for (NetworthData.Stack s : data().enderchest) {
            agg.merge(s.item, s.qty, Integer::sum);
        }
        return agg;
    }

    /**
     * Unknown tickers get an empty immutable list, so callers can loop without a null check.
     */
    public List<long[]> depthFor(String ticker) { return orderDepth.getOrDefault(norm(ticker), List.of()); }

    /** Total qty all depth rungs will take — the max you can sell "now". */
    public int sellableQty(String ticker) {
        // Summed as a long and then capped at Integer.MAX_VALUE; rungs (100, 5) and (90, 10) give
        // 15.
        long n = 0; for (long[] r : depthFor(ticker)) n += r[1];
        return (int) Math.min(n, Integer.MAX_VALUE);
    }

    /** Coins received selling {@code qty} into the depth ladder, best bid first. */
    public long fillValue(String ticker, int qty) {
        // Walks the rungs best first; with rungs (100, 5) and (90, 10), qty 8 gives 5 × 100 + 3 ×
        // 90 = 770. Quantity beyond the total depth earns nothing.
        long total = 0; int left = qty;
        for (long[] rung : depthFor(ticker)) {
            if (left <= 0) break;
            int take = (int) Math.min(left, rung[1]);
            total += rung[0] * take; left -= take;
        }
        return total;
    }

    /** The value of a held stack: fills into depth rungs priced above the unit
     *  price, then marks any remainder at the unit price. */
    public long stackValue(String ticker, int qty) {
        // Worked example with unit price 95 and rungs (100, 5), (90, 10) for qty 8: the first rung
        // takes 5 for 500, the second is at or below 95 so the loop stops, and the remaining 3 add
        // 285, giving 785.
        if (ticker == null || qty <= 0) return 0;
        if (isChartOnly(ticker)) return 0;        // chart-only items are valued at 0
        long total = 0;
        int left = qty;
        // A price of -1 (unknown) or 0 disables the cutoff below, so every rung is used and any
        // remainder adds nothing.
        long med = unitPrice(ticker);
        for (long[] rung : depthFor(ticker)) {
            if (left <= 0) break;
            // Rungs at or below the unit price add nothing over the remainder mark.
            if (med > 0 && rung[0] <= med) break;
            int take = (int) Math.min(left, rung[1]);
            total += rung[0] * take; left -= take;
        }
        if (left > 0 && med > 0) total += med * left;
        return total;
    }

    /** One row of the sell-now summary. */
    @Environment(EnvType.CLIENT)
    public record SellRow(String item, int qty, int sellable, long bid, long total, long demand, int orders) {}

    /** What you can sell right now: held items that have bids, priced at the
     *  depth-filled total. Biggest payout first. */
    public List<SellRow> sellNow(class_310 client) {
        List<SellRow> rows = new ArrayList<>();
        // The bids map is read into a local once, so one fetch result is used for the whole loop.
        Map<String,long[]> bids = orderBids;
        for (Map.Entry<String,Integer> e : holdings(client).entrySet()) {
            String k = norm(e.getKey());
            long[] b = bids.get(k);
            if (b == null || b[0] <= 0) continue; // no bid → can't fill; skip
            int qty = e.getValue();
            int cap = Math.max(sellableQty(e.getKey()), 0);
            // Capped by both what is held and what the depth ladder can take; an item with a bid
            // but no rungs is skipped by the next check.
            int sellable = Math.min(qty, cap);
            if (sellable <= 0) continue;
            long payout = fillValue(e.getKey(), sellable);
            rows.add(new SellRow(orderNames.getOrDefault(k, e.getKey()), qty, sellable, b[0], payout, b[1], (int) b[2]));
        }
        // Sorted by total payout, descending.
        rows.sort((a, c) -> Long.compare(c.total(), a.total()));
        return rows;
    }

    /** True once an order fetch has landed (order bids non-empty). */
    public boolean hasOrderData() { return !orderBids.isEmpty(); }

    /** {bestBid, demand, openOrders} for a ticker, or null if unknown. */
    public long[] orderInfo(String ticker) { return orderBids.get(norm(ticker)); }

    /** Public NW for a name, or null if not found / not on home. */
    public Long publicNetworth(String name) {
        if (!onHome || name == null) return null;
        return board.get(name.toLowerCase(Locale.ROOT));
    }

    /** Display-cased names of players on the public board this sync. Empty
     *  before the first fetch. */
    public List<String> publicPlayerNames() { return boardNames; }

    /**
     * Runs every 60 seconds and expects an array of {name, networth}; a missing field throws and
     * keeps the previous board and names.
     */
    private void fetchBoard(long now) {
        if (now < nextBoardFetch) return;
        nextBoardFetch = now + 60_000;
        String url = MarketConfig.apiBase() + "/api/networth/top";
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8)).header("ngrok-skip-browser-warning", "true")
                .header("X-Market-Key", MarketConfig.API_KEY).GET().build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            if (err != null || resp.statusCode() != 200) return;
            try {
                JsonArray arr = JsonParser.parseString(resp.body()).getAsJsonArray();
                Map<String, Long> b = new HashMap<>();
                List<String> names = new ArrayList<>();
                for (JsonElement e : arr) {
                    JsonObject o = e.getAsJsonObject();
                    String nm = o.get("name").getAsString();
                    b.put(nm.toLowerCase(Locale.ROOT), o.get("networth").getAsLong());
                    // The list keeps the server's order and casing, while the map is keyed in
                    // lower case for lookups.
                    names.add(nm);
                }
                board = b;
                boardNames = names;
            } catch (Exception ignored) {}
        });
    }

    /** True when the player is on lifesteal.net — the only place our market features run. */
    private volatile boolean onHome = false;
    public boolean onHome() { return onHome; }

    /** True when the current server address contains lifesteal.net. */
    public static boolean isHomeServer(class_310 client) {
        // A null server entry or address counts as not home; the address is lowercased with the
        // default locale before the substring check.
        class_642 s = client.method_1558();
        return s != null && s.field_3761 != null && s.field_3761.toLowerCase().contains(HOME_SERVER);
    }

    /** The tab-list footer (lowercased), or "" if unavailable. */
    public static String tabFooter(class_310 client) {
        // Any exception while reaching the HUD or footer gives "", so callers can always call
        // contains on the result.
        try {
            class_355 hud = client.field_1705.method_1750();
            class_2561 f = ((PlayerListHudAccessor) hud).getFooter();
            return f == null ? "" : f.getString().toLowerCase(Locale.ROOT);
        } catch (Exception e) { return ""; }
    }

    /** True only on the home server when the tab footer doesn't mark another mode (e.g. duels). */
    public static boolean isMainLobby(class_310 client) {
        if (!isHomeServer(client)) return false;
        String f = tabFooter(client);
        return !f.contains("") && !f.contains("duel");
    }

    public void tick(class_310 client) {
        // Clearing wasHome here means the next time a player and world exist on the home server,
        // it counts as a new join.
        if (client.field_1724 == null || client.field_1687 == null) { wasHome = false; return; }
        onHome = isHomeServer(client);
        // Rising edge of joining the home server.
        boolean joinedServer = onHome && !wasHome;
        wasHome = onHome;
        if (!onHome) return; // not on lifesteal.net: nothing runs

        account = client.method_1548().method_1676();
        long now = System.currentTimeMillis();
        if (joinedServer) {
            // Consent is read from config on each join. Without it, automatic commands stay off
            // and pendingTos asks for it.
            if (MarketConfig.get().tosAccepted) { accurateEnabled = true; pendingTos = false; }
            else                                { accurateEnabled = false; pendingTos = true; }
        }

        // World (re)join: hold automatic opens for the join grace period.
        if (client.field_1687 != lastWorld) {
            // Every scheduled automatic open and the balance command are pushed to the join grace,
            // and the lobby watch is armed.
            lastWorld = client.field_1687;
            worldJoinAt = now;
            nextHistOpen = now + JOIN_GRACE_MS;
            nextEcOpen = now + JOIN_GRACE_MS;
            nextClaimsOpen = now + JOIN_GRACE_MS;
            nextBalCmd = now + JOIN_GRACE_MS;
            fastSyncArmed = true;
        }
        // Once the footer shows we reached the lobby, pull the history open and
        // balance request forward; another mode in the footer disarms it.
        if (fastSyncArmed) {
            String f = tabFooter(client);
            // Math.min below only brings the history open and balance request earlier and never
            // delays them; the ender chest and claims opens keep the full grace.
            if (f.contains("spawn") || f.contains("lifesteal")) {
                fastSyncArmed = false;
                nextHistOpen = Math.min(nextHistOpen, now + LOBBY_SETTLE_MS);
                nextBalCmd = Math.min(nextBalCmd, now + LOBBY_SETTLE_MS);
            } else {
                if (f.contains("") || f.contains("duel")) fastSyncArmed = false;
            }
        }
        // Each tick the chat screen is open pushes the guard 2 seconds ahead, so automatic
        // commands wait until 2 seconds after it closes.
        if (client.field_1755 instanceof class_408) {
            chatGuardUntil = now + 2000;
        }

        // The sidebar is read four times a second.
        if (now >= nextBalRead) { nextBalRead = now + 250; readBalance(client); }
        if (now >= nextInvVal) {
            nextInvVal = now + 1000;
            long v = inventoryValue(client.field_1724.method_31548());
            // A new snapshot is taken only when the inventory value changed.
            if (v != invValue) { invValue = v; snapshot(now); }
        }
        // Each of these helpers rate-limits itself, so calling them every tick is cheap when there
        // is nothing to do.
        scanEnderChest(client, now);
        scanClaims(client, now);
        scanMyOrders(client, now);
        scanPastListings(client, now);
        handleHeadless(client, now);
        maybeBalFallback(client, now);
        maybeUpload(now);
        fetchBoard(now);
        fetchRefTags(now);
        fetchOrderBids(now);
        // Prices refresh every 30s; a failed fetch leaves the old prices in place.
        if (!fetching && now >= nextPriceFetch) {
            nextPriceFetch = now + 30_000;
            fetchPrices(client);
        }
        // A periodic snapshot every 3 minutes, on top of the ones triggered by changes.
        if (now >= nextSnap) { nextSnap = now + 180_000; snapshot(now); }
    }

    /** Read the coin balance from the sidebar objective. */
    private void readBalance(class_310 client) {
        try {
            class_269 sb = client.field_1687.method_8428();
            // The objective in display slot field_45157 is read; without one there is nothing to
            // parse.
            class_266 obj = sb.method_1189(class_8646.field_45157);
            if (obj == null) return;
            for (class_9011 e : sb.method_1184(obj)) {
                // Entries for which method_55385 is true are skipped.
                if (e.method_55385()) continue;
                class_268 team = sb.method_1164(e.comp_2127());
                // When the entry's owner is on a team, the text comes from the team's method_1198
                // applied to the entry's text.
                class_2561 disp = team != null
                        ? team.method_1198(e.method_55387()) : e.method_55387();
                String line = disp.getString();
                Matcher m = BAL.matcher(line);
                // The first matching line decides, and the method returns after it whether or not
                // the value changed.
                if (m.find()) {
                    long v = parseCoins(m.group(1), m.group(2));
                    // Only a non-negative read is a balance.
                    if (v >= 0 && v != coins) {
                        lastCoins = coins;
                        coins = v;
                        onBalanceChanged();
                    }
                    return;
                }
            }
        } catch (Exception ignored) {}
    }

    /** Re-snapshot when the balance changes. */
    private void onBalanceChanged() {
        snapshot(System.currentTimeMillis());
    }

    // Chat fallback when the balance is still unknown: send a silent command in
    // the main lobby and read the reply in allowMessage.
    private boolean balPending = false;
    private long balSince = 0;
    private long nextBalCmd = 0;
    private long balHideUntil = 0;   // suppress the balance chat reply until this time

    private void maybeBalFallback(class_310 client, long now) {
        // Timeout: a request that got no reply must not stall retries.
        if (balPending) { if (now - balSince > 3_000) balPending = false; return; }
        if (!accurateEnabled) return;
        if (!isMainLobby(client)) return;
        if (coins >= 0) return;                         // balance known — nothing to do
        if (now < nextBalCmd) return;
        // The command is sent only when no screen is open.
        if (client.field_1755 == null) {
            if (chatGuarded(now)) return;
            if (userTypedRecently()) return;          // never auto-send over the player
            if (client.field_1724 == null || client.field_1724.field_3944 == null) return;
            // The retry time is set before sending, so a lost reply means the next try comes 30
            // seconds later.
            nextBalCmd = now + 30_000;                  // retry after 30s
            balPending = true; balSince = now;          // arm reply suppression
            // Refusal lines are hidden for 2.5 seconds and the balance reply for 6 seconds after
            // the send.
            silentCmdUntil = now + 2500;
            balHideUntil = now + 6000;
            SilentCmd.send(client, "");
        }
    }

    /** True when an automatic command may be sent: accurate on, on home,
     *  main lobby, no screen open, and the player isn't mid-chat. */
    public boolean autoCommandsOk(class_310 client, long now) {
        // The same gates that handleHeadless and maybeBalFallback apply before their own sends,
        // plus the on-home check.
        return accurateEnabled
            && onHome && isMainLobby(client)
            && client.field_1755 == null
            && !chatGuarded(now)
            && !userTypedRecently()
            && client.field_1724 != null && client.field_1724.field_3944 != null;
    }

    /** Arm the command-refusal watch for {@code ms} from now. */
    public void markSilentCommand(long ms) { silentCmdUntil = System.currentTimeMillis() + ms; }

    /** Filter inbound chat. Returns false to suppress: the balance reply we
     *  requested (its value is taken as the coin balance), and command-refusal
     *  lines inside the window after one of our own sends. */
    public boolean allowMessage(String raw) {
        if (raw == null) return true;
        long now = System.currentTimeMillis();
        // The reply is accepted while the hide window is open or a request is still pending.
        if (now < balHideUntil || balPending) {
            Matcher m = BAL_CHAT.matcher(raw);
            if (m.find()) {
                try {
                    // Commas are removed and decimals allowed, then the value is floored:
                    // "1,234.9" becomes 1234. This sets coins directly without going through
                    // onBalanceChanged.
                    double d = Double.parseDouble(m.group(1).replace(",", ""));
                    if (d >= 0) {
                        coins = (long) Math.floor(d);
                        snapshot(now);
                    }
                } catch (Exception ignored) {}
                // The pending flag is cleared and the line hidden even when the number failed to
                // parse.
                balPending = false;
                return false;
            }
        }
        // Refusal text is hidden only inside the window after one of this class's own sends.
        if (now < silentCmdUntil && CMD_ERR.matcher(raw).find()) {
            return false;
        }
        return true;
    }

    // ---- ender chest scan ----
    private Object lastEcScreen = null;
    /** When we first saw the current ender-chest screen open; the read waits a short hold after it. */
    private long ecOpenAt = 0;

    /**
     * Matched by a lowercase "ender chest" in the title; the screen object's identity marks a
     * fresh open.
     */
    private void scanEnderChest(class_310 client, long now) {
        class_437 cs = client.field_1755;
        if (cs instanceof class_465<?> hs
                && hs.method_25440().getString().toLowerCase().contains("ender chest")) {
            if (cs != lastEcScreen) { lastEcScreen = cs; ecOpenAt = now; }
            // Waits 400 ms after a new screen appears so the slots have time to fill, then commits
            // every tick while it stays open.
            if (now - ecOpenAt < 400) return;
            commitEnderChest(hs.method_17577(), client.field_1724.method_31548(), now);
            return;
        }
        // Cleared when no such screen is shown, so the next open restarts the hold.
        lastEcScreen = null;
    }

    /** Adds a stack by ticker, recursing into container contents. */
    private void addStack(Map<String, Integer> agg, class_1799 st) {
        // Null and empty stacks are ignored, so empty slots add nothing.
        if (st == null || st.method_7960()) return;
        String ticker = itemTicker(st);
        agg.merge(ticker, st.method_7947(), Integer::sum);
        // Each counted stack is also handed to ItemIcons under its ticker.
        ItemIcons.remember(ticker, st);
        // Items carrying the field_49622 component recurse into their contents, to any depth.
        class_9288 container = st.method_58694(class_9334.field_49622);
        if (container != null) {
            for (class_1799 inner : container.method_59714()) addStack(agg, inner);
        }
    }

    private void commitEnderChest(class_1703 handler, class_1263 pinv, long now) {
        Map<String, Integer> agg = new LinkedHashMap<>();
        List<NetworthData.SlotStack> slots = new ArrayList<>();
        // idx counts every non-player slot, empty or not, so stored slot numbers are positions
        // within the container.
        int idx = 0;
        for (class_1735 s : handler.field_7761) {
            // Slots backed by the player inventory are skipped by identity, so only the
            // container's own slots are read.
            if (s.field_7871 == pinv) continue;
            class_1799 st = s.method_7677();
            addStack(agg, st);
            if (st != null && !st.method_7960()) {
                // Each slot stores its index, registry id, count, ticker, display name and encoded
                // stack, as read at that moment.
                slots.add(new NetworthData.SlotStack(idx,
                        class_7923.field_41178.method_10221(st.method_7909()).toString(), st.method_7947(),
                        itemTicker(st), st.method_7964().getString(), encodeStack(st)));
            }
            idx++;
        }
        NetworthData d = data();
        List<NetworthData.Stack> snap = new ArrayList<>();
        for (Map.Entry<String, Integer> e : agg.entrySet()) {
            snap.add(new NetworthData.Stack(e.getKey(), e.getValue()));
        }
        boolean changed = !sameStacks(d.enderchest, snap);
        boolean slotsChanged = !sameSlots(d.ecSlots, slots);
        // Slots are always replaced, but they are saved only if they or the totals changed.
        d.ecSlots = slots;
        if (changed) {
            d.enderchest = snap;
            d.enderchestSeenAt = now;
            snapshot(now);
        }
        if (changed || slotsChanged) NetworthData.save();
        // A successful read resets the failure counter that handleHeadless uses to give up on the
        // ender chest command.
        if (MarketConfig.get().ecCmdFails != 0) {
            MarketConfig.get().ecCmdFails = 0;
            MarketConfig.save();
        }
        // Publishes after every commit, even when nothing changed.
        EnderShare.publish(this);
    }

    /**
     * A null stored list counts as different. Slot, count, id and name are compared in order, but
     * ticker and encoding are not.
     */
    private static boolean sameSlots(List<NetworthData.SlotStack> a, List<NetworthData.SlotStack> b) {
        if (a == null || a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            NetworthData.SlotStack x = a.get(i);
            NetworthData.SlotStack y = b.get(i);
            if (x.slot != y.slot || x.qty != y.qty || !Objects.equals(x.id, y.id) || !Objects.equals(x.name, y.name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Order-sensitive: the same items in a different order count as a change, which keeps the
     * insertion order from commitEnderChest meaningful.
     */
    private static boolean sameStacks(List<NetworthData.Stack> a, List<NetworthData.Stack> b) {
        if (a == null || a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).item.equals(b.get(i).item) || a.get(i).qty != b.get(i).qty) return false;
        }
        return true;
    }

    public long enderchestValue() {
        long total = 0;
        for (NetworthData.Stack s : data().enderchest) total += stackValue(s.item, s.qty);
        return total;
    }

    // ---- claims scan ----
    private long lastClaimsScan = 0;

    private void scanClaims(class_310 client, long now) {
        class_437 cs = client.field_1755;
        // Matched by "claim" in the lowercased title; read at most every 500 ms while open, with
        // no initial hold.
        if (cs instanceof class_465<?> hs && hs.method_25440().getString().toLowerCase().contains("claim")) {
            if (now - lastClaimsScan < 500) return;
            lastClaimsScan = now;
            commitClaims(hs.method_17577(), client.field_1724.method_31548(), now);
        }
    }

    private void commitClaims(class_1703 handler, class_1263 pinv, long now) {
        Map<String, Integer> agg = new LinkedHashMap<>();
        for (class_1735 s : handler.field_7761) {
            if (s.field_7871 == pinv) continue;
            addStack(agg, s.method_7677());
        }
        NetworthData d = data();
        List<NetworthData.Stack> snap = new ArrayList<>();
        for (Map.Entry<String, Integer> e : agg.entrySet()) {
            snap.add(new NetworthData.Stack(e.getKey(), e.getValue()));
        }
        // A changed claims view replaces the stored list, saves it and takes a snapshot.
        if (!sameStacks(d.unclaimed, snap)) {
            d.unclaimed = snap;
            d.unclaimedSeenAt = now;
            NetworthData.save();
            snapshot(now);
        }
    }

    // ---- buy orders scan ----
    private long lastOrdersScan = 0;
    /**
     * "Progress: 12 / 64" gives done 12 and total 64.
     */
    private static final Pattern ORD_PROGRESS = Pattern.compile("(?i)progress:\\s*([\\d,]+)\\s*/\\s*([\\d,]+)");
    /**
     * "Price: 1,250.5 coins per unit" gives 1250.5, which scanMyOrders rounds to 1251.
     */
    private static final Pattern ORD_PER_UNIT = Pattern.compile("(?i)price:\\s*([\\d,]+(?:\\.\\d+)?)\\s*coins?\\s*per\\s*unit");
    /**
     * Seven days in milliseconds; entries not seen for longer are dropped.
     */
    private static final long ORDER_STALE_MS = 604_800_000L;

    /** Reads our buy orders from an open order menu. A personal menu replaces
     *  the stored list; otherwise entries naming us are merged in. */
    private void scanMyOrders(class_310 client, long now) {
        class_437 cs = client.field_1755;
        if (!(cs instanceof class_465<?> hs)) return;
        String title = hs.method_25440().getString().toLowerCase();
        if (!title.contains("order")) return;
        if (now - lastOrdersScan < 500) return;
        lastOrdersScan = now;
        boolean personal = title.contains("your") || title.contains("");
        // Lowercased so it can be compared with the lowercased lore lines in namedIn.
        String me = account == null ? "" : account.toLowerCase();
        List<NetworthData.OrderEntry> found = new ArrayList<>();
        for (class_1735 s : hs.method_17577().field_7761) {
            // Player inventory slots are skipped by identity.
            if (s.field_7871 == client.field_1724.method_31548()) continue;
            class_1799 st = s.method_7677();
            if (st == null || st.method_7960()) continue;
            class_9290 lore = st.method_58694(class_9334.field_49632);
            if (lore == null) continue;
            int done = -1;
            int total = -1;
            int claim = 0;
            long perUnit = -1;
            boolean named = false;
            boolean claimable = false;
            for (class_2561 line : lore.comp_2400()) {
                String ln = line.getString().trim();
                Matcher pm = ORD_PROGRESS.matcher(ln);
                if (pm.find()) {
                    // parsePlain returns 0 on bad input, so a bad total fails the total > 0 check
                    // below.
                    done = (int) parsePlain(pm.group(1));
                    total = (int) parsePlain(pm.group(2));
                    continue;
                }
                Matcher um = ORD_PER_UNIT.matcher(ln);
                if (um.find()) {
                    perUnit = Math.round(Double.parseDouble(um.group(1).replace(",", "")));
                    continue;
                }
                String low = ln.toLowerCase();
                // A line counts as ours only if it contains an attribution word and our name as a
                // whole word.
                if (!me.isEmpty() && ATTRIBUTION.matcher(low).find() && namedIn(low, me)) named = true;
                // Any lore line mentioning "claim" marks the order as claimable; a count is taken
                // from that line when the pattern finds one.
                if (low.contains("claim")) {
                    claimable = true;
                    Matcher cm = Pattern.compile("").matcher(ln);
                    if (cm.find()) claim = (int) parsePlain(cm.group(1));
                }
            }
            // Progress, a positive total and a positive unit price are all needed, and the order
            // must be in a personal menu or name us.
            if (done >= 0 && total > 0 && perUnit > 0 && (personal || named)) {
                // Claimable with no count found falls back to the done amount; progress 12 / 64
                // then gives claim 12.
                if (claimable && claim == 0) claim = done;
                found.add(new NetworthData.OrderEntry(itemTicker(st), done, total, perUnit,
                        claimable ? claim : 0, now));
            }
        }
        NetworthData d = data();
        boolean changed = false;
        // A personal menu is treated as the full list and replaces the stored one.
        if (personal) {
            if (!sameOrders(d.myOrders, found)) {
                d.myOrders = new ArrayList<>(found);
                changed = true;
            }
        } else {
            // Elsewhere, entries are matched by key(); a match is overwritten, and a new key is
            // appended.
            for (NetworthData.OrderEntry oe : found) {
                boolean merged = false;
                for (int i = 0; i < d.myOrders.size(); i++) {
                    if (!d.myOrders.get(i).key().equals(oe.key())) continue;
                    NetworthData.OrderEntry old = d.myOrders.get(i);
                    if (old.done != oe.done || old.total != oe.total || old.claim != oe.claim) changed = true;
                    d.myOrders.set(i, oe);
                    merged = true;
                    break;
                }
                if (!merged) {
                    d.myOrders.add(oe);
                    changed = true;
                }
            }
        }
        // Runs on every scan, so orders not refreshed within seven days disappear even when this
        // menu shows none of them.
        if (d.myOrders.removeIf(oe -> now - oe.seenAt > ORDER_STALE_MS)) changed = true;
        // && binds tighter than ||, so a save also happens on the first non-empty scan even
        // without changes.
        if (changed || !found.isEmpty() && d.myOrdersSeenAt == 0) {
            d.myOrdersSeenAt = now;
            NetworthData.save();
            snapshot(now);
        }
    }

    private static boolean sameOrders(List<NetworthData.OrderEntry> a, List<NetworthData.OrderEntry> b) {
        if (a == null || a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            NetworthData.OrderEntry x = a.get(i);
            NetworthData.OrderEntry y = b.get(i);
            // Order-sensitive and ignores perUnit and seenAt, so a rescan with only a new
            // timestamp is not a change.
            if (!x.key().equals(y.key()) || x.done != y.done || x.total != y.total || x.claim != y.claim) {
                return false;
            }
        }
        return true;
    }

    /** Coins still held in our unfilled buy orders. */
    public long orderEscrowValue() {
        long total = 0;
        for (NetworthData.OrderEntry oe : data().myOrders) {
            // Coins still committed: (total - done) × perUnit, clamped at 0; 64 total, 12 done at
            // 1251 gives 52 × 1251 = 65,052.
            total += Math.max(0, oe.total - oe.done) * oe.perUnit;
        }
        return total;
    }

    /** Value of filled order items waiting to be claimed. */
    public long orderClaimsValue() {
        long total = 0;
        for (NetworthData.OrderEntry oe : data().myOrders) {
            // Filled but unclaimed items are valued like held items through stackValue.
            if (oe.claim > 0) total += stackValue(oe.item, oe.claim);
        }
        return total;
    }

    public long unclaimedValue() {
        long total = 0;
        for (NetworthData.Stack s : data().unclaimed) total += stackValue(s.item, s.qty);
        return total;
    }

    /**
     * Lowercase names, some with two words; matchEnchantLine compares them against the normalized
     * lore line.
     */
    private static final String[] CUSTOM_ENCHANTS = {"adrenaline", "artemis", "ascent", "athletic",
            "autoloading holster", "autosmelt", "berserk", "bolt", "bulwark", "clapback", "cleaving", "compound",
            "concuss", "counter", "critical", "deflector", "delusional strength", "demolitionist", "endurance",
            "extinguish", "firefly", "first strike", "fling", "frenzy", "frost", "hardhat", "harmonic", "headless",
            "heavenly", "homing", "hook", "immunity", "impale", "infernal", "knockout", "lifebloom", "lifesteal",
            "low ground", "necromancer", "ninja", "patient swing", "planter", "pull", "quarry", "rally", "reaper",
            "reinforce", "replant", "sandpaper", "shock", "slash", "slayer", "sustenance", "tank", "timber",
            "trickster", "unbroken chain", "underdog", "unstable", "vein miner", "volley", "vortex", "weightless"};

    /** The custom enchant a lore line starts with, or null. */
    private static String matchEnchantLine(String rawLine) {
        // Matches the whole line or an enchant followed by a space, e.g. a line normalized to
        // "frenzy 3" yields "frenzy". The first entry in array order wins.
        String n = norm(rawLine);
        if (n.isEmpty()) return null;
        for (String enc : CUSTOM_ENCHANTS) {
            if (n.equals(enc) || n.startsWith(enc + " ")) return enc;
        }
        return null;
    }

    private static String encodeStack(class_1799 st) {
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.field_1687 == null) return "";
            // Encoding needs the world's registry lookup, so with no world loaded it returns "".
            class_6903<class_2520> ops = mc.field_1687.method_30349().method_57093(class_2509.field_11560);
            // An encode failure or any Throwable gives "" rather than breaking the ender chest
            // commit.
            return class_1799.field_24671.encodeStart(ops, st).result().map(Object::toString).orElse("");
        } catch (Throwable t) {
            return "";
        }
    }

    /** Ticker for a stack: its display name, or for gear the base item name
     *  followed by its custom enchants in sorted order. */
    public String itemTicker(class_1799 st) {
        // Stacks carrying the field_50072 component count as gear; all others are keyed by their
        // display name.
        boolean gear = st.method_57826(class_9334.field_50072);
        if (!gear) return st.method_7964().getString();
        // The base name comes from the item type, so a custom display name does not change a gear
        // ticker.
        String base = st.method_7909().method_63680().getString();
        class_9290 lore = st.method_58694(class_9334.field_49632);
        if (lore == null) return base;
        // TreeSet sorts and removes duplicates, so the same enchants in any lore order give one
        // ticker: "Berserk + Frenzy".
        TreeSet<String> found = new TreeSet<>();
        for (class_2561 line : lore.comp_2400()) {
            String enc = matchEnchantLine(line.getString());
            if (enc != null) found.add(titleCase(enc));
        }
        return found.isEmpty() ? base : base + "" + String.join(" + ", found);
    }

    /**
     * "first strike" becomes "First Strike"; inputs come from CUSTOM_ENCHANTS, whose words are
     * separated by single spaces.
     */
    private static String titleCase(String s) {
        StringBuilder sb = new StringBuilder();
        for (String w : s.split(" ")) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    public long inventoryValue(class_1263 inv) {
        if (inv == null) return 0;
        Map<String, Integer> agg = new LinkedHashMap<>();
        // Counts are merged per ticker before valuing, so depth fills are shared across stacks of
        // the same item.
        for (int i = 0; i < inv.method_5439(); i++) addStack(agg, inv.method_5438(i));
        long total = 0;
        for (Map.Entry<String, Integer> e : agg.entrySet()) total += stackValue(e.getKey(), e.getValue());
        return total;
    }

    /** Records a listing from the chat confirmation line; a sold line removes it. */
    public void onChat(String raw) {
        // Chat is only parsed on the home server.
        if (!onHome || raw == null || raw.isEmpty()) return;
        Matcher listed = LISTED.matcher(raw);
        if (listed.find()) {
            // A missing or unparsable quantity counts as 1.
            int qty = listed.group(1) != null ? safeInt(listed.group(1), 1) : 1;
            String item = listed.group(2).trim();
            long price = parsePlain(listed.group(3));
            NetworthData d = data();
            // Appended as a new listing with the current time; listings are later replaced by a
            // complete history walk.
            d.listings.add(new NetworthData.Listing(item, qty, price, System.currentTimeMillis()));
            NetworthData.save();
            snapshot(System.currentTimeMillis());
        }
        Matcher sold = SOLD.matcher(raw);
        // Saved only when removeSoldByPrice actually removed a listing; the same line is checked
        // for both patterns.
        if (sold.find() && data().removeSoldByPrice(parsePlain(sold.group(1))) != null) {
            NetworthData.save();
            snapshot(System.currentTimeMillis());
        }
    }

    // ---- headless (invisible) menu reads ----
    private long lastHistScan = 0;
    /**
     * Set by reconcileHistory; lastSyncHeadless tells whether the last reconcile came from a
     * hidden read or a visible screen.
     */
    public volatile long lastSyncAt = 0;
    public volatile int lastSyncCount = 0;
    public volatile boolean lastSyncHeadless = false;
    private long nextHistOpen = 0;
    private long nextEcOpen = 0;
    /**
     * Replaced by now + JOIN_GRACE_MS on each world change in tick.
     */
    private long nextClaimsOpen = 30_000;
    /**
     * Only ever set to true in this class, so the automatic ender chest read is tried at most once
     * per instance.
     */
    private boolean ecTried = false;
    /**
     * While this time is in the future, hidden reads are aborted and none are started.
     */
    public static volatile long playerMenuUntil = 0;
    /** A headless open was requested and its screen has not arrived yet. */
    private volatile boolean pendingHeadless = false;
    /**
     * A requested menu that has not arrived 5 seconds after this time is given up.
     */
    private long pendingSince = 0;
    /** 0 = none, 1 = trade history, 2 = ender chest, 3 = claims */
    private int headlessKind = 0;
    /**
     * Lowercase text that an opening screen's title must contain for interceptScreen to take it
     * over.
     */
    private String headlessTitle = "";
    private volatile class_1703 headlessHandler = null;
    /**
     * The menu's sync id, sent back when the hidden menu is closed.
     */
    private int headlessSyncId = -1;
    private long headlessSince = 0;

    // Trade-history walk: entries collected across pages, keyed by fingerprint.
    private final LinkedHashMap<String, HistEntry> histEntries = new LinkedHashMap<>();
    private int histPages = 0;
    private String histLastSig = "";
    /**
     * True after clicking next page, until the page signature changes or the deadline passes.
     */
    private boolean histAwaitingPage = false;
    private long histPageDeadline = 0;
    private long histSettleUntil = 0;
    /**
     * At most 50 history pages are read per walk.
     */
    private static final int HIST_MAX_PAGES = 50;
    // Wait after a page changes before reading it.
    private static final long HIST_PAGE_SETTLE_MS = 250;
    // How long to wait for a page to change or fill before finishing.
    private static final long HIST_PAGE_TIMEOUT_MS = 3_000;
    // A headless read is aborted after this long.
    private static final long HEADLESS_MAX_MS = 20_000;
    /**
     * Wait after any hidden read ends before another may start.
     */
    private static final long HEADLESS_COOLDOWN_MS = 10_000;
    private long nextHeadlessAllowed = 0;
    private volatile long soundSuppressUntil = 0;
    private static final String FANCY_CAPS = "";
    /**
     * Replacement letters, paired by position with the table that foldFancy searches.
     */
    private static final String PLAIN_CAPS = "abcdefghijklmnopqrstuvwyzf";

    /** True while a headless read is running or shortly after it closed. */
    public boolean isHeadlessSoundSuppressed() {
        return pendingHeadless || headlessHandler != null
                || System.currentTimeMillis() < soundSuppressUntil;
    }

    /** Called when a screen is about to open. If it is the menu our headless
     *  read requested, its handler is taken over without showing the screen and
     *  true is returned. Any other screen aborts a running headless read. */
    public boolean interceptScreen(class_437 screen) {
        // A history read that already holds a handler stays active, because a page click can bring
        // the menu back as a new screen.
        boolean cycleActive = pendingHeadless || headlessHandler != null && headlessKind == 1;
        boolean target = cycleActive && screen instanceof class_465<?> hs
                && hs.method_25440().getString().toLowerCase().contains(headlessTitle);
        if (target) {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null) return false;
            class_1703 h = ((class_465<?>) screen).method_17577();
            // The player's current handler is set to the menu's handler, so server slot updates
            // land in it while no screen is shown.
            mc.field_1724.field_7512 = h;
            headlessHandler = h;
            headlessSyncId = h.field_7763;
            headlessSince = System.currentTimeMillis();
            pendingHeadless = false;
            // Returning true tells the caller not to show this screen.
            return true;
        }
        // Any other screen during a read hands control back to the player.
        if (headlessHandler != null) abortHeadlessForPlayer();
        return false;
    }

    private void abortHeadlessForPlayer() {
        class_310 mc = class_310.method_1551();
        long now = System.currentTimeMillis();
        // A partial walk still credits sales and purchases; complete = false keeps listings
        // unchanged.
        if (headlessKind == 1) reconcileHistory(histEntries.values(), false, now);
        // The close is sent only if the player's handler is still ours; then field_7498 is
        // restored.
        if (headlessHandler != null && mc.field_1724 != null && mc.field_1724.field_3944 != null
                && mc.field_1724.field_7512 == headlessHandler) {
            mc.field_1724.field_3944.method_52787(new class_2815(headlessSyncId));
            mc.field_1724.field_7512 = mc.field_1724.field_7498;
        }
        histEntries.clear(); histPages = 0; histLastSig = ""; histAwaitingPage = false;
        headlessHandler = null; headlessSyncId = -1; headlessKind = 0; pendingHeadless = false;
        // Cooldown and a short sound window; releasing the busy flag lets the other mod use menus.
        nextHeadlessAllowed = now + HEADLESS_COOLDOWN_MS;
        soundSuppressUntil = now + 300;  // covers the close sound
        advertiseMenuBusy(0);
    }

    /** Close the hidden menu we opened (server-side; the player handler is
     *  restored only if no screen is showing). */
    private void closeHeadless(class_310 client, long now) {
        // The handler is restored only when no screen is showing, since a screen opened meanwhile
        // owns it.
        if (headlessHandler != null && client.field_1724 != null && client.field_1724.field_3944 != null
                && client.field_1724.field_7512 == headlessHandler) {
            client.field_1724.field_3944.method_52787(new class_2815(headlessSyncId));
            if (client.field_1755 == null) client.field_1724.field_7512 = client.field_1724.field_7498;
        }
        // History buffers are left alone here; finishHistory and abortHeadlessForPlayer clear
        // them.
        headlessHandler = null; headlessSyncId = -1; headlessKind = 0; histAwaitingPage = false;
        nextHeadlessAllowed = now + HEADLESS_COOLDOWN_MS;
        soundSuppressUntil = now + 300;
        advertiseMenuBusy(0);
    }

    /** Reconcile the collected history entries, then close. */
    private void finishHistory(class_310 client, long now,
                              boolean complete) {
        // The walk is reconciled before closing, so credits are kept even if the close fails.
        lastSyncHeadless = true;
        reconcileHistory(histEntries.values(), complete, now);
        histEntries.clear(); histPages = 0; histLastSig = ""; histAwaitingPage = false;
        closeHeadless(client, now);
    }

    /** Drives the headless lifecycle: reads and pages the hidden menu, times
     *  out pending opens, and starts new reads when the lobby is idle. */
    private void handleHeadless(class_310 client, long now) {
        if (client.field_1724 == null || client.field_1724.field_3944 == null) return;
        // A player menu takes priority over any read in progress or pending.
        if (now < playerMenuUntil && (headlessHandler != null || pendingHeadless)) {
            abortHeadlessForPlayer();
            return;
        }
        if (headlessHandler != null) {
            // Hard limit of 20 seconds per hidden read.
            if (now - headlessSince > HEADLESS_MAX_MS) {
                abortHeadlessForPlayer();
                return;
            }
            // Refreshed every tick so the other mod sees the menu as busy for as long as the read
            // runs.
            advertiseMenuBusy(now + 10_000);
            // A screen appeared during the read: history gets a partial reconcile, then the hidden
            // menu is closed.
            if (client.field_1755 != null) {
                if (headlessKind == 1) reconcileHistory(histEntries.values(), false, now);
                closeHeadless(client, now);
                return;
            }
            // Every kind except ender chest and claims takes the history paging path.
            if (headlessKind != 2 && headlessKind != 3) {
                // Waits 700 ms after takeover so the first page has filled.
                if (now - headlessSince < 700) return;
                // Includes the sync id, so a reopened menu with the same items still counts as a
                // new page.
                String sig = headlessSyncId + "|" + pageSig(headlessHandler);
                if (histAwaitingPage) {
                    if (sig.equals(histLastSig)) {
                        // Page didn't change after clicking next: treat as the end.
                        if (now >= histPageDeadline) finishHistory(client, now, true);
                        return;
                    }
                    histAwaitingPage = false;
                    // After a change, waits 250 ms for the page to settle and restarts the
                    // timeout.
                    histSettleUntil = now + HIST_PAGE_SETTLE_MS;
                    histPageDeadline = now + HIST_PAGE_TIMEOUT_MS;
                    return;
                }
                if (now < histSettleUntil) return;
                List<HistEntry> page = collectHistEntries(headlessHandler, client.field_1724.method_31548());
                if (page.isEmpty()) {
                    // An empty first page gets 4 seconds from takeover; later pages wait for the
                    // page deadline. The walk is complete only if at least one page was read.
                    if (now >= (histPages == 0 ? headlessSince + 4000 : histPageDeadline)) {
                        finishHistory(client, now, histPages > 0);
                    }
                    return;
                }
                // Entries already seen on earlier pages are kept once by fingerprint.
                for (HistEntry e : page) histEntries.putIfAbsent(e.fp(), e);
                histPages++;
                histLastSig = sig;
                int next = nextPageSlot(headlessHandler);
                // No next-page button means this was the last page.
                if (next < 0) {
                    finishHistory(client, now, true);
                    return;
                }
                if (histPages < HIST_MAX_PAGES && client.field_1761 != null) {
                    if (client.field_1755 == null && client.field_1724.field_7512 == headlessHandler) {
                        class_1735 pageBtn = headlessHandler.field_7761.get(next);
                        // Rechecks that the slot is a menu slot still labeled next page before
                        // clicking.
                        if (!(pageBtn.field_7871 instanceof class_1661) && pageBtn.method_7677().method_7964()
                                .getString().toLowerCase(Locale.ROOT).contains("next page")) {
                            // Sounds stay suppressed through the whole page wait.
                            soundSuppressUntil = now + HIST_PAGE_TIMEOUT_MS + 500;
                            // Clicks the button slot with button 0 and action field_7790 in the
                            // hidden handler.
                            client.field_1761.method_2906(headlessHandler.field_7763, next, 0,
                                    class_1713.field_7790, client.field_1724);
                            histAwaitingPage = true;
                            histPageDeadline = now + HIST_PAGE_TIMEOUT_MS;
                            return;
                        }
                        // The button disappeared, so the walk ends as incomplete.
                        finishHistory(client, now, false);
                        return;
                    }
                    // The handler is no longer ours or a screen is open, so the read is handed
                    // back.
                    abortHeadlessForPlayer();
                    return;
                }
                // The page limit or a missing interaction manager ends the walk as incomplete.
                finishHistory(client, now, false);
                return;
            }
            // Ender chest and claims are read once, 700 ms after takeover, then closed.
            if (now - headlessSince >= 700) {
                if (headlessKind == 2) {
                    commitEnderChest(headlessHandler, client.field_1724.method_31548(), now);
                } else {
                    commitClaims(headlessHandler, client.field_1724.method_31548(), now);
                }
                closeHeadless(client, now);
            }
            return;
        }
        if (pendingHeadless) {
            // The requested menu never arrived.
            if (now - pendingSince > 5000) {
                if (headlessKind == 2) {
                    MarketConfig cfg = MarketConfig.get();
                    // Two missed ender-chest menus set ecCmdDenied, which is persisted and stops
                    // further automatic ender chest reads.
                    if (++cfg.ecCmdFails >= 2) cfg.ecCmdDenied = true;
                    MarketConfig.save();
                }
                pendingHeadless = false;
                headlessKind = 0;
                nextHeadlessAllowed = now + HEADLESS_COOLDOWN_MS;
                advertiseMenuBusy(0);
            }
            return;
        }
        // Starting a read needs no screen, the cooldown passed, no chat or typing, consent, the
        // main lobby, no busy sniper and no player menu.
        if (client.field_1755 != null || now < nextHeadlessAllowed) return;
        if (chatGuarded(now)) return;
        if (userTypedRecently()) return;
        if (!accurateEnabled) return;
        if (!isMainLobby(client)) return;
        if (sniperMenuBusy()) return;
        if (System.currentTimeMillis() < playerMenuUntil) return;
        // The ender chest is read first, only when sharing is on, it was not denied or tried, and
        // no slots are stored.
        if (MarketConfig.get().shareEnderchest && !MarketConfig.get().ecCmdDenied && !ecTried
                && data().ecSlots.isEmpty() && now >= nextEcOpen) {
            ecTried = true;
            startHeadless(client, now, 2, "ender chest", "");
            return;
        }
        // History is read every 60 seconds and claims every 90 seconds. History wins when both are
        // due, and only one read starts per tick.
        if (now >= nextHistOpen) {
            nextHistOpen = now + 60_000;
            startHeadless(client, now, 1, "past listings", "ah history");
        } else if (now >= nextClaimsOpen) {
            nextClaimsOpen = now + 90_000;
            startHeadless(client, now, 3, "claim", "ah claims");
        }
    }

    /** True while the bundled sniper advertises that it has a menu in use. */
    private static boolean sniperMenuBusy() {
        try {
            // The value is a deadline in epoch milliseconds; a missing or unparsable value means
            // not busy.
            String v = System.getProperty("ahsniper.menuBusyUntil");
            return v != null && System.currentTimeMillis() < Long.parseLong(v);
        } catch (Exception e) { return false; }
    }

    /** Advertise to the bundled sniper that our menu is busy until {@code until} (0 releases). */
    private static void advertiseMenuBusy(long until) {
        // Written under a different property name than the one sniperMenuBusy reads, so each mod
        // reads the other's flag.
        System.setProperty("lsmarket.menuBusyUntil", String.valueOf(until));
    }

    private void startHeadless(class_310 client, long now, int kind, String title, String command) {
        // Marks the menu busy for 15 seconds, covering the 5 second pending timeout.
        advertiseMenuBusy(now + 15_000);
        pendingHeadless = true;
        pendingSince = now;
        headlessKind = kind;
        headlessTitle = title;
        histEntries.clear(); histPages = 0; histLastSig = ""; histAwaitingPage = false;
        histSettleUntil = 0;
        // Sounds are suppressed for 5.5 seconds, longer than the pending timeout.
        soundSuppressUntil = now + 5500;
        // Refusal replies to this command are hidden for 2.5 seconds.
        silentCmdUntil = now + 2500;
        SilentCmd.send(client, command);
    }

    /** Hash of the menu's non-player slots, used to detect a page change. */
    private static String pageSig(class_1703 handler) {
        // Each non-player slot adds '.' when empty or its name, count and ';' otherwise; the hex
        // hash of that text is compared between ticks.
        StringBuilder sb = new StringBuilder();
        for (class_1735 s : handler.field_7761) {
            if (s.field_7871 instanceof class_1661) continue;
            class_1799 st = s.method_7677();
            if (st.method_7960()) { sb.append('.'); continue; }
            sb.append(st.method_7964().getString()).append(st.method_7947()).append(';');
        }
        return Integer.toHexString(sb.toString().hashCode());
    }

    /**
     * The returned index is into field_7761 and is used as the slot id for the click.
     */
    private static int nextPageSlot(class_1703 handler) {
        class_2371<class_1735> slots = handler.field_7761;
        for (int i = 0; i < slots.size(); i++) {
            class_1735 s = slots.get(i);
            if (s.field_7871 instanceof class_1661) continue;
            class_1799 st = s.method_7677();
            if (!st.method_7960() && st.method_7964().getString().toLowerCase(Locale.ROOT).contains("next page")) {
                return i;
            }
        }
        return -1;
    }

    private void scanPastListings(class_310 client, long now) {
        class_437 cs = client.field_1755;
        if (cs instanceof class_465<?> hs
                && hs.method_25440().getString().toLowerCase().contains("past listings")) {
            // Visible history pages are read at most every 500 ms and never complete a walk, so
            // they credit trades without replacing listings.
            if (now - lastHistScan < 500) return;
            lastHistScan = now;
            lastSyncHeadless = false;
            reconcileHistory(collectHistEntries(hs.method_17577(), client.field_1724.method_31548()), false, now);
        }
    }

    /**
     * The fingerprint leaves out qty, so two entries differing only in quantity count as one.
     */
    @Environment(EnvType.CLIENT)
    private record HistEntry(String type, String item, int qty, long price, String createdAt) {
        String fp() {
            return type + "|" + item + "|" + price + "|" + createdAt;
        }
    }

    /** Parse the history entries (type, price, created-at from lore) on the current page. */
    private List<HistEntry> collectHistEntries(class_1703 handler, class_1263 pinv) {
        List<HistEntry> out = new ArrayList<>();
        for (class_1735 s : handler.field_7761) {
            if (s.field_7871 == pinv) continue;
            class_1799 st = s.method_7677();
            if (st == null || st.method_7960()) continue;
            class_9290 lore = st.method_58694(class_9334.field_49632);
            if (lore == null) continue;
            // Price stays -1 when no price line parses, and reconcileHistory credits only positive
            // prices.
            String type = null;
            String createdAt = "";
            long price = -1;
            for (class_2561 line : lore.comp_2400()) {
                String ln = line.getString().trim();
                String low = ln.toLowerCase();
                if (low.startsWith("type:")) {
                    type = low.substring(5).trim();
                    continue;
                }
                if (low.startsWith("price:")) {
                    Matcher m = Pattern.compile("").matcher(ln);
                    if (m.find()) price = parsePlain(m.group(1));
                    continue;
                }
                if (low.startsWith("created at:")) {
                    // Everything after the first colon, e.g. "Created at: 2h ago" gives "2h ago".
                    createdAt = ln.substring(ln.indexOf(':') + 1).trim();
                }
            }
            // Items without a type line are not history entries and are skipped.
            if (type == null) continue;
            // Quantity is at least 1, so the per-unit division in reconcileHistory cannot divide
            // by zero.
            out.add(new HistEntry(type, st.method_7964().getString(), Math.max(1, st.method_7947()), price,
                    createdAt));
        }
        return out;
    }

    /** Credits sales and purchases once each (by fingerprint). On a complete
     *  walk, the created listings not matched by a sale or deletion become the
     *  active listings. */
    private void reconcileHistory(Collection<HistEntry> entries, boolean complete, long now) {
        // An empty walk returns early without updating the sync fields.
        if (entries.isEmpty()) return;
        NetworthData d = data();
        List<NetworthData.Listing> actives = new ArrayList<>();
        List<String[]> closers = new ArrayList<>();
        boolean changed = false;
        for (HistEntry e : entries) {
            String fp = e.fp();
            if (e.type().contains("created listing")) {
                // Created listings are candidates with time 0; on a complete walk, closers remove
                // them below.
                actives.add(new NetworthData.Listing(e.item(), e.qty(), e.price(), 0L));
                continue;
            }
            if (!e.type().contains("sold item") && !e.type().contains("deleted listing")) {
                // Purchases add to spent once per fingerprint; types other than purchases, sales
                // and deletions are ignored.
                if (e.type().contains("purchased item") && e.price() > 0 && !d.processed.contains(fp)) {
                    d.spent += e.price();
                    d.processed.add(fp);
                    changed = true;
                    // Per-unit price by integer division: 1000 for 3 items is recorded as 333.
                    d.trades.add(new NetworthData.Trade(e.item(), e.price() / e.qty(), true,
                            estTradeTime(e.createdAt(), now)));
                }
                continue;
            }
            // Sold and deleted entries both close one listing, matched by item and price as text.
            closers.add(new String[]{e.item(), String.valueOf(e.price())});
            // Sales add to realizedProfit once per fingerprint, even on partial walks.
            if (e.type().contains("sold item") && e.price() > 0 && !d.processed.contains(fp)) {
                d.realizedProfit += e.price();
                d.processed.add(fp);
                changed = true;
                d.trades.add(new NetworthData.Trade(e.item(), e.price() / e.qty(), false,
                        estTradeTime(e.createdAt(), now)));
            }
        }
        lastSyncAt = now;
        lastSyncCount = entries.size();
        if (complete) {
            // Each closer removes at most one active listing, so two listings at 500 and one sale
            // at 500 leave one active.
            for (String[] c : closers) {
                Iterator<NetworthData.Listing> it = actives.iterator();
                while (it.hasNext()) {
                    NetworthData.Listing l = it.next();
                    if (l.item.equals(c[0]) && String.valueOf(l.price).equals(c[1])) {
                        it.remove();
                        break;
                    }
                }
            }
            if (!sameListings(d.listings, actives)) {
                d.listings = actives;
                changed = true;
            }
        }
        // Keeps only the newest 4000 fingerprints and 2000 trades, removing the oldest first;
        // trimming alone does not trigger a save.
        if (d.processed.size() > 4000) d.processed.subList(0, d.processed.size() - 4000).clear();
        if (d.trades.size() > 2000) d.trades.subList(0, d.trades.size() - 2000).clear();
        if (changed) {
            NetworthData.save();
            snapshot(now);
        }
    }

    private static boolean sameListings(List<NetworthData.Listing> a, List<NetworthData.Listing> b) {
        if (a == null || a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            // Order-sensitive comparison of item, price and quantity; times are ignored.
            if (!a.get(i).item.equals(b.get(i).item) || a.get(i).price != b.get(i).price
                    || a.get(i).qty != b.get(i).qty) {
                return false;
            }
        }
        return true;
    }

    /** Unit price for a ticker; for enchanted gear without its own price, the
     *  base price plus the enchant prices, falling back to the base price. */
    public long unitPrice(String item) {
        long now = System.currentTimeMillis();
        // The exact ticker's price comes first.
        long v = resolve(prices, norm(item), now);
        if (v >= 0) return v;
        int cut = item.indexOf('\u00b7');
        if (cut > 0) {
            long composed = 0;
            boolean any = false;
            long base = resolve(priceByBase, norm(baseName(item)), now);
            if (base >= 0) { composed += base; any = true; }
            // Base 1000 plus Frenzy 300, with Berserk unknown, gives 1300; unknown parts add
            // nothing.
            for (String enc : item.substring(cut + 1).split("\\+")) {
                String e = enc.trim();
                if (e.isEmpty()) continue;
                long ev = resolve(prices, norm(e), now);
                if (ev >= 0) { composed += ev; any = true; }
            }
            if (any) return composed;
        }
        // With no composed price, falls back to the base-name entry, which may still be -1.
        return resolve(priceByBase, norm(baseName(item)), now);
    }

    /** Live price (only with real sales) when supply is at least 2, otherwise the cached price first. */
    private long resolve(Map<String, long[]> map, String key, long now) {
        long[] p = map.get(key);
        // A live price counts only with at least one recorded sale.
        boolean realSales = p != null && p.length > 3 && p[3] > 0;
        long live = p != null && p[0] > 0 && realSales ? p[0] : -1;
        long saved = PriceCache.get(key, now);
        // Supply of 2 or more prefers the live price over the cache; otherwise the cache comes
        // first. Supply 5, last 200 and 3 sales give 200; with supply 1, a cached value wins.
        if (p != null && p[2] >= 2) return live >= 0 ? live : saved;
        if (saved >= 0) return saved;
        // -1 when neither source has a price.
        return live;
    }

    private static String foldFancy(String s) {
        // Each character found in the lookup table is replaced by the PLAIN_CAPS letter at the
        // same index; all others pass through.
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int j = "".indexOf(c);
            b.append(j >= 0 ? PLAIN_CAPS.charAt(j) : c);
        }
        return b.toString();
    }

    /**
     * Every price, order and trade map is keyed through this, so fetched keys and lookups must
     * both use it. null gives "".
     */
    public static String norm(String s) {
        if (s == null) return "";
        s = foldFancy(s.replaceAll("", ""));
        // NFKD decomposition runs before the regex pass, then the result is lowercased with the
        // root locale and trimmed.
        s = Normalizer.normalize(s, Normalizer.Form.NFKD).replaceAll("", "");
        return s.toLowerCase(Locale.ROOT).replaceAll("", " ").trim();
    }

    private static String baseName(String ticker) {
        int i = ticker.indexOf('\u00b7');
        return i > 0 ? ticker.substring(0, i) : ticker;
    }

    /** Trade time estimated from a relative "created at" text, or now if none parses. */
    private static long estTradeTime(String createdAt, long now) {
        if (createdAt == null || createdAt.isBlank()) return now;
        Matcher m = Pattern.compile("").matcher(createdAt.toLowerCase(Locale.ROOT));
        long off = 0;
        boolean any = false;
        // Each match adds number × unit; s, m and h map to seconds, minutes and hours, and any
        // other unit counts as days. Matches (2, h) and (5, m) give 7,500,000 ms before now.
        while (m.find()) {
            any = true;
            long n = safeInt(m.group(1), 0);
            long unit;
            switch (m.group(2)) {
                case "s": unit = 1000L; break;
                case "m": unit = 60_000L; break;
                case "h": unit = 3_600_000L; break;
                default:  unit = 86_400_000L; break;
            }
            off += n * unit;
        }
        return any ? now - off : now;
    }

    /** Our trades for a ticker (or its base item) as {time, price, buy ? 1 : 0}. */
    public List<long[]> tradesFor(String ticker) {
        List<long[]> out = new ArrayList<>();
        // A trade matches on either the full normalized ticker or its base name.
        String tn = norm(ticker);
        String base = norm(baseName(ticker));
        for (NetworthData.Trade tr : data().trades) {
            String in = norm(tr.item);
            if (!in.equals(tn) && !in.equals(base)) continue;
            out.add(new long[]{tr.t, tr.price, tr.buy ? 1L : 0L});
        }
        return out;
    }

    /** Net worth = coins + listings + ender chest + inventory + unclaimed +
     *  order escrow + order claims. */
    public long netWorth() {
        // An unknown balance (-1) counts as 0; the inventory term is the cached invValue.
        return Math.max(0, coins) + listingsValue() + enderchestValue() + invValue + unclaimedValue()
                + orderEscrowValue() + orderClaimsValue();
    }

    public long listingsValue() {
        long total = 0;
        for (NetworthData.Listing l : data().listings) total += stackValue(l.item, l.qty);
        return total;
    }

    /** Append a history point once balance and prices are known; skips an
     *  unchanged value within 5s of the last point. */
    private void snapshot(long now) {
        // No point is recorded until both the balance and prices are known.
        if (coins < 0 || prices.isEmpty()) return;
        NetworthData d = data();
        long v = netWorth();
        if (!d.history.isEmpty()) {
            NetworthData.Snap last = d.history.get(d.history.size() - 1);
            // An unchanged value within 5 seconds of the last point is skipped.
            if (last.value == v && now - last.t < 5000) return;
        }
        d.history.add(new NetworthData.Snap(now, v));
        // History is capped at the newest 5000 points, and every appended point is saved.
        if (d.history.size() > 5000) d.history.subList(0, d.history.size() - 5000).clear();
        NetworthData.save();
    }

    private void fetchPrices(class_310 client) {
        // Set before sending so tick does not start a second request.
        fetching = true;
        String url = MarketConfig.apiBase() + "/api/tickers";
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8)).header("ngrok-skip-browser-warning", "true")
                .header("X-Market-Key", MarketConfig.API_KEY)
                .header("X-User", MarketConfig.userName()).header("X-Token", MarketConfig.token()).GET().build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            fetching = false;
            if (err != null || resp.statusCode() != 200) return;
            try {
                JsonArray arr = JsonParser.parseString(resp.body()).getAsJsonArray();
                Map<String, long[]> m = new HashMap<>();
                Map<String, long[]> mb = new HashMap<>();
                long now = System.currentTimeMillis();
                for (JsonElement e : arr) {
                    JsonObject o = e.getAsJsonObject();
                    String t = o.get("ticker").getAsString();
                    // "last" is required; a missing field throws and keeps all of the previous
                    // prices.
                    long last = o.get("last").getAsLong();
                    boolean firm = o.has("firm") && o.get("firm").getAsBoolean();
                    long supply = o.has("supply") && !o.get("supply").isJsonNull() ? o.get("supply").getAsLong() : 0;
                    long sales = o.has("sales") && !o.get("sales").isJsonNull() ? o.get("sales").getAsLong() : 0;
                    long[] val = {last, firm ? 1 : 0, supply, sales};
                    m.put(norm(t), val);
                    // Only prices with supply of 2 or more, a positive last and real sales go into
                    // the cache.
                    if (supply >= 2 && last > 0 && sales > 0) PriceCache.put(norm(t), last, now);
                    // Per base item keep a firm price over a soft one, then the higher price.
                    String base = norm(baseName(t));
                    long[] prev = mb.get(base);
                    // Keeps the earlier entry unless the new one is firm over a soft one, or has
                    // the same firmness and a higher price. A firm 300 replaces a soft 500, but a
                    // soft 900 does not replace a firm 300.
                    if (prev != null && (val[1] != 1 || prev[1] != 0) && (val[1] != prev[1] || val[0] <= prev[0])) {
                        continue;
                    }
                    mb.put(base, val);
                }
                prices = m;
                priceByBase = mb;
                // The cache is saved after each successful fetch.
                PriceCache.save();
            } catch (Exception ignored) {}
        });
    }

    /**
     * Lowercase words, matched against lines already lowercased by the caller.
     */
    private static final Pattern ATTRIBUTION = Pattern.compile("seller|owner|ordered by|listed by|placed by|created by|buyer|player:");

    /** True if {@code name} appears in {@code line} as a whole word. */
    static boolean namedIn(String line, String name) {
        // Whole-word match: "abc" is found in "seller: abc" but not in "seller: abc_2", since '_'
        // counts as a name character.
        if (line == null || name == null || name.isEmpty()) return false;
        int i;
        for (int from = 0; (i = line.indexOf(name, from)) >= 0; from = i + 1) {
            boolean leftOk = i == 0 || !isNameChar(line.charAt(i - 1));
            int end = i + name.length();
            boolean rightOk = end >= line.length() || !isNameChar(line.charAt(end));
            if (leftOk && rightOk) return true;
        }
        return false;
    }

    private static boolean isNameChar(char c) {
        // ASCII letters, digits and underscore only.
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_';
    }

    /**
     * Commas are removed; null or bad text gives 0.
     */
    private static long parsePlain(String s) {
        try {
            return Long.parseLong(s.replace(",", "").trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static int safeInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** Parse a coin amount with an optional K/M/B suffix; -1 on failure. */
    private static long parseCoins(String num, String suffix) {
        // "1.5" with "M" gives 1,500,000. A null suffix applies no multiplier, an unknown one
        // multiplies by 1, and a failure gives -1.
        try {
            double v = Double.parseDouble(num.replace(",", "").trim());
            if (suffix != null) {
                double mult;
                switch (suffix.toUpperCase()) {
                    case "K": mult = 1000.0; break;
                    case "M": mult = 1E06; break;
                    case "B": mult = 1E09; break;
                    default:  mult = 1.0; break;
                }
                v = v * mult;
            }
            return Math.round(v);
        } catch (Exception e) {
            return -1;
        }
    }
}
