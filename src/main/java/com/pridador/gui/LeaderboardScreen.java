/*
 * Shows a scrollable, searchable top-100 net-worth board fetched asynchronously from the server,
 * inside a scaled panel with a staggered row reveal and gliding rank-change animations. fetch
 * fills rows on the field_22787 executor, and computeMovement compares them with the rank snapshot
 * kept in MarketConfig. When the screen is removed, saveBaseline writes a new snapshot, but only
 * if the stored one is older than twenty minutes or empty. Clicking a row opens a card that grows
 * out of that row, loads the player's ender-chest share state and net-worth series, and draws a
 * smoothed history graph. Input coordinates are mapped into unscaled panel space before any hit
 * test, and the click handler uses the scroll offset and card rectangles stored by the last
 * render.
 */
package com.pridador.gui;

import com.pridador.Coins;
import com.pridador.Flair;
import com.pridador.MarketConfig;

import java.util.ArrayList;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5250;

import org.lwjgl.glfw.GLFW;

/** The top-100 net worth board, read live from the server's leaderboard. */
@Environment(EnvType.CLIENT)
public class LeaderboardScreen extends class_437 {
    /**
     * Shared by all instances. The connect timeout here and the 8 s per-request timeouts mean a
     * silent server ends in an error status instead of staying on Loading.
     */
    private static final java.net.http.HttpClient HTTP = java.net.http.HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(5)).build();

    /**
     * Indexed by coinTier, so it must hold exactly six entries, matching that method's return
     * range of 0–5.
     */
    private static final class_2960[] COIN_TEX = {
            net.minecraft.class_2960.method_60655("pridador","textures/coins/tier0.png"),
            net.minecraft.class_2960.method_60655("pridador","textures/coins/tier1.png"),
            net.minecraft.class_2960.method_60655("pridador","textures/coins/tier2.png"),
            net.minecraft.class_2960.method_60655("pridador","textures/coins/tier3.png"),
            net.minecraft.class_2960.method_60655("pridador","textures/coins/tier4.png"),
            net.minecraft.class_2960.method_60655("pridador","textures/coins/tier5.png") };

    /**
     * Screen that the Back button and Ui.escBack return to.
     */
    private final class_437 parent;

    /**
     * Defaults only: method_25426 replaces them from the configured theme. C_ACC_DIM keeps the
     * accent RGB with alpha 0x55.
     */
    private int C_ACCENT = 0xFF39D0FF, C_ACC_DIM = 0x5539D0FF;
    private int C_PANEL = 0xFF070C18;
    /**
     * Panel origin and size, the list's left and right edges, and its top and bottom, all in
     * unscaled panel coordinates and recomputed by method_25426.
     */
    private int px, py, pw, ph, cl, cr, listTop, listBot;
    /**
     * Factor that fits the 420×320 panel into the configured screen fraction. Rendering scales
     * about the screen centre by it, and input divides by it.
     */
    private double uiScale = 1;
    private final Ui.Scroll scroll = new Ui.Scroll();
    private final Ui.HoverFade hover = new Ui.HoverFade();
    /**
     * Start time of the open pop animation passed to Ui.openPop.
     */
    private final long openedAt = System.currentTimeMillis();

    // ── leaderboard card ─────────────────────────────────────────────────────
    private String[] cardRow = null; // [rank, name, networth]
    /**
     * Row rectangle {x1,y1,x2,y2} that the card grows from and shrinks back into.
     */
    private int[] cardFrom;
    /**
     * Open and close start times. While cardClosing is set, clicks are swallowed until drawCard
     * clears cardRow after 150 ms.
     */
    private long cardAt, cardCloseAt; private boolean cardClosing;
    /**
     * Hit rectangles {x1,y1,x2,y2} written by drawCard each frame and read by the click handler.
     * cardShopBtn stays null until the card is at least 92% open.
     */
    private int[] cardR; private int[] cardShopBtn;
    /**
     * cardChest is null both while loading and after a failed fetch; cardChestFailed tells those
     * two cases apart.
     */
    private int[] cardEcBtn; private com.pridador.EnderShare.Chest cardChest;
    /**
     * Name the chest request was made for; a callback for any other name is ignored.
     */
    private String cardChestFor = ""; private boolean cardChestFailed = false;
    /**
     * Set by renderInner. A click before the first list frame maps with offset 0.
     */
    private int lastOffDraw = 0;      // scroll actually drawn, for click row mapping
    private double effScale = 1;      // popped scale of the current frame
    /**
     * Zero means not armed. renderInner sets it on the first frame that has rows, and Ui.stagger
     * times each row's fade-in from it.
     */
    private long revealAt = 0;        // staggered board reveal
    /**
     * Copy of MarketConfig's lastRanks taken by computeMovement, keyed by lowercased name.
     */
    private java.util.Map<String, Integer> prevRanks = new java.util.HashMap<>(); // saved last visit
    /**
     * Only players present in both boards whose rank changed are stored. Example: saved rank 12
     * and current rank 9 stores +3.
     */
    private final java.util.Map<String, Integer> moved = new java.util.HashMap<>(); // name → +up / -down
    /**
     * Display names in original case, filled only when your own rank number went down.
     */
    private final java.util.List<String> passed = new java.util.ArrayList<>();    // players you climbed past
    /**
     * Start of the rank glide. slideOffsetRows, the movement arrows and the personal banner all
     * measure their timing from it.
     */
    private long slideAt = 0; private static final long SLIDE_MS = 900;
    /**
     * 20 × 60 000 = 1 200 000 ms.
     */
    private static final long REBASE_MS = 20 * 60_000L;    // snapshot refresh window
    /**
     * Decided by computeMovement, then read and cleared by saveBaseline.
     */
    private boolean rebaseOnClose = false;
    /**
     * Only ever replaced as a whole, never edited in place, so view() and the render loop can use
     * the reference directly.
     */
    private volatile java.util.List<String[]> rows = new ArrayList<>(); // [rank, name, networth]
    private net.minecraft.class_342 search;      // filter box
    private String query = "";                   // lowercased filter
    /** Rows after applying the search filter. */
    private java.util.List<String[]> view() {
        // An empty query returns the live list itself rather than a filtered copy.
        if (query.isEmpty()) return rows;
        java.util.List<String[]> out = new java.util.ArrayList<>();
        // Case-insensitive substring match on the name column, so query "ab" keeps both "Abby" and
        // "Crab". Indices into the result are positions in the filtered view, not ranks.
        for (String[] r : rows) if (r[1].toLowerCase(java.util.Locale.ROOT).contains(query)) out.add(r);
        return out;
    }
    /**
     * -1 means your name was not found on the last fetched board.
     */
    private volatile int myRankCached = -1;
    /**
     * An empty string means data is ready. Any other value makes renderInner show a message
     * instead of the list and makes the click handler ignore rows.
     */
    private volatile String status = "Loading...";
    /**
     * Your own name lowercased; it is compared against lowercased row names, and stays empty until
     * method_25426 runs.
     */
    private String me = "";

    /**
     * Only stores the parent; layout and the first fetch happen in method_25426.
     */
    public LeaderboardScreen(class_437 parent) {
        super(class_2561.method_43470("Leaderboard"));
        this.parent = parent;
    }

    /**
     * Rebuilds theme colours, layout and widgets, then starts a new fetch, so every call requests
     * the board again.
     */
    @Override
    protected void method_25426() {
        int accent = MarketConfig.themeColor(MarketConfig.get().theme);
        C_ACCENT = accent; C_ACC_DIM = (accent & 0xFFFFFF) | 0x55000000;
        // Panel tint sits 14% of the way from a near-black blue toward the opaque accent colour.
        C_PANEL = StyledButton.lerpColor(0xFF080D18, 0xFF000000 | (accent & 0xFFFFFF), 0.14f);
        pw = 420; ph = 320;
        double frac = MarketConfig.guiFrac();
        // Picks the smaller ratio so the whole panel fits both dimensions. Example: 854×480 with
        // frac 0.8 gives min(683.2/420, 384/320) = min(1.63, 1.2) = 1.2.
        uiScale = Math.min((this.field_22789 * frac) / pw, (this.field_22790 * frac) / ph);
        // The panel is centred in unscaled coordinates, and the render transform scales about the
        // screen centre, so the panel stays centred after scaling.
        px = (this.field_22789 - pw) / 2; py = (this.field_22790 - ph) / 2;
        cl = px + 14; cr = px + pw - 14;
        listTop = py + 56; listBot = py + ph - 34;
        // Snaps the list height down to whole 16 px rows, with at least one row. Example: py+56 to
        // py+286 is 230 px, which is 14 rows, so listBot becomes listTop + 224.
        listBot = listTop + Math.max(1, (listBot - listTop) / 16) * 16;
        // Lowercased once here; every row comparison lowercases the row side to match.
        if (this.field_22787 != null) me = this.field_22787.method_1548().method_1676().toLowerCase(Locale.ROOT);
        this.method_37063(new StyledButton(cr - 76, py + 7, 76, 16, Ui.label("Back", C_ACCENT),
                () -> { if (this.field_22787 != null) this.field_22787.method_1507(this.parent); }).accent(C_ACCENT));
        this.method_37063(new StyledButton(cl, py + 35, 92, 16, class_2561.method_43470("§6✦ Team board"),
                () -> { if (this.field_22787 != null) this.field_22787.method_1507(new TeamBoardScreen(this)); }).accent(C_ACCENT)
                .tooltip("§b§lTeam leaderboard", "§7Teams ranked by combined net worth",
                        "§7Members' worth + the team's spawners"));
        // search filter
        search = new net.minecraft.class_342(this.field_22793, cr - 120, py + 35, 120, 16,
                class_2561.method_43470("search players"));
        search.method_47404(class_2561.method_43470("§8search players…"));
        search.method_1880(24);
        search.method_1852(query);
        // The callback normalises the text (null becomes empty, then trim and lowercase) and
        // resets scrolling, so the filtered list starts at its top.
        search.method_1863(s -> { query = s == null ? "" : s.trim().toLowerCase(java.util.Locale.ROOT); scroll.reset(); });
        this.method_37063(search);
        // This extra button is added only when MarketConfig.isOwner accepts your lowercased name.
        if (com.pridador.MarketConfig.isOwner(me)) {
            this.method_37063(new StyledButton(cr - 76 - 88, py + 7, 84, 16, class_2561.method_43470("§d✦ Mod Users"),
                    () -> { if (this.field_22787 != null) this.field_22787.method_1507(new ModUsersScreen(this)); }).accent(C_ACCENT));
        }
        // Asynchronous: status stays "Loading..." until the response has been handled.
        fetch();
    }

    /** Snapshot history for one player's leaderboard card. */
    private volatile long[][] cardSeries = null;     // [time, coins]
    /**
     * Name the current series request belongs to; replies for any other name are dropped.
     */
    private volatile String cardSeriesFor = "";
    private volatile int cardSeriesState = 0;        // 0 loading, 1 ready, 2 none

    /**
     * Requests one player's net-worth points, URL-encoding the name so spaces or symbols survive
     * the query string. Parsing is handed to field_22787.execute, and the result ends up in
     * cardSeries and cardSeriesState for drawWealthGraph.
     */
    private void fetchSeries(String who) {
        String url = com.pridador.MarketConfig.apiBase()
                + "/api/networth/series?user=" + java.net.URLEncoder.encode(who, java.nio.charset.StandardCharsets.UTF_8);
        var req = java.net.http.HttpRequest.newBuilder(java.net.URI.create(url))
                .timeout(java.time.Duration.ofSeconds(8))
                .header("X-Market-Key", com.pridador.MarketConfig.API_KEY)
                .header("X-User", com.pridador.MarketConfig.userName())
                .header("X-Token", com.pridador.MarketConfig.token())
                .GET().build();
        // If field_22787 is null, the response is discarded.
        HTTP.sendAsync(req, java.net.http.HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            if (this.field_22787 == null) return;
            this.field_22787.execute(() -> {
                // Opening another card changes cardSeriesFor, so a late reply for the previous
                // player cannot overwrite the new card's graph.
                if (!who.equals(cardSeriesFor)) return; // card moved on
                try {
                    // A network error or non-200 status becomes state 2, the "no history" message,
                    // with no retry.
                    if (err != null || resp.statusCode() != 200) { cardSeriesState = 2; return; }
                    com.pridador.MarketConfig.noteDataAge(resp);
                    var root = com.google.gson.JsonParser.parseString(resp.body()).getAsJsonObject();
                    var arr = root.getAsJsonArray("points");
                    // Each point is a JSON pair [time, coins]. Any malformed entry throws into the
                    // catch, which also sets state 2.
                    long[][] pts = new long[arr.size()][2];
                    for (int i = 0; i < arr.size(); i++) {
                        var pair = arr.get(i).getAsJsonArray();
                        pts[i][0] = pair.get(0).getAsLong(); pts[i][1] = pair.get(1).getAsLong();
                    }
                    cardSeries = pts;
                    // One point cannot form a line, so fewer than two points counts as no history.
                    cardSeriesState = pts.length >= 2 ? 1 : 2;
                } catch (Exception e) { cardSeriesState = 2; }
            });
        });
    }

    /**
     * Fetches the top list. On success it updates rows, status, movement data and myRankCached, in
     * that order, on the field_22787 executor.
     */
    private void fetch() {
        String url = com.pridador.MarketConfig.apiBase() + "/api/networth/top";
        var req = java.net.http.HttpRequest.newBuilder(java.net.URI.create(url))
                .timeout(java.time.Duration.ofSeconds(8))
                .header("ngrok-skip-browser-warning", "true")
                .header("X-Market-Key", com.pridador.MarketConfig.API_KEY)
                .GET().build();
        HTTP.sendAsync(req, java.net.http.HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            if (this.field_22787 == null) return;
            this.field_22787.execute(() -> {
                try {
                    // On failure rows are left untouched and an error status is shown in place of
                    // the list.
                    if (err != null || resp.statusCode() != 200) { status = "Couldn't reach the server."; return; }
                    // Expects a JSON array of objects with rank, name and networth. The numbers
                    // are stored as strings and parsed again where they are needed.
                    var arr = com.google.gson.JsonParser.parseString(resp.body()).getAsJsonArray();
                    java.util.List<String[]> fresh = new ArrayList<>();
                    for (var el : arr) {
                        var o = el.getAsJsonObject();
                        fresh.add(new String[]{ String.valueOf(o.get("rank").getAsInt()),
                                o.get("name").getAsString(), String.valueOf(o.get("networth").getAsLong()) });
                    }
                    // rows is published before computeMovement runs, and that method reads the
                    // same fresh list.
                    rows = fresh;
                    // An empty board shows a message instead. status must be empty for the list to
                    // draw or accept clicks.
                    status = fresh.isEmpty() ? "No one on the board yet." : "";
                    computeMovement(fresh);
                    int mr = -1;
                    // If several rows match your name, the last one wins.
                    for (String[] row : fresh) {
                        if (row[1].toLowerCase(Locale.ROOT).equals(me)) {
                            try { mr = Integer.parseInt(row[0]); } catch (NumberFormatException ignored) {}
                        }
                    }
                    myRankCached = mr;
                } catch (Exception ex) { status = "Bad response."; }
            });
        });
    }

    /** Compare fetched ranks against the saved last-visit snapshot. */
    private void computeMovement(java.util.List<String[]> current) {
        // Copied into a new map so this comparison keeps the snapshot as it was at fetch time.
        prevRanks = new java.util.HashMap<>(com.pridador.MarketConfig.get().lastRanks);
        moved.clear(); passed.clear();
        for (String[] r : current) {
            String k = r[1].toLowerCase(java.util.Locale.ROOT);
            Integer was = prevRanks.get(k);
            if (was == null) continue;                 // wasn't on the board before
            int now; try { now = Integer.parseInt(r[0]); } catch (NumberFormatException e) { continue; }
            // Unchanged ranks store nothing, so those rows get no glide and no arrow.
            if (was != now) moved.put(k, was - now);   // positive = climbed
        }
        // Passed players are collected only when you had a saved rank, are on the board now, and
        // your rank number dropped.
        Integer myWas = prevRanks.get(me);
        int myNow = -1;
        for (String[] r : current) if (r[1].toLowerCase(java.util.Locale.ROOT).equals(me))
            try { myNow = Integer.parseInt(r[0]); } catch (NumberFormatException ignored) {}
        if (myWas != null && myNow > 0 && myNow < myWas)
            for (String[] r : current) {
                String k = r[1].toLowerCase(java.util.Locale.ROOT);
                if (k.equals(me)) continue;
                Integer theirWas = prevRanks.get(k);
                int theirNow; try { theirNow = Integer.parseInt(r[0]); } catch (NumberFormatException e) { continue; }
                // Counts someone as passed if they were above you before and are below you now.
                // Example: you move 10→5 and they move 7→8, so they qualify.
                if (theirWas != null && theirWas < myWas && theirNow > myNow) passed.add(r[1]);
            }
        // Every fetch restarts the glide and fade clocks.
        slideAt = System.currentTimeMillis();
        // Only rebase once the saved snapshot is over 20m old (or missing).
        rebaseOnClose = (System.currentTimeMillis() - com.pridador.MarketConfig.get().lastRanksAt) > REBASE_MS
                || com.pridador.MarketConfig.get().lastRanks.isEmpty();
    }

    /** Save the current board as the new "last visit" baseline — only when
     *  the 20-minute window has expired (rebaseOnClose). */
    private void saveBaseline() {
        // Nothing is saved while the window is still open or the board is empty, so a quick reopen
        // keeps comparing against the older snapshot.
        if (!rebaseOnClose || rows.isEmpty()) return;
        java.util.Map<String, Integer> snap = new java.util.HashMap<>();
        for (String[] r : rows) {
            // Rows whose rank is not a number are left out of the snapshot.
            try { snap.put(r[1].toLowerCase(java.util.Locale.ROOT), Integer.parseInt(r[0])); }
            catch (NumberFormatException ignored) {}
        }
        com.pridador.MarketConfig.get().lastRanks = snap;
        com.pridador.MarketConfig.get().lastRanksAt = System.currentTimeMillis();
        com.pridador.MarketConfig.save();
        // Cleared so a second call on the same screen does not save again.
        rebaseOnClose = false;
    }

    /** Current eased y-offset (in rows) for a player's glide. */
    private double slideOffsetRows(String nameKey) {
        // Rows that did not move sit at their target position.
        int delta = moved.getOrDefault(nameKey, 0);
        if (delta == 0) return 0;
        long dt = System.currentTimeMillis() - slideAt;
        // Once 900 ms have passed, every row is at its target.
        if (dt >= SLIDE_MS) return 0;
        double t = Math.max(0, Math.min(1, dt / (double) SLIDE_MS));
        // Cubic ease-out: the glide starts fast and settles slowly.
        double eased = 1 - Math.pow(1 - t, 3);
        // Example: delta +3 at 450 ms gives t = 0.5 and eased = 0.875, so the row is 3 × 0.125 =
        // 0.375 rows below its target.
        return delta * (1 - eased); // +up players start below target, glide up; -down the reverse
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        super.method_25420(ctx, mx, my, delta);
    }

    /**
     * Hands off to Ui.escBack with the parent screen.
     */
    @Override public void method_25419() { Ui.escBack(this.field_22787, parent); }

    @Override public void method_25432() { saveBaseline(); super.method_25432(); } // commit the fresh baseline on exit

    // ── screen-to-panel input mapping ─────────────────────────────────────────
    private double toGuiX(double x) { return (x - this.field_22789 / 2.0) / uiScale + this.field_22789 / 2.0; }
    /**
     * Inverse of the render scale about the screen centre. Example: height 480 at scale 1.2 maps
     * mouse y 0 to (0 − 240)/1.2 + 240 = 40.
     */
    private double toGuiY(double y) { return (y - this.field_22790 / 2.0) / uiScale + this.field_22790 / 2.0; }

    /**
     * Order matters: NavBar first, then an open card (which consumes every click), then row hits,
     * and finally the child widgets with remapped coordinates.
     */
    @Override public boolean method_25402(class_11909 click, boolean doubled) {
        if (NavBar.click(click.comp_4798(), click.comp_4799(), this)) return true;
        double gx = toGuiX(click.comp_4798()), gy = toGuiY(click.comp_4799());
        if (cardRow != null) {
            // Clicks during the close animation are ignored.
            if (cardClosing) return true;
            if (cardShopBtn != null && gx >= cardShopBtn[0] && gy >= cardShopBtn[1]
                    && gx <= cardShopBtn[2] && gy <= cardShopBtn[3]) {
                if (this.field_22787 != null) this.field_22787.method_1507(new ShopScreen(this));
                return true;
            }
            // The chest button consumes the click even when the chest is private, still loading or
            // failed, and nothing opens.
            if (cardEcBtn != null && gx >= cardEcBtn[0] && gy >= cardEcBtn[1]
                    && gx <= cardEcBtn[2] && gy <= cardEcBtn[3]) {
                // open their chest — shared chests only
                if (cardChest != null && cardChest.shared() && this.field_22787 != null) {
                    com.pridador.gui.StyledButton.playClick();
                    this.field_22787.method_1507(new com.pridador.gui.EnderChestScreen(this, cardRow[1]));
                }
                return true;
            }
            // A click outside the card rectangle starts the close. A click inside does nothing but
            // is still consumed.
            if (cardR == null || gx < cardR[0] || gy < cardR[1] || gx > cardR[2] || gy > cardR[3]) closeCard();
            return true;
        }
        // Rows only respond once data is shown and the filtered view is non-empty. The 2 px margin
        // matches the width of the row highlight.
        if (gx >= cl - 2 && gx <= cr + 2 && gy >= listTop && gy <= listBot && !view().isEmpty() && status.isEmpty()) {
            java.util.List<String[]> vw = view();
            // Map the click through the scroll offset actually drawn.
            int off = lastOffDraw;
            // Example: listTop 136, click at y 200 and off 40 give (64 + 40)/16 = 6.5, which
            // selects row 6 of the filtered view.
            int idx = (int) ((gy - listTop + off) / 16.0);
            if (idx >= 0 && idx < vw.size()) {
                // On-screen top of that row. The card starts from a rectangle one pixel above it
                // and 14 px tall.
                int ry = listTop + idx * 16 - off;
                cardRow = vw.get(idx);
                cardFrom = new int[]{cl - 2, ry - 1, cr + 2, ry + 13};
                cardAt = System.currentTimeMillis(); cardClosing = false;
                // Card state is reset before both requests start, so no result from a previous
                // card shows on this one.
                cardChest = null; cardChestFailed = false; cardChestFor = cardRow[1];
                cardSeries = null; cardSeriesState = 0; cardSeriesFor = cardRow[1];
                fetchSeries(cardRow[1]);
                String who = cardChestFor;
                // The callback checks cardChestFor as well, so a chest reply for an earlier card
                // is dropped.
                com.pridador.EnderShare.fetch(who, chest -> {
                    if (!who.equals(cardChestFor)) return; // card moved on
                    cardChest = chest;
                    if (chest == null) cardChestFailed = true; // unreachable ≠ private
                });
                return true;
            }
        }
        // remap for children
        return super.method_25402(new class_11909(gx, gy, click.comp_4800()), doubled);
    }

    /**
     * Only the first call stamps cardCloseAt; drawCard clears cardRow once the close animation
     * ends.
     */
    private void closeCard() { if (cardRow != null && !cardClosing) { cardClosing = true; cardCloseAt = System.currentTimeMillis(); } }

    @Override public boolean method_25401(double mx, double my, double hScroll, double vScroll) {
        if (cardRow != null) return true; // card swallows wheel
        double gmy = toGuiY(my), gmx = toGuiX(mx);
        // Inside the panel, each notch moves two rows against the wheel direction, so vScroll +1
        // scrolls up by 32 px. Wheel events elsewhere fall through to the children.
        if (gmx >= px && gmx <= px + pw && gmy >= py && gmy <= py + ph) {
            // row scroll — 2 rows per notch
            scroll.byRows(-(int) Math.signum(vScroll) * 2, 16, view().size(), listBot - listTop);
            return true;
        }
        return super.method_25401(mx, my, hScroll, vScroll);
    }

    /**
     * Escape closes an open card before anything else.
     */
    @Override public boolean method_25404(net.minecraft.class_11908 input) {
        int key = input.comp_4795();
        if (key == GLFW.GLFW_KEY_ESCAPE && cardRow != null) { closeCard(); return true; }
        // While search reports method_25370 true, keys go straight to super, so the arrow keys do
        // not scroll the list.
        if (search != null && search.method_25370()) return super.method_25404(input); // typing
        if (key == GLFW.GLFW_KEY_DOWN) { scroll.byRows(2, 16, view().size(), listBot - listTop); return true; } // down
        if (key == GLFW.GLFW_KEY_UP) { scroll.byRows(-2, 16, view().size(), listBot - listTop); return true; } // up
        return super.method_25404(input);
    }

    /**
     * Draws the background, then renderInner under a matrix scaled by uiScale times the open pop
     * about the screen centre. NavBar is drawn afterwards, outside that scale.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        ThemeBg.draw(ctx, this.field_22789, this.field_22790);
        // The mouse is converted to panel space so hover tests line up with the drawn rows.
        int mx = (int) Math.round(toGuiX(mouseX)), my = (int) Math.round(toGuiY(mouseY));
        org.joml.Matrix3x2fStack stack = ctx.method_51448();
        float cxp = this.field_22789 / 2f, cyp = this.field_22790 / 2f;
        effScale = uiScale * Ui.openPop(openedAt);
        stack.pushMatrix();
        stack.translate(cxp, cyp);
        stack.scale((float) effScale, (float) effScale);
        stack.translate(-cxp, -cyp);
        try {
            renderInner(ctx, mx, my, delta);
        } finally {
            // Popped in the finally block so an exception in renderInner cannot leave the stack
            // scaled.
            stack.popMatrix();
        }
        NavBar.draw(ctx, this.field_22793, "board", this.field_22789, this.field_22790, px, py, pw, uiScale);
    }

    private void renderInner(class_332 ctx, int mx, int my, float delta) {
        Ui.panel(ctx, this.field_22793, px, py, pw, ph, C_PANEL, C_ACCENT,
                "✦ Leaderboard", "§7top 100 net worth");

        // arm the staggered reveal once data lands
        if (revealAt == 0 && !rows.isEmpty()) revealAt = System.currentTimeMillis();

        // Any non-empty status replaces the list; only a status starting with "Loading" gets the
        // shimmer placeholders.
        if (!status.isEmpty()) {
            if (status.startsWith("Loading")) {
                // shimmering placeholder cards in the list's shape
                for (int i = 0; i < 5; i++)
                    Ui.shimmerCard(ctx, cl, listTop + i * 18, cr - cl, 14);
            } else {
                ctx.method_27534(this.field_22793, class_2561.method_43470("§8" + status),
                        px + pw / 2, py + ph / 2, 0xFFFFFFFF);
            }
            // Children are still drawn before returning, so the buttons and search box stay
            // visible while loading or on error.
            super.method_25394(ctx, mx, my, delta);
            return;
        }

        int rowH = 16;
        int viewH = listBot - listTop;
        java.util.List<String[]> vw = view();
        // tickRows advances the scroll and returns the pixel offset, which is saved for the click
        // mapping.
        int off = scroll.tickRows(rowH, vw.size(), viewH);
        lastOffDraw = off;
        // Because method_25426 snaps the list to whole rows, this always equals listBot.
        int drawBot = listTop + Math.max(1, viewH / rowH) * rowH;

        // thin divider line above the list
        ctx.method_25294(cl - 2, listTop - 3, cr + 2, listTop - 2, 0x1AFFFFFF);

        // Read once for the footer line.
        int myRank = myRankCached;

        // ── clip to exactly the row block ──
        ctx.method_44379(cl - 3, listTop, cr + 3, drawBot);
        try {
            // while rows glide (unfiltered board only), walk every row so
            // sliders coming from off-screen still get drawn
            boolean gliding = query.isEmpty() && (System.currentTimeMillis() - slideAt) < SLIDE_MS && !moved.isEmpty();
            // Normally starts at the first visible row. During a glide it starts at 0, because a
            // row far up the list may be sliding into view.
            int first = gliding ? 0 : Math.max(0, off / rowH);
            for (int i = first; i < vw.size(); i++) {
                String[] r = vw.get(i);
                String nameKey = r[1].toLowerCase(java.util.Locale.ROOT);
                // Target position plus the eased slide, so a row that climbed 3 places starts 48
                // px lower and eases upward.
                int y = listTop + i * rowH - off + (int) Math.round(slideOffsetRows(nameKey) * rowH);
                if (y >= drawBot) { if (!gliding) break; else continue; } // skip but keep sliders
                if (y + rowH <= listTop) continue;
                boolean mine = nameKey.equals(me);
                // The hover band runs from y−1 to y+14, the same area as the highlight fill.
                boolean hov = mx >= cl - 2 && mx <= cr + 2 && my >= y - 1 && my < y + rowH - 1;
                float hf = hover.tick(i, hov);
                // The reveal index counts from the first row walked, so the cascade begins at the
                // top of what is drawn.
                int alpha = Ui.stagger(revealAt, i - first);   // cascade reveal
                // fade out as rows ride the clip edges while scrolling
                float vis = 1f;
                // Edge fade: a row 4 px above listTop draws at 75% alpha, and a row 16 px or more
                // outside is fully transparent.
                if (y < listTop) vis = Math.max(0, 1f - (listTop - y) / (float) rowH);
                else if (y + rowH > drawBot) vis = Math.max(0, (drawBot - y) / (float) rowH);
                alpha = Math.min(alpha, (int) (vis * 255));
                // Rows that are almost invisible are skipped entirely.
                if (alpha <= 8) continue;
                // Priority: your own row's highlight, then the hover tint scaled by the hover fade
                // up to alpha 0x26, then zebra stripes on even indices.
                if (mine)
                    StyledButton.roundFill(ctx, cl - 2, y - 1, cr - cl + 4, rowH, (C_ACCENT & 0xFFFFFF) | 0x33000000);
                else if (hf > 0.02f)
                    StyledButton.roundFill(ctx, cl - 2, y - 1, cr - cl + 4, rowH, (C_ACCENT & 0xFFFFFF) | ((int)(hf * 0x26) << 24));
                else if ((i & 1) == 0)
                    ctx.method_25294(cl, y - 1, cr, y + rowH - 2, 0x14000000);

                int col = (alpha << 24) | 0xFFFFFF;           // reveal baked into the row colour
                String rank = r[0];
                // The top three ranks get their own colour codes; every other rank is grey.
                String rankCol = rank.equals("1") ? "§6" : rank.equals("2") ? "§7" : rank.equals("3") ? "§c" : "§8";
                ctx.method_27535(this.field_22793, class_2561.method_43470(rankCol + "#" + rank),
                        cl + 2, y + 4, col);
                PlayerHeads.draw(ctx, r[1], cl + 32, y + 2, 12);
                String[] fl = Flair.of(r[1]);
                // show the flair prefix only when it's symbols, not a word
                class_5250 nameTxt = class_2561.method_43473();
                // The prefix is shown only if, after removing § codes, it has no run of three
                // letters: "✦✦" passes, "[VIP]" does not.
                if (fl != null && !fl[1].isEmpty() && !fl[1].replaceAll("(?i)§.", "").trim().matches(".*[A-Za-z]{3,}.*"))
                    nameTxt.method_10852(class_2561.method_43470(fl[1]));
                // Names longer than 18 characters become 17 characters plus "...".
                nameTxt.method_10852(Ui.colouredName(trim(r[1], 18),
                        fl != null && !fl[0].isEmpty() ? fl[0] : null));
                // Your own name gets a bold code placed in front of the whole composed text.
                if (mine) nameTxt = class_2561.method_43473().method_10852(class_2561.method_43470("§l")).method_10852(nameTxt);
                ctx.method_27535(this.field_22793, nameTxt, cl + 47, y + 4, col);
                long nw = Long.parseLong(r[2]);
                String tot = "§e" + Coins.fmt(nw);
                int tw = Ui.widthNoCodes(this.field_22793, tot);
                // The coin sits at the right edge, with the amount right-aligned two pixels to its
                // left.
                drawCoin(ctx, cr - 15, y + 3, nw);
                ctx.method_27535(this.field_22793, class_2561.method_43470(tot), cr - 17 - tw, y + 4, col);
                // movement arrow — fades in as the slide settles
                int moveDelta = moved.getOrDefault(nameKey, 0);
                if (moveDelta != 0) {
                    long dt = System.currentTimeMillis() - slideAt;
                    // The arrow stays hidden until 55% of the slide (495 ms), then fades in over
                    // 400 ms, never brighter than the row's own alpha.
                    int arrowAlpha = (int)(Math.max(0, Math.min(1, (dt - SLIDE_MS * 0.55) / 400.0)) * (alpha / 255.0) * 255);
                    if (arrowAlpha > 8) {
                        String arrow = (moveDelta > 0 ? "§a▲" : "§c▼") + Math.abs(moveDelta);
                        int aw = Ui.widthNoCodes(this.field_22793, arrow);
                        ctx.method_27535(this.field_22793, class_2561.method_43470(arrow),
                                cr - 17 - tw - 8 - aw, y + 4, (arrowAlpha << 24) | 0xFFFFFF);
                    }
                }
            }
        } finally {
            // The clip is removed in finally so a failing row draw cannot leave the rest of the
            // screen clipped.
            ctx.method_44380();
        }

        // Separates "search matched nothing" from an empty board, which already returned early
        // through status.
        if (vw.isEmpty() && !rows.isEmpty()) { // search matched nothing
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470("§8no player on the board matches §7" + query),
                    (cl + cr) / 2, listTop + Math.max(8, (drawBot - listTop) / 2 - 4), 0xFFFFFFFF);
        }
        Ui.scrollEdges(ctx, cl - 3, listTop, cr + 3, drawBot, C_PANEL); // soft scroll shadows

        // ── personal "you climbed past" — one fading line ──
        int myDelta = moved.getOrDefault(me, 0);
        // Driven by your own movement. After a climb it names the first passed player if there is
        // one, otherwise it states the number of places.
        if (myDelta != 0) {
            long dt = System.currentTimeMillis() - slideAt;
            // Starts fading in at 540 ms, is fully shown by 1040 ms, and then stays.
            float fade = (float) Math.max(0, Math.min(1, (dt - 540.0) / 500.0));
            if (fade > 0.02f) {
                String line;
                if (myDelta > 0) line = passed.isEmpty()
                        ? "§a▲ You climbed " + myDelta + (myDelta == 1 ? " place" : " places")
                        : "§a▲ You passed §f" + trim(passed.get(0), 16)
                            + (passed.size() > 1 ? " §aand " + (passed.size() - 1) + " more" : "");
                else line = "§c▼ You dropped " + (-myDelta) + (myDelta == -1 ? " place" : " places");
                int lw = Ui.widthNoCodes(this.field_22793, line);
                // Slides up 6 px while it fades in.
                int bx = px + pw / 2 - lw / 2 - 8, by = py + ph - 30 - (int)((1 - fade) * 6);
                int boxAlpha = (int)(fade * 204f);
                StyledButton.roundFill(ctx, bx, by - 3, lw + 16, 15, (boxAlpha << 24) | (myDelta > 0 ? 0x20C060 : 0xC03030));
                ctx.method_27535(this.field_22793, class_2561.method_43470(line), px + pw / 2 - lw / 2, by,
                        ((int)(fade * 255) << 24) | 0xFFFFFF);
            }
        }

        // Players marked private in the config get their own message when they are not found on
        // the board.
        String foot = myRank > 0 ? "§7Your rank: §f#" + myRank
                : com.pridador.MarketConfig.get().netPrivate ? "§8You're private - not ranked"
                : "§8You're not on the board yet";
        ctx.method_27535(this.field_22793, class_2561.method_43470(foot), cl, py + ph - 12, 0xFFFFFFFF);
        int maxScroll = Math.max(0, vw.size() * rowH - viewH); // "2-40 / 100"
        if (maxScroll > 0) {
            // Example: off 16, viewH 224 and 100 rows display "2-15 / 100".
            int firstVis = off / rowH + 1;
            int lastVis  = Math.min(vw.size(), (off + viewH) / rowH);
            String s = "§8" + firstVis + "-" + lastVis + " / " + vw.size() + " ↕";
            ctx.method_27535(this.field_22793, class_2561.method_43470(s), cr - Ui.widthNoCodes(this.field_22793, s), py + ph - 12, 0xFFFFFFFF);
        }
        // Children are drawn before the card so the card covers the buttons.
        super.method_25394(ctx, mx, my, delta);
        drawCard(ctx, mx, my);
    }

    // ── leaderboard player card ──────────────────────────────────────────────

    private void drawCard(class_332 ctx, int mx, int my) {
        if (cardRow == null) return;
        long now = System.currentTimeMillis();
        double t;
        // Opening runs 170 ms through Ui.easeOut; closing runs 150 ms in reverse, after which the
        // card is cleared.
        if (!cardClosing) t = Ui.easeOut((now - cardAt) / 170.0);
        else {
            double tc = (now - cardCloseAt) / 150.0;
            // End of the close: clearing cardRow lets the next click hit rows again.
            if (tc >= 1) { cardRow = null; cardShopBtn = null; cardR = null; return; }
            t = 1 - Ui.easeOut(tc);
        }
        // The backdrop darkens up to alpha 0x99 in step with t.
        ctx.method_25294(px, py, px + pw, py + ph, ((int)(0x99 * t)) << 24);
        int tw = 292, th = 138;
        int tx = px + (pw - tw) / 2, ty = py + (ph - th) / 2;
        // Each edge moves from the clicked row's rectangle to the centred 292×138 card.
        int x1 = (int) Math.round(cardFrom[0] + (tx - cardFrom[0]) * t);
        int y1 = (int) Math.round(cardFrom[1] + (ty - cardFrom[1]) * t);
        int x2 = (int) Math.round(cardFrom[2] + (tx + tw - cardFrom[2]) * t);
        int y2 = (int) Math.round(cardFrom[3] + (ty + th - cardFrom[3]) * t);
        StyledButton.roundFill(ctx, x1 + 3, y1 + 4, x2 - x1, y2 - y1, 0x66000000);
        StyledButton.roundFill(ctx, x1, y1, x2 - x1, y2 - y1, 0xFF090D14);
        StyledButton.roundBorder(ctx, x1, y1, x2 - x1, y2 - y1, 0xFF000000 | (C_ACCENT & 0xFFFFFF));
        // Stored every frame, even mid-animation, for the outside-click test.
        cardR = new int[]{x1, y1, x2, y2};
        // Content and buttons appear only once the card is 92% open. Clearing the button
        // rectangles keeps a half-open card from taking button clicks.
        if (t < 0.92) { cardEcBtn = null; cardShopBtn = null; return; }

        String name = cardRow[1], rank = cardRow[0];
        long nw = Long.parseLong(cardRow[2]);
        // ender chest row/button — read the share store first
        boolean shares = cardChest != null && cardChest.shared();
        String ecLbl = cardChest != null ? (shares ? "§b✦ Ender chest" : "§8Ender chest · private")
                : cardChestFailed ? "§8Ender chest · unavailable" : "§8Ender chest…";
        // Width is measured with § codes stripped, plus 14 px of padding.
        int ecW = field_22793.method_1727(com.pridador.gui.Ui.strip(ecLbl)) + 14;
        int ecX = x2 - ecW - 8, ecY = y1 + 8;
        cardEcBtn = new int[]{ecX, ecY, ecX + ecW, ecY + 16};
        // The hover glow applies only to a shared chest.
        boolean hovEc = shares && mx >= ecX && mx <= ecX + ecW && my >= ecY && my <= ecY + 16;
        StyledButton.roundFill(ctx, ecX, ecY, ecW, 16, shares
                ? ((C_ACCENT & 0xFFFFFF) | (hovEc ? 0x66000000 : 0x33000000)) : 0x22000000);
        StyledButton.roundBorder(ctx, ecX, ecY, ecW, 16, shares
                ? (0xFF000000 | (C_ACCENT & 0xFFFFFF)) : 0x33FFFFFF);
        ctx.method_27535(this.field_22793, class_2561.method_43470(ecLbl), ecX + 7, ecY + 4, 0xFFFFFFFF);
        PlayerHeads.draw(ctx, name, x1 + 12, y1 + 14, 44);
        StyledButton.roundBorder(ctx, x1 + 11, y1 + 13, 46, 46, 0x33FFFFFF);

        int rx = x1 + 66;
        String rankCol = rank.equals("1") ? "§6" : rank.equals("2") ? "§7" : rank.equals("3") ? "§c" : "§8";
        ctx.method_27535(this.field_22793, class_2561.method_43470(rankCol + "#" + rank + " §8on the board"), rx, y1 + 12, 0xFFFFFFFF);
        String[] flair = Flair.of(name);
        class_5250 nameText = class_2561.method_43473();
        // Any name colour or prefix counts as a look, which changes the shop button's text.
        boolean hasLook = flair != null && (!flair[0].isEmpty() || !flair[1].isEmpty());
        // Unlike the list row, the card shows the prefix even when it is a word.
        if (flair != null && !flair[1].isEmpty()) nameText.method_10852(class_2561.method_43470(flair[1]));
        nameText.method_10852(Ui.colouredName(name, flair != null && !flair[0].isEmpty() ? flair[0] : null));
        org.joml.Matrix3x2fStack stack = ctx.method_51448();
        // The name is drawn at 1.25× about its own origin, then the matrix is restored.
        stack.pushMatrix();
        stack.translate(rx, y1 + 24);
        stack.scale(1.25f, 1.25f);
        ctx.method_27535(this.field_22793, nameText, 0, 0, 0xFFFFFFFF);
        stack.popMatrix();
        String worth = "§e" + Coins.fmt(nw);
        ctx.method_27535(this.field_22793, class_2561.method_43470(worth), rx, y1 + 42, 0xFFFFFFFF);
        drawCoin(ctx, rx + Ui.widthNoCodes(this.field_22793, worth) + 4, y1 + 46, nw);

        // net worth history graph
        drawWealthGraph(ctx, x1 + 12, y1 + 64, (x2 - x1) - 24, 44);

        String btn = hasLook ? "§6✦ Get this look" : "§6✦ Browse the Shop";
        int bw = Ui.widthNoCodes(this.field_22793, btn) + 16, bx = x1 + 66, by = y2 - 24;
        // Stored for the click handler, which opens ShopScreen whatever the label says.
        cardShopBtn = new int[]{bx, by, bx + bw, by + 17};
        boolean hovB = mx >= bx && mx <= bx + bw && my >= by && my <= by + 17;
        StyledButton.roundFill(ctx, bx, by, bw, 17, hovB ? 0x66FFA132 : 0x3AFFA132);
        StyledButton.roundBorder(ctx, bx, by, bw, 17, hovB ? 0xFFFFC46B : 0xAAFFA132);
        ctx.method_27535(this.field_22793, class_2561.method_43470(btn), bx + 8, by + 5, 0xFFFFFFFF);
    }

    /** Draws the coin tier icon for a net worth value. */
    private void drawCoin(class_332 ctx, int x, int y, long value) {
        // The icon is placed 4 px above y, with its texture chosen by coinTier.
        ctx.method_25302(net.minecraft.class_10799.field_56883, COIN_TEX[coinTier(value)],
                x, y - 4, 0, 0, 15, 15, 32, 32, 32, 32);
    }

    /**
     * Each threshold is an exclusive upper bound: 99 999 is tier 0, 100 000 is tier 1, 8 000 000
     * and above is tier 5, and negative values fall in tier 0.
     */
    private static int coinTier(long value) {
        if (value < 100_000L) return 0;
        if (value < 500_000L) return 1;
        if (value < 1_000_000L) return 2;
        if (value < 4_000_000L) return 3;
        if (value < 8_000_000L) return 4;
        return 5;
    }

    // ── net worth history graph (card) ───────────────────────────────────────

    private String trim(String s, int n) {
        // Cuts to n−1 characters plus "...", so trim("abcdefghij", 5) gives "abcd...".
        return s.length() <= n ? s : s.substring(0, n - 1) + "...";
    }

    /** Smoothed line chart of a player's net worth history. */
    private void drawWealthGraph(class_332 ctx, int gx, int gy, int gw, int gh) {
        StyledButton.roundFill(ctx, gx, gy, gw, gh, 0x40000000);
        StyledButton.roundBorder(ctx, gx, gy, gw, gh, 0x22FFFFFF);
        long[][] pts = cardSeries;
        // State 0 shows loading text. State 2, a null array or fewer than two points shows the
        // empty-history message.
        if (cardSeriesState == 0) {
            ctx.method_27534(this.field_22793, class_2561.method_43470("§8net worth history…"),
                    gx + gw / 2, gy + gh / 2 - 4, 0xFFFFFFFF);
            return;
        }
        if (cardSeriesState == 2 || pts == null || pts.length < 2) {
            ctx.method_27534(this.field_22793, class_2561.method_43470("§8no wealth history yet"),
                    gx + gw / 2, gy + gh / 2 - 8, 0xFFFFFFFF);
            ctx.method_27534(this.field_22793, class_2561.method_43470("§8it builds up as they play"),
                    gx + gw / 2, gy + gh / 2 + 2, 0xFFFFFFFF);
            return;
        }
        long t0 = pts[0][0], t1 = pts[pts.length - 1][0];
        // Equal first and last times would divide by zero in the x mapping below.
        if (t1 <= t0) t1 = t0 + 1;
        long[][] sm = spSmooth(pts, t0, t1);
        long lo = Long.MAX_VALUE, hi = Long.MIN_VALUE;
        // The range comes from the smoothed series, so the printed low and high are smoothed
        // values, not raw extremes.
        for (long[] p : sm) { lo = Math.min(lo, p[1]); hi = Math.max(hi, p[1]); }
        long span = Math.max(1, hi - lo);
        int pad = 5, x0 = gx + pad, x1p = gx + gw - pad;
        int plotTop = gy + pad + 8, plotBot = gy + gh - pad;
        // The colour compares the raw first and last values: green when the series ends at or
        // above where it started.
        boolean up = pts[pts.length - 1][1] >= pts[0][1];
        int col = up ? 0xFF3BE08A : 0xFFFF5E6E;

        int n = sm.length;
        int[] sxs = new int[n], sys = new int[n];
        for (int i = 0; i < n; i++) {
            // Time maps linearly to x, so a point halfway in time lands halfway between x0 and
            // x1p.
            sxs[i] = x0 + (int) Math.round((double) ((x1p - x0) * (sm[i][0] - t0)) / (t1 - t0));
            // A flat series is drawn along the vertical middle of the plot.
            sys[i] = hi == lo ? (plotTop + plotBot) / 2
                    : plotBot - (int) Math.round((double) ((plotBot - plotTop) * (sm[i][1] - lo)) / span);
        }
        java.util.List<int[]> cv = spCurve(sxs, sys);
        int[] cx = new int[cv.size()], cy = new int[cv.size()];
        for (int i = 0; i < cv.size(); i++) {
            cx[i] = cv.get(i)[0];
            // A Catmull-Rom curve can overshoot its points, so curve y is clamped to the plot
            // band.
            cy[i] = Math.max(plotTop, Math.min(plotBot, cv.get(i)[1]));
        }
        spPolyline(ctx, cx, cy, cv.size(), col, 2);
        // End marker: a 5×5 square in the line colour with a 3×3 white centre at the last smoothed
        // point.
        int ex = sxs[n - 1], ey = Math.max(plotTop, Math.min(plotBot, sys[n - 1]));
        ctx.method_25294(ex - 2, ey - 2, ex + 3, ey + 3, 0xFF000000 | (col & 0xFFFFFF));
        ctx.method_25294(ex - 1, ey - 1, ex + 2, ey + 2, 0xFFFFFFFF);

        long delta = pts[pts.length - 1][1] - pts[0][1];
        // A percentage is shown only when the start is positive; 200 000 → 250 000 shows "+25.0%".
        // From zero or below, only a sign is shown.
        String pct = pts[0][1] > 0
                ? String.format(java.util.Locale.ROOT, "%+.1f%%", delta * 100.0 / pts[0][1])
                : (delta >= 0 ? "+" : "-");
        // The time span goes to ageShort, which reads it as milliseconds.
        String head = (up ? "§a" : "§c") + pct + " §8over " + ageShort(t1 - t0);
        ctx.method_27535(this.field_22793, class_2561.method_43470(head), gx + 5, gy + 3, 0xFFFFFFFF);
        String range = "§8" + Coins.fmt(lo) + " – " + Coins.fmt(hi);
        ctx.method_27535(this.field_22793, class_2561.method_43470(range),
                gx + gw - 5 - Ui.widthNoCodes(this.field_22793, range), gy + 3, 0xFFFFFFFF);
    }

    // ── graph math ───────────────────────────────────────────────────────────

    /** Resample to 24–64 evenly spaced points, then box blur radius 3 with edges shrunk. */
    private static long[][] spSmooth(long[][] pts, long t0, long t1) {
        // The sample count follows the point count, clamped to 24–64: 10 points give 24 samples
        // and 200 points give 64.
        int samples = Math.max(24, Math.min(64, pts.length));
        double[] raw = new double[samples];
        for (int i = 0; i < samples; i++) {
            // Evenly spaced timestamps that include both ends, computed by multiplying before
            // dividing.
            long t = t0 + (t1 - t0) * i / (samples - 1);
            raw[i] = spValueAt(pts, t);
        }
        int r = 3;
        long[][] out = new long[samples][2];
        for (int i = 0; i < samples; i++) {
            // The window shrinks near the ends so it stays symmetric: index 0 keeps its own value,
            // index 1 averages 3 samples, and index 3 onward averages 7.
            int reach = Math.min(r, Math.min(i, samples - 1 - i));
            double sum = 0; int hits = 0;
            for (int j = -reach; j <= reach; j++) {
                int k = i + j;
                if (k < 0 || k >= samples) continue;
                sum += raw[k]; hits++;
            }
            // Uses the same timestamps as the raw samples.
            out[i][0] = t0 + (t1 - t0) * i / (samples - 1);
            out[i][1] = Math.round(sum / hits);
        }
        return out;
    }

    /**
     * Linear interpolation between the two bracketing points, expecting pts ordered by time; times
     * outside the series clamp to the end values. Example: (0,100) and (10,200) at t = 4 give 140.
     */
    private static double spValueAt(long[][] pts, long t) {
        if (t <= pts[0][0]) return pts[0][1];
        if (t >= pts[pts.length - 1][0]) return pts[pts.length - 1][1];
        for (int i = 1; i < pts.length; i++) {
            if (pts[i][0] >= t) {
                long dt = pts[i][0] - pts[i - 1][0];
                // Duplicate timestamps (dt 0) take the earlier point's value.
                double f = dt <= 0 ? 0 : (double)(t - pts[i - 1][0]) / dt;
                return pts[i - 1][1] + (pts[i][1] - pts[i - 1][1]) * f;
            }
        }
        return pts[pts.length - 1][1];
    }

    /** Uniform Catmull-Rom spline, 6 steps per span. */
    private static java.util.List<int[]> spCurve(int[] xs, int[] ys) {
        // The output holds 6 points per span plus the final point, so n inputs give 6(n−1)+1
        // points.
        java.util.List<int[]> out = new java.util.ArrayList<>();
        int n = xs.length;
        // A single point returns just itself.
        if (n == 1) { out.add(new int[]{xs[0], ys[0]}); return out; }
        for (int i = 0; i < n - 1; i++) {
            // At the ends, the missing neighbour is replaced by the end point itself.
            int i0 = Math.max(0, i - 1), i1 = i, i2 = i + 1, i3 = Math.min(n - 1, i + 2);
            for (int s = 0; s < 6; s++) {
                double t = s / 6.0, t2 = t * t, t3 = t2 * t;
                // Catmull-Rom evaluated at s/6. At t = 0 it yields exactly point i1, so
                // consecutive spans join without gaps.
                double x = 0.5 * (2*xs[i1] + (-xs[i0]+xs[i2])*t
                        + (2*xs[i0]-5*xs[i1]+4*xs[i2]-xs[i3])*t2
                        + (-xs[i0]+3*xs[i1]-3*xs[i2]+xs[i3])*t3);
                double y = 0.5 * (2*ys[i1] + (-ys[i0]+ys[i2])*t
                        + (2*ys[i0]-5*ys[i1]+4*ys[i2]-ys[i3])*t2
                        + (-ys[i0]+3*ys[i1]-3*ys[i2]+ys[i3])*t3);
                out.add(new int[]{(int) Math.round(x), (int) Math.round(y)});
            }
        }
        out.add(new int[]{xs[n - 1], ys[n - 1]});
        return out;
    }

    /** Crisp flat polyline — pixel-by-pixel interpolation. */
    private static void spPolyline(class_332 ctx, int[] xs, int[] ys, int n, int col, int thick) {
        // Each segment is stepped one x at a time, filling a vertical bar from the y at x to the y
        // at x+1, so steep slopes leave no gaps. thick sets both the bar width and its extra
        // height.
        for (int i = 1; i < n; i++) {
            int ax = xs[i-1], ay = ys[i-1], bx = xs[i], by = ys[i];
            // A segment that does not advance in x becomes a single vertical bar.
            if (bx <= ax) { int lo = Math.min(ay, by), hi = Math.max(ay, by);
                ctx.method_25294(ax, lo, ax + thick, hi + thick, col); continue; }
            for (int x = ax; x <= bx; x++) {
                int y0 = ay + (by - ay) * (x - ax) / (bx - ax);
                int y1 = ay + (by - ay) * (Math.min(bx, x + 1) - ax) / (bx - ax);
                int lo = Math.min(y0, y1), hi = Math.max(y0, y1);
                ctx.method_25294(x, lo, x + thick, hi + thick, col);
            }
        }
    }

    /**
     * Under 90 minutes it shows minutes (at least 1m), under a day hours, otherwise days. Example:
     * 5 400 000 ms gives "1h" and 172 800 000 ms gives "2d".
     */
    private static String ageShort(long ms) {
        long s = ms / 1000;
        if (s < 5400) return Math.max(1, s / 60) + "m";
        if (s < 86400) return (s / 3600) + "h";
        return (s / 86400) + "d";
    }
}
