/*
 * Draws a client-side net worth panel: a large animated total with its change over a chosen time
 * range, a per-source breakdown, a zoomable history line chart, a scrollable list of the player's
 * own listings, and a footer with sync status and an invite line. Setup derives theme colours and
 * a fixed 560×346 layout in GUI units, and adds the header and range-tab buttons. Each frame
 * converts the raw mouse position into GUI units, then draws everything inside a matrix scaled
 * around the screen centre. While drawing, the screen records hit areas in fields (plot bounds,
 * remove boxes, referral box); the mouse handlers then read them, so clicks act on what the last
 * frame showed. Zoom and pan are kept as a visible fraction of the loaded history span, and that
 * fraction is shared by the chart, the wheel handler and the drag handler.
 */
package com.pridador.gui;

import com.pridador.Coins;
import com.pridador.PridaDorClient;
import com.pridador.MarketConfig;
import com.pridador.NetworthData;
import com.pridador.NetworthTracker;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Net worth dashboard: big total, breakdown, history chart, and your derived holdings. */
@Environment(EnvType.CLIENT)
public class NetworthScreen extends class_437 {

    /**
     * Gain and loss colours; they stay fixed while the accent-derived colours below are replaced
     * in setup.
     */
    private static final int C_UP   = 0xFF22E88A;
    private static final int C_DOWN = 0xFFFF556E;

    /**
     * Starting accent colours; setup overwrites these from the configured theme, which is why they
     * are not final.
     */
    private int C_ACCENT = 0xFF39D0FF;
    private int C_ACC_DIM = 0x5539D0FF;
    // text palette — clear but easy on the eye
    private static final int C_INK  = 0xFFDCE7FF;   // body
    private static final int C_MUTE = 0xFF7D92BF;   // labels
    /**
     * Panel, stat-box, grid and title colours, also recomputed from the accent during setup.
     */
    private int C_PANEL = 0xFF070C18, C_BOX = 0xFF15294A, C_GRID = 0x1839D0FF, C_TITLE = 0xFF0B2238;

    // coin sprite frames, one per value tier
    private static final class_2960[] COIN_TEX = {
        class_2960.method_60655("pridador", "textures/coins/tier0.png"),
        class_2960.method_60655("pridador", "textures/coins/tier1.png"),
        class_2960.method_60655("pridador", "textures/coins/tier2.png"),
        class_2960.method_60655("pridador", "textures/coins/tier3.png"),
        class_2960.method_60655("pridador", "textures/coins/tier4.png"),
        class_2960.method_60655("pridador", "textures/coins/tier5.png")
    };

    /**
     * Range tab labels, index-aligned with RANGE_MS; both arrays must stay the same length.
     */
    private static final String[] RANGES   = {"1H", "6H", "1D", "1W", "ALL"};
    /**
     * Window length per tab in milliseconds (3,600,000 ms = 1 h up to 604,800,000 ms = 1 week);
     * Long.MAX_VALUE marks ALL, which rangeHistory returns without filtering.
     */
    private static final long[]   RANGE_MS = {3_600_000L, 21_600_000L, 86_400_000L, 604_800_000L, Long.MAX_VALUE};

    private final DateTimeFormatter F_DAY = DateTimeFormatter.ofPattern("MMM d").withZone(ZoneId.systemDefault());
    /**
     * Built lazily by refreshTimeFormatters; F_FULL stays null until the first render.
     */
    private DateTimeFormatter F_TIME, F_FULL;       // honor 12/24h
    private boolean lastUse12h;
    /**
     * refBox is the referral hit box {left, top, right, bottom} in GUI units, rebuilt each frame
     * and null before the first draw; refCopiedAt is when the invite line was last clicked.
     */
    private int[] refBox; private long refCopiedAt = 0;

    /**
     * Rebuilds the time and date-time formatters only on the first call or when the 12/24 h
     * setting changes, so calling it every frame costs one comparison.
     */
    private void refreshTimeFormatters() {
        boolean cur = MarketConfig.get().use12hTime;
        // F_FULL being null means the formatters were never built, so the first call always falls
        // through.
        if (F_FULL != null && cur == lastUse12h) return;
        F_TIME = DateTimeFormatter.ofPattern(MarketConfig.timePattern()).withZone(ZoneId.systemDefault());
        F_FULL = DateTimeFormatter.ofPattern(MarketConfig.dateTimePattern()).withZone(ZoneId.systemDefault());
        lastUse12h = cur;
    }

    private final class_437 parent;
    /**
     * Indexes RANGES and RANGE_MS; 2 selects the 1D tab.
     */
    private int rangeIdx = 2;                    // default 1D
    private final long openTime = System.currentTimeMillis();

    // layout
    private int px, py, pw, ph;
    /**
     * Inner content edges, inset 14 from the panel on each side.
     */
    private int cl, cr;                          // content left/right
    private int chL, chR, chTop, chBot;
    private int listTop, listBot;
    /**
     * uiScale maps the 560×346 layout into the configured share of the window; effScale is uiScale
     * times the opening pop factor and is the scale actually applied this frame.
     */
    private double uiScale = 1.0, effScale = 1.0;
    private final long openedAt = System.currentTimeMillis();   // chart draw-in anim
    /**
     * Negative means "not yet placed"; the first hover snaps the tooltip to its target x.
     */
    private float tipEase = -1f;                                // smoothed tooltip x
    /**
     * Cached smoothed chart polyline in GUI units, valid while curveKey matches the current chart
     * state.
     */
    private double[] curveXs = new double[0], curveYs = new double[0];
    private String curveKey = "";
    /**
     * Visible slice of the range's time span as fractions 0..1; zoomLo < zoomHi is kept by every
     * writer.
     */
    private double zoomLo = 0, zoomHi = 1;       // visible fraction of the history span
    private boolean panning = false;
    /**
     * Mouse x and zoom window captured when a pan starts, so dragging is measured from the press
     * point.
     */
    private double panStartX, panStartLo, panStartHi;
    /**
     * Chart plot bounds from the last draw, in GUI units, read by the click, scroll and drag
     * handlers.
     */
    private int plotL, plotR, plotT, plotB;
    /**
     * Maps a GUI coordinate to screen pixels by scaling around the screen centre with uiScale; it
     * undoes toGuiX. Example: width 800, uiScale 2, gui x 500 gives 400 + 100·2 = 600.
     */
    private int g2sX(int gx) { return (int)Math.round(field_22789/2.0 + (gx - field_22789/2.0) * uiScale); }
    private int g2sY(int gy) { return (int)Math.round(field_22790/2.0 + (gy - field_22790/2.0) * uiScale); }
    private int listScroll = 0;
    /**
     * Tutorial button rectangles returned by the spotlight; cleared each frame so stale boxes are
     * not hit after the tutorial moves on.
     */
    private int[] tutSkip, tutDone;

    public NetworthScreen(class_437 parent) {
        super(class_2561.method_43470("Net Worth"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Reuses the accent's RGB with fixed alphas: 0x55 for dim outlines and 0x18 for grid tint,
        // so 0xFF39D0FF gives 0x5539D0FF and 0x1839D0FF.
        int accent = MarketConfig.themeColor(MarketConfig.get().theme); C_ACCENT = accent; C_ACC_DIM = (accent & 0x00FFFFFF) | 0x55000000; C_GRID = (accent & 0x00FFFFFF) | 0x18000000;
        C_BOX = StyledButton.lerpColor(accent, 0xFF0A1428, 0.55f);        // stat boxes tinted by accent
        C_PANEL = StyledButton.lerpColor(0xFF080D18, 0xFF000000 | (accent & 0x00FFFFFF), 0.14f);
        C_TITLE = StyledButton.lerpColor(0xFF0B1A2E, 0xFF000000 | (accent & 0x00FFFFFF), 0.26f);
        // Layout is fixed in GUI units; only uiScale changes with window size.
        pw = 560; ph = 346;
        double frac = MarketConfig.guiFrac();
        // Picks the smaller fit ratio so the panel fits both ways. Example: 1000×600 window, frac
        // 0.9 gives min(900/560 ≈ 1.607, 540/346 ≈ 1.561) = 1.561.
        uiScale = Math.min(field_22789 * frac / pw, field_22790 * frac / ph);
        // Centres the unscaled panel; the render matrix then scales it about the same screen
        // centre, so it stays centred.
        px = (field_22789 - pw) / 2;
        py = (field_22790 - ph) / 2;
        cl = px + 14; cr = px + pw - 14;

        // Chart band is 96 units tall starting 92 below the panel top; the list starts 46 below
        // it, leaving room for the range tabs.
        chL = cl; chR = cr; chTop = py + 92; chBot = py + 92 + 96;
        listTop = chBot + 46; listBot = py + ph - 12;

        // Away from the home server only the Market button is added; the early return at the next
        // check skips the Leaderboard button and the range tabs.
        boolean locked = field_22787 == null || !NetworthTracker.isHomeServer(field_22787);
        // header buttons: Market first (always), Leaderboard goes in its slot only when on-server
        int tw = 78, th = 18;
        method_37063(new StyledButton(cr - tw, py + 4, tw, th, class_2561.method_43470("Market"), () -> {
            if (field_22787 != null) field_22787.method_1507(new StockScreen(parent, ""));
        }).accent(C_ACCENT));
        if (locked) return;
        method_37063(new StyledButton(cr - tw - 90, py + 4, 86, th,
                class_2561.method_43470("§e✦ Leaderboard"), () -> {
            if (field_22787 != null) field_22787.method_1507(new LeaderboardScreen(this));
        }).accent(C_ACCENT));

        // range tabs under the chart
        int rw = 40, gap = 6, ry = chBot + 10;
        int rx = chL;
        // One 40-wide tab per range with 6 gaps, laid left to right under the chart; the boolean
        // marks the current tab.
        for (int i = 0; i < RANGES.length; i++) {
            final int idx = i;
            method_37063(new StyledButton(rx, ry, rw, 18, class_2561.method_43470(RANGES[i]),
                i == rangeIdx, () -> { rangeIdx = idx; zoomLo = 0; zoomHi = 1; method_41843(); }).accent(C_ACCENT));
            rx += rw + gap;
        }
    }

    /**
     * Returns the snapshots whose time is within the selected window before now. For ALL it hands
     * back the tracker's history list itself rather than a filtered copy. Other code here assumes
     * the list is in ascending time order.
     */
    private List<NetworthData.Snap> rangeHistory() {
        List<NetworthData.Snap> h = NetworthTracker.INSTANCE.data().history;
        if (RANGE_MS[rangeIdx] == Long.MAX_VALUE) return h;
        // Example: on 1H the cut is now − 3,600,000 ms, and any snapshot at or after it is kept.
        long cut = System.currentTimeMillis() - RANGE_MS[rangeIdx];
        List<NetworthData.Snap> out = new java.util.ArrayList<>();
        for (NetworthData.Snap s : h) if (s.t >= cut) out.add(s);
        return out;
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25420(ctx, mouseX, mouseY, delta);
    }

    @Override public void method_25419() {
        Ui.escBack(field_22787, parent);
    }

    /**
     * Inverse of g2sX: turns raw screen pixels into GUI units so mouse input can be compared with
     * layout coordinates.
     */
    private double toGuiX(double x) { return (x - field_22789 / 2.0) / uiScale + field_22789 / 2.0; }
    private double toGuiY(double y) { return (y - field_22790 / 2.0) / uiScale + field_22790 / 2.0; }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        ThemeBg.draw(ctx, field_22789, field_22790);
        refreshTimeFormatters();
        // Mouse converted with uiScale only, not effScale, so hit tests match the settled layout
        // even while the open pop plays.
        int gmx = (int) Math.round(toGuiX(mouseX)), gmy = (int) Math.round(toGuiY(mouseY));
        org.joml.Matrix3x2fStack m = ctx.method_51448();
        float cxp = field_22789 / 2f, cyp = field_22790 / 2f;
        effScale = uiScale * Ui.openPop(openedAt);
        // Scales around the screen centre: move the centre to the origin, scale, move back.
        m.pushMatrix(); m.translate(cxp, cyp); m.scale((float) effScale, (float) effScale); m.translate(-cxp, -cyp);
        renderInner(ctx, gmx, gmy, delta);
        m.popMatrix();
        // The nav bar is drawn after the pop, so it is positioned with raw screen values plus px,
        // py, pw and uiScale.
        NavBar.draw(ctx, field_22793, "worth", field_22789, field_22790, px, py, pw, uiScale);
        tutSkip = tutDone = null;
        if (Tutorial.active() && Tutorial.step == 6) {
            // The spotlight is drawn in screen space, so the GUI rectangle around the big number
            // is converted with g2sX/g2sY first.
            int[] rect = {g2sX(cl), g2sY(py + 30), g2sX(cl + 170), g2sY(py + 66)};
            int[][] r = Tutorial.drawSpotlight(ctx, field_22793, field_22789, field_22790, rect, "Net Worth",
                    "Your cash, listings and ender chest total lives here. Tap Leaderboard to compare.",
                    true, g2sX(px + pw / 2), g2sY(py + ph));
            tutSkip = r[0]; tutDone = r[1];
        }
    }

    /**
     * Draws everything in GUI units under the scaled matrix; the order sets layering, with the
     * tooltip and widgets drawn last.
     */
    private void renderInner(class_332 ctx, int mx, int my, float delta) {
        // body
        StyledButton.roundFill(ctx, px, py, pw, ph, C_PANEL | 0xFF000000);
        ctx.method_25294(px + 1, py + 1, px + pw - 1, py + 26, 0xFF16181C);
        StyledButton.roundBorder(ctx, px, py, pw, ph, C_ACC_DIM | 0xFF000000);
        ctx.method_27535(field_22793, class_2561.method_43470("§lNet Worth"), cl, py + 9, C_INK);
        // theme thumbnail in the empty right end of the header
        MarketConfig.OwnedTheme th = MarketConfig.ownedTheme(MarketConfig.get().theme);
        if (th != null) ThemeBg.drawThumb(ctx, th.id().toLowerCase(java.util.Locale.ROOT) + "_window_networth", px, py, pw, ph);

        // Off the home server only a notice and the widgets are drawn; the super call still
        // renders the Market button.
        if (field_22787 == null || !NetworthTracker.isHomeServer(field_22787)) {
            ctx.method_27534(field_22793, class_2561.method_43470("§7Net Worth is only available on §flifesteal.net"),
                px + pw/2, py + ph/2 - 10, 0xFFFFFFFF);
            ctx.method_27534(field_22793, class_2561.method_43470("§8Join the server to view and track your net worth."),
                px + pw/2, py + ph/2 + 4, 0xFFFFFFFF);
            // Buttons were placed in GUI units, so drawing them here inside the scaled matrix
            // keeps them aligned with the panel.
            super.method_25394(ctx, mx, my, delta);
            return;
        }

        NetworthTracker t = NetworthTracker.INSTANCE;
        long coins = t.coins(), listVal = t.listingsValue();
        long net = t.netWorth();

        // ---- big number
        String big = Coins.fmt(Ui.counter("networth.big", net));
        org.joml.Matrix3x2fStack m = ctx.method_51448();
        // Drawn at 2× from its own origin, so the text width is doubled on the next lines to place
        // the coin just after it.
        m.pushMatrix(); m.translate(cl, py + 34); m.scale(2.0f, 2.0f);
        ctx.method_27535(field_22793, class_2561.method_43470("§f" + big), 0, 0, 0xFFFFFFFF);
        m.popMatrix();
        int bigW = field_22793.method_1727(big) * 2;
        drawCoin(ctx, cl + bigW + 6, py + 38, net);

        // delta across the selected range
        java.util.List<NetworthData.Snap> rh = rangeHistory();
        // Needs two snapshots; the change is measured from the oldest one in range to the live
        // total, not to the newest snapshot.
        if (rh.size() >= 2) {
            long start = rh.get(0).value;
            long dv = net - start;
            // Guards against a zero start. Example: start 1,000,000, net 1,200,000 gives dv
            // 200,000 and "+200,000 (+20.0%)" in green.
            double pctv = start == 0 ? 0 : (100.0 * dv / start);
            String col = dv > 0 ? "§a" : dv < 0 ? "§c" : "§7";
            // Negative values get no sign here because the minus comes from String.format on pctv,
            // and abs(dv) drops it from the amount.
            String sign = dv > 0 ? "+" : "";
            ctx.method_27535(field_22793, class_2561.method_43470(col + sign + Coins.fmt(Math.abs(dv))
                + " (" + sign + String.format(java.util.Locale.ROOT, "%.1f", pctv) + "%)"), cl, py + 56, 0xFFFFFFFF);
        } else {
            ctx.method_27535(field_22793, class_2561.method_43470("§8building history..."), cl, py + 56, 0xFFFFFFFF);
        }

        // ---- breakdown chips (top-right)
        int sx = cr - 150, sy = py + 34;
        long ecv = t.enderchestValue();
        long ordv = t.orderEscrowValue() + t.orderClaimsValue();
        // Negative cash is shown and tiered as 0.
        statChip(ctx, sx, sy,      "§7Cash",      Coins.fmt(Math.max(0L, coins)), Math.max(0L, coins));
        statChip(ctx, sx, sy + 12, "§7Listings",  Coins.fmt(listVal), listVal);
        // Until the ender chest or order data has been seen once (timestamp 0), a dash is shown
        // instead of a value.
        statChip(ctx, sx, sy + 24, "§7Enderchest", t.data().enderchestSeenAt == 0 ? "§8-" : Coins.fmt(ecv), ecv);
        statChip(ctx, sx, sy + 36, "§7Orders", t.data().myOrdersSeenAt == 0 ? "§8-" : Coins.fmt(ordv), ordv);

        // ---- chart
        drawChart(ctx, rh, mx, my);

        // ---- holdings
        drawHoldings(ctx, mx, my, t);

        // ---- footer sync
        String sync;
        if (t.lastSyncAt == 0) sync = "§8auto-sync: waiting for first sync...";
        else {
            // Whole seconds since the last sync, counted from the tracker's timestamp.
            long ago = (System.currentTimeMillis() - t.lastSyncAt) / 1000;
            String how = t.lastSyncHeadless ? "§aauto" : "§emanual";
            sync = "§8last sync: §7" + ago + "s ago §8(" + how + "§8, " + t.lastSyncCount + " entries)";
        }
        ctx.method_27535(field_22793, class_2561.method_43470(sync), cl, py + ph - 10, 0xFFFFFFFF);
        drawReferral(ctx, mx, my);
        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Builds the invite line right-aligned in the footer and records its hit box for the click
     * handler. The hint picks, in order: "copied" for 1,800 ms after a click, the worn tag, how
     * many invites remain to the next tag, else a prompt.
     */
    private void drawReferral(class_332 ctx, int gmx, int gmy) {
        int refs = Math.max(0, MarketConfig.get().lastReferrals);
        String tag = PridaDorClient.refTagNow;
        int next = PridaDorClient.refNextAt;
        String hint;
        if (System.currentTimeMillis() - refCopiedAt < 1800) hint = "§acopied - send it to a friend";
        else if (tag != null && !tag.isBlank()) hint = "§8wearing " + tag.trim();
        else if (next > refs) hint = "§8" + (next - refs) + " more to earn a tag";
        else hint = "§8click to invite";
        String line = "§7✦ Invites: §e" + refs + " §8· " + hint;
        // Section-sign colour codes are stripped before measuring, because they take no width when
        // drawn.
        int w = field_22793.method_1727(line.replaceAll("§.", ""));
        int x = cr - w, y = py + ph - 10;
        boolean hot = gmx >= x - 2 && gmx <= cr + 2 && gmy >= y - 2 && gmy <= y + 10;
        if (hot) ctx.method_25294(x - 3, y - 2, cr + 3, y + 9, 0x22FFFFFF);
        ctx.method_27535(field_22793, class_2561.method_43470(line), x, y, 0xFFFFFFFF);
        // Saved every frame so a click always tests the line's current width and position.
        refBox = new int[] {x - 3, y - 2, cr + 3, y + 9};
    }

    /**
     * Draws a label at x, then right-aligns the value so it ends 16 units before cr, leaving room
     * for the 15-wide coin at cr − 15.
     */
    private void statChip(class_332 ctx, int x, int y, String label, String value, long coinVal) {
        ctx.method_27535(field_22793, class_2561.method_43470(label), x, y, C_INK);
        // coin glyph on the right, value just left of it
        String v = value.startsWith("§") ? value : "§f" + value;
        int w = field_22793.method_1727(v.replaceAll("§.", ""));
        ctx.method_27535(field_22793, class_2561.method_43470(v), cr - w - 16, y, 0xFFFFFFFF);
        drawCoin(ctx, cr - 15, y, coinVal);
    }

    // ---- history line chart (value over time, newest right) ------------------
    private void drawChart(class_332 ctx, java.util.List<NetworthData.Snap> rh, int mx, int my) {
        ctx.method_25294(chL, chTop, chR, chBot, 0xFF16181C);
        StyledButton.roundBorder(ctx, chL, chTop - 1, chR - chL + 1, chBot - chTop + 2, C_ACC_DIM | 0x88000000);

        // Plot area inset 48 on the left for y labels and 18 at the bottom for x labels; stored
        // for the input handlers before any early return.
        int pl = chL + 48, pr = chR - 8, pt = chTop + 8, pb = chBot - 18;   // plot area
        plotL = pl; plotR = pr; plotT = pt; plotB = pb;
        if (rh.size() < 2) {
            ctx.method_27534(field_22793, class_2561.method_43470("§8Not enough history yet - check back soon"),
                (chL + chR) / 2, (chTop + chBot) / 2 - 4, 0xFFFFFFFF);
            return;
        }
        long fullT0 = rh.get(0).t, fullT1 = rh.get(rh.size() - 1).t;
        // Keeps the span at least 1 ms when all snapshots share one time, so the divisions below
        // never divide by zero.
        if (fullT1 <= fullT0) fullT1 = fullT0 + 1;
        long fullSpan = fullT1 - fullT0;
        // visible time window (zoom/pan)
        long t0 = fullT0 + (long) (fullSpan * zoomLo);
        long t1 = fullT0 + (long) (fullSpan * zoomHi);
        if (t1 <= t0) t1 = t0 + 1;
        long vmin = 0, vmax = Long.MIN_VALUE;
        // y always anchored at 0 so peaks read true
        vmax = Math.max(valueAt(rh, t0), valueAt(rh, t1));
        for (NetworthData.Snap s : rh) {
            if (s.t < t0 || s.t > t1) continue;
            vmax = Math.max(vmax, s.value);
        }
        // With no positive values the top becomes 1. Otherwise 1/12 is added, e.g. 1,200,000
        // becomes 1,300,000.
        if (vmax <= 0) vmax = 1; vmax += vmax / 12;   // small top headroom

        // grid (4 lines) + y labels
        int gridCol = 0x1EFFFFFF;
        for (int i = 0; i <= 3; i++) {
            int gy = pt + (pb - pt) * i / 3;
            ctx.method_25294(pl, gy, pr, gy + 1, gridCol);
            // Labels top to bottom: vmax, 2/3, 1/3 and 0, because vmin is 0.
            long val = vmax - (vmax - vmin) * i / 3;
            ctx.method_27535(field_22793, class_2561.method_43470("§7" + Coins.fmt(val)), chL + 3, gy - 3, 0xFFFFFFFF);
        }
        // ---- x axis: start/end labels under the plot ----
        java.time.format.DateTimeFormatter xf = (t1 - t0) <= 40 * 3_600_000L ? F_TIME : F_DAY;
        int ly = pb + 4;
        ctx.method_27535(field_22793, class_2561.method_43470("§8" + xf.format(java.time.Instant.ofEpochMilli(t0))), pl, ly, 0xFFFFFFFF);
        String endL = xf.format(java.time.Instant.ofEpochMilli(t1));
        ctx.method_27535(field_22793, class_2561.method_43470("§8" + endL), pr - field_22793.method_1727(endL), ly, 0xFFFFFFFF);
        // Shows the zoom percentage and a rail only when zoomed in; 0.999 allows for
        // floating-point drift after zooming back out.
        if (zoomHi - zoomLo < 0.999) {
            String z = "§7" + Math.round((zoomHi - zoomLo) * 100) + "% §8· right-click to reset";
            ctx.method_27535(field_22793, class_2561.method_43470(z), (pl + pr) / 2 - field_22793.method_1727(Ui.strip(z)) / 2, ly, 0xFFFFFFFF);
            // zoom-window rail just above the plot
            int bx1 = pl + (int) ((pr - pl) * zoomLo), bx2 = pl + (int) ((pr - pl) * zoomHi);
            ctx.method_25294(pl, pt - 3, pr, pt - 2, 0x22FFFFFF);
            ctx.method_25294(bx1, pt - 4, Math.max(bx1 + 2, bx2), pt - 1, C_ACCENT);
        }

        // ---- smoothed curve (Catmull-Rom through sampled knots), cached
        // per (range, data, view window, plot, scale) so it doesn't redo while hovering
        String key = rangeIdx + "|" + rh.size() + "|" + rh.get(rh.size()-1).t + "|" + rh.get(0).t
            + "|" + pl + "," + pr + "," + pt + "," + pb + "|" + vmax
            + "|" + Math.round(zoomLo * 1e6) + "," + Math.round(zoomHi * 1e6);
        if (!key.equals(curveKey)) {
            curveKey = key;
            // Sample count is twice the snapshot count, clamped to 80..240: 30 snapshots give 80,
            // 100 give 200, 500 give 240.
            int M = Math.max(80, Math.min(240, rh.size() * 2));
            double[] pv = new double[M];
            for (int i = 0; i < M; i++)
                pv[i] = valueAt(rh, t0 + (t1 - t0) * i / (M - 1));
            // mild smoothing so spiky data doesn't produce hairline spikes
            int win = 1; double[] knotXs = new double[M], knotYs = new double[M];
            for (int i = 0; i < M; i++) {
                double s = 0; int c = 0;
                // Three-point moving average (win = 1); the first and last samples average only
                // two values because out-of-range neighbours are skipped.
                for (int j = -win; j <= win; j++) { int k = i + j; if (k < 0 || k >= M) continue; s += pv[k]; c++; }
                double v = s / c;
                knotXs[i] = pl + (pr - pl) * (double) i / (M - 1);
                // Maps a value to pixel y with vmin on pb and vmax on pt, so larger values sit
                // higher.
                knotYs[i] = pb - (v - vmin) / (double) (vmax - vmin) * (pb - pt);
            }
            // Replaces the cached arrays only here, so they stay in step with curveKey.
            double[][] built = smoothCurve(knotXs, knotYs, M);
            curveXs = built[0]; curveYs = built[1];
        }
        double[] xs = curveXs, ys = curveYs;
        int nn = xs.length;
        int lc = MarketConfig.lineColorValue(MarketConfig.get().lineColor);
        // A configured line colour of 0 means none, and the accent is used.
        int col = lc != 0 ? lc : C_ACCENT;

        // draw-in anim (cosmetic), then de-squish: render in the un-scaled frame so a fast
        // line stays visually thin instead of getting scaled into a filled bar
        double prog = Ui.easeOut((System.currentTimeMillis() - openedAt - 120) / 450.0);
        int xLimit = pl + (int) ((pr - pl) * prog);
        double[] cxs = xs, cys = ys;
        float cxp = field_22789 / 2f, cyp = field_22790 / 2f;
        org.joml.Matrix3x2fStack mm = ctx.method_51448();
        // Undoes the panel scale so the segments below are drawn in screen pixels, and each point
        // is converted by effScale about the same centre.
        mm.pushMatrix(); mm.translate(cxp, cyp); mm.scale((float) (1 / effScale), (float) (1 / effScale));
        mm.translate(-cxp, -cyp);
        double sLimit = cxp + (xLimit - cxp) * effScale;
        int prevSx = Integer.MIN_VALUE, prevSy = 0;
        for (int i = 0; i < cxs.length; i++) {
            // Clamped to the plot so Catmull-Rom overshoot cannot draw above or below it.
            double gy = Math.max(pt, Math.min(pb, cys[i]));
            int sx = (int) Math.round(cxp + (cxs[i] - cxp) * effScale);
            int sy = (int) Math.round(cyp + (gy - cyp) * effScale);
            if (sx > sLimit) break;
            if (prevSx != Integer.MIN_VALUE) {
                // Stroke width is at least 2 pixels and grows with the scale.
                int ax = prevSx, ay = prevSy, bx = sx, by = sy, th=Math.max(2,(int)Math.round(effScale));
                // When a step does not advance in x, one column covering both y values is drawn.
                if (bx <= ax) {
                    ctx.method_25294(ax, Math.min(ay, by), ax + th, Math.max(ay, by)+th, col);
                } else {
                    for (int x = ax; x <= bx; x++) {
                        // For each pixel column, fills from the line's y at x to its y at x + 1,
                        // so steep slopes stay joined instead of dotted.
                        int y0 = ay + (by - ay) * (x - ax) / (bx - ax);
                        int y1 = ay + (by - ay) * (Math.min(bx, x + 1) - ax) / (bx - ax);
                        int lo = Math.min(y0, y1), hi = Math.max(y0, y1);
                        ctx.method_25294(x, lo, x + th, hi+th, col);
                        // One-pixel fringes above and below at alpha 0x55 soften the stairstep
                        // edges.
                        ctx.method_25294(x, lo - 1, x + th, lo, (col & 0x00FFFFFF) | 0x55000000);
                        ctx.method_25294(x, hi+th, x + th, hi+th+1, (col & 0x00FFFFFF) | 0x55000000);
                    }
                }
            }
            prevSx = sx; prevSy = sy;
        }
        mm.popMatrix();
        // After the reveal, pulses a marker on the last curve point in GUI units. The sine period
        // is about 2.6 s, and the glow alpha swings between 0x2A and 0x66.
        if (prog >= 1.0) {
            int ex = (int) Math.round(xs[nn - 1]), ey = (int) Math.round(ys[nn - 1]);
            float pulse = (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 420.0));
            int ga = (int) (0x2A + 0x3C * pulse);
            ctx.method_25294(ex - 4, ey - 4, ex + 5, ey + 5, (ga << 24) | (col & 0x00FFFFFF));
            ctx.method_25294(ex - 2, ey - 2, ex + 3, ey + 3, 0xFF000000 | (col & 0x00FFFFFF));
            ctx.method_25294(ex - 1, ey - 1, ex + 2, ey + 2, 0xFFFFFFFF);
        }

        // ---- hover tooltip (date + value) -----------------------------------
        if (mx >= pl && mx <= pr && my >= pt && my <= pb) {
            // Time under the cursor, linear across the visible window.
            long tc = t0 + (long) (((double) (mx - pl) / (pr - pl)) * (t1 - t0));
            // interpolate along the smoothed curve so the tooltip rides the line
            double curveY = cys[cys.length - 1];
            for (int i = 1; i < cxs.length; i++) {
                // Finds the first curve point at or right of the cursor and interpolates from the
                // previous one, so the dot sits on the drawn line.
                if (cxs[i] >= mx) {
                    double span = cxs[i] - cxs[i - 1];
                    double f = span <= 0 ? 0 : (mx - cxs[i - 1]) / span;
                    curveY = cys[i - 1] + (cys[i] - cys[i - 1]) * f;
                    break;
                }
            }
            curveY = Math.max(pt, Math.min(pb, curveY));
            int cy = (int) Math.round(curveY);
            // Converts the pixel y back to coins with the same mapping as the knots.
            long val = Math.round(vmin + (pb - curveY) / (double) (pb - pt) * (vmax - vmin));
            ctx.method_25294(mx, pt, mx + 1, pb, 0x33FFFFFF);                 // cursor guide
            ctx.method_25294(mx - 2, cy - 2, mx + 3, cy + 3, 0xFF000000 | (col & 0x00FFFFFF));
            ctx.method_25294(mx - 1, cy - 1, mx + 2, cy + 2, 0xFFFFFFFF);
            String vLabel = "§f§l" + Coins.fmt(val);
            String tLabel = "§7" + F_FULL.format(java.time.Instant.ofEpochMilli(tc));
            // Width fits the bold value plus 17 for the coin and its gap, or the time label,
            // whichever is wider, plus 12 padding.
            int tw = Math.max(field_22793.method_1727(vLabel.replaceAll("§.", "")) + 17,
                              field_22793.method_1727(tLabel.replaceAll("§.", ""))) + 12;
            // Sits 10 right of the cursor but is pushed left to stay inside the chart.
            int wantTx = Math.min(mx + 10, chR - tw - 2);
            if (tipEase < 0) tipEase = wantTx;
            // Covers 30% of the remaining distance each frame, so the tooltip glides after fast
            // cursor moves.
            tipEase += (wantTx - tipEase) * 0.30f;          // ease toward the target x
            int tx = Math.round(tipEase), ty = pt + 2;
            StyledButton.roundFill(ctx, tx, ty, tw, 26, 0xFF0B1420);
            StyledButton.roundBorder(ctx, tx, ty, tw, 26, C_ACC_DIM | 0xFF000000);
            ctx.method_27535(field_22793, class_2561.method_43470(vLabel), tx + 6, ty + 5, 0xFFFFFFFF);
            drawCoin(ctx, tx + 6 + field_22793.method_1727(vLabel.replaceAll("§.", "")) + 2, ty + 5, val);
            ctx.method_27535(field_22793, class_2561.method_43470(tLabel), tx + 6, ty + 15, 0xFFFFFFFF);
        }
    }

    // sample->knot->sample so the line passes THROUGH every data point (a smooth
    // Catmull-Rom "spline") instead of cutting corners; dense output keeps it smooth.
    private static double[][] smoothCurve(double[] xs, double[] ys, int n) {
        // With fewer than 3 points there is nothing to spline, so copies of the inputs are
        // returned.
        if (n < 3) return new double[][] { java.util.Arrays.copyOf(xs, n), java.util.Arrays.copyOf(ys, n) };
        final int STEPS = 14;
        java.util.List<double[]> pts = new java.util.ArrayList<>();
        // Each segment i→i+1 is sampled 14 times using its neighbours. At the ends the missing
        // neighbour is clamped to the end point, so n knots give (n − 1)·14 + 1 points, e.g. 80
        // knots give 1,107.
        for (int i = 0; i < n - 1; i++) {
            int p0 = Math.max(0, i - 1), p1 = i, p2 = i + 1, p3 = Math.min(n - 1, i + 2);
            for (int s = 0; s < STEPS; s++) {
                // At t = 0 both formulas reduce to the p1 knot, so the curve passes through every
                // knot.
                double t = s / (double) STEPS, t2 = t * t, t3 = t2 * t;
                double x = 0.5 * ((2 * xs[p1]) + (-xs[p0] + xs[p2]) * t
                        + (2 * xs[p0] - 5 * xs[p1] + 4 * xs[p2] - xs[p3]) * t2
                        + (-xs[p0] + 3 * xs[p1] - 3 * xs[p2] + xs[p3]) * t3);
                double y = 0.5 * ((2 * ys[p1]) + (-ys[p0] + ys[p2]) * t
                        + (2 * ys[p0] - 5 * ys[p1] + 4 * ys[p2] - ys[p3]) * t2
                        + (-ys[p0] + 3 * ys[p1] - 3 * ys[p2] + ys[p3]) * t3);
                pts.add(new double[] { x, y });
            }
        }
        // The loop stops before t = 1 for each segment, so the last knot is added by hand.
        pts.add(new double[] { xs[n - 1], ys[n - 1] });
        double[] ox = new double[pts.size()], oy = new double[pts.size()];
        for (int i = 0; i < pts.size(); i++) { ox[i] = pts.get(i)[0]; oy[i] = pts.get(i)[1]; }
        return new double[][] { ox, oy };
    }

    // value at a time: binary-search the bracketing snapshots and interpolate linearly
    private long valueAt(java.util.List<NetworthData.Snap> rh, long t) {
        if (rh.isEmpty()) return 0;
        int n = rh.size();
        if (t <= rh.get(0).t) return rh.get(0).value;
        if (t >= rh.get(n - 1).t) return rh.get(n - 1).value;
        // Binary search for the first index at or after t; lo starts at 1 because the earlier
        // clamps ensure index 0 is before t.
        int lo = 1, hi = n - 1;               // find hi with rh[hi].t >= t
        while (lo < hi) { int mid = (lo+hi)>>>1; if (rh.get(mid).t >= t) hi = mid; else lo = mid+1; }
        long t0 = rh.get(lo-1).t, t1 = rh.get(lo).t;
        double f = (t1 == t0) ? 0 : (t - t0) / (double) (t1 - t0);
        // Example: snapshots (1000 ms, 100) and (2000 ms, 300) at t = 1250 give f = 0.25 and 150.
        return Math.round(rh.get(lo-1).value + (rh.get(lo).value - rh.get(lo-1).value) * f);
    }

    // ---- user listings list -----------------------------------------
    private final java.util.List<Object[]> holdRows = new java.util.ArrayList<>();
    /**
     * Remove-button hit boxes from the last draw, each {left, top, right, bottom, listing} in GUI
     * units; the click handler removes the stored listing object.
     */
    private final java.util.List<Object[]> rmBoxes = new java.util.ArrayList<>();      // {l,t,r,b,listing}

    /**
     * Lists the player's tracked listings, priced ones first by total value largest first, then
     * unpriced ones in stored order. Each row has a remove cross, an icon, the name and total, and
     * the unit price when qty > 1. It also clamps listScroll to the current count.
     */
    private void drawHoldings(class_332 ctx, int mx, int my, NetworthTracker t) {
        ctx.method_27535(field_22793, class_2561.method_43470("§7Your Listings"), cl, listTop - 12, C_MUTE);

        // the user's own active listings: priced ones biggest first, then unpriced
        java.util.List<NetworthData.Listing> ls = new java.util.ArrayList<>(t.data().listings);
        java.util.List<NetworthData.Listing> priced = new java.util.ArrayList<>(), unpriced = new java.util.ArrayList<>();
        for (NetworthData.Listing l : ls) { if (t.unitPrice(l.item) > 0) priced.add(l); else unpriced.add(l); }
        // Sorting on the negated total gives descending order; Java's sort keeps ties in their
        // original order.
        priced.sort(Comparator.comparingLong(l -> -t.unitPrice(l.item) * l.qty));
        java.util.List<NetworthData.Listing> order = new java.util.ArrayList<>(priced);
        order.addAll(unpriced);

        int rowH = 13;
        // Rows that fit, at least 1. With the fixed layout 100 units / 13 gives 7.
        int visible = Math.max(1, (listBot - listTop) / rowH);
        // scroll clamp
        int maxScroll = Math.max(0, order.size() - visible);
        // Only the upper bound is clamped here; the wheel handler keeps the lower bound at 0.
        if (listScroll > maxScroll) listScroll = maxScroll;

        if (order.isEmpty()) {
            ctx.method_27535(field_22793, class_2561.method_43470("§8No active listings detected yet. List an item on AH to begin."), cl, listTop + 2, 0xFFFFFFFF);
            return;
        }
        rmBoxes.clear();
        // even columns sized to the widest labels
        final int nameLeft = cl + 24;
        int widest = 0;
        // Only rows that fit from the scroll position are measured, so the column follows what is
        // visible.
        for (int k = listScroll; k < order.size(); k++) {
            NetworthData.Listing l = order.get(k);
            widest = Math.max(widest, field_22793.method_1727((l.qty > 1 ? (l.qty + "x ") : "") + l.item));
            if (listTop + (k - listScroll + 1) * rowH > listBot) break;
        }
        // The name column is capped at 55% of the space right of the names, so long names get cut
        // rather than pushing prices off the panel.
        final int priceCol = nameLeft + Math.min(widest, (int) ((cr - nameLeft) * 0.55)) + 14;

        int y = listTop;
        // The 2-unit slack lets the last row sit at listBot.
        for (int k = listScroll; k < order.size() && y + rowH <= listBot + 2; k++, y += rowH) {
            NetworthData.Listing l = order.get(k);
            long unit = t.unitPrice(l.item);
            // Striped by position on screen rather than list index, so the stripes stay put while
            // scrolling.
            if (((k - listScroll) & 1) == 0) ctx.method_25294(cl, y - 1, cr, y + rowH - 2, 0x18000000);
            // remove (X) - marks the listing as sold / handled
            boolean overX = mx >= cl && mx <= cl + 9 && my >= y - 1 && my <= y + rowH - 2;
            ctx.method_27535(field_22793, class_2561.method_43470(overX ? "§c§l✕" : "§8✕"), cl + 1, y + 1, 0xFFFFFFFF);
            // Boxes are recorded in draw order for the click handler; the listing object itself is
            // stored so removal matches by it.
            rmBoxes.add(new Object[] { cl, y - 1, cl + 10, y + rowH - 2, l });
            net.minecraft.class_327 fr = field_22793;
            ItemIcons.draw(ctx, l.item, cl + 11, y, 0.7f);

            int nameX = nameLeft, priceX = priceCol;
            // single readable column: [qty]name ... $total [coin] @each
            String qty = l.qty > 1 ? "§7" + l.qty + "x " : "";
            int qtyW = fr.method_1727(Ui.strip(qty));
            // The name is fitted to the space left before the price column after the quantity
            // prefix and an 8-unit gap.
            ctx.method_27535(fr, class_2561.method_43470(qty + "§f" + Ui.fit(fr, l.item, priceX - nameX - qtyW - 8)),
                nameX, y + 1, 0xFFFFFFFF);
            if (unit > 0) {
                long total = unit * l.qty;
                String totS = "§f" + Coins.fmt(total);
                ctx.method_27535(fr, class_2561.method_43470(totS), priceX, y + 1, 0xFFFFFFFF);
                int x = priceX + fr.method_1727(Ui.strip(totS));
                drawCoin(ctx, x + 3, y, total);
                // The unit price sits 20 after the total's text, clearing the coin drawn at +3.
                if (l.qty > 1) ctx.method_27535(fr, class_2561.method_43470("§8@" + Coins.fmt(unit)), x + 20, y + 1, 0xFFFFFFFF);
            } else {
                ctx.method_27535(fr, class_2561.method_43470("§8" + Ui.fit(fr, "no price yet", cr - priceX - 2)), priceX, y + 1, 0xFFFFFFFF);
            }
        }
        // scroll hint
        if (maxScroll > 0) {
            // Example: 12 listings, scroll 3, 7 visible gives "4-10 / 12".
            String s = "§8" + (listScroll + 1) + "-" + Math.min(order.size(), listScroll + visible) + " / " + order.size() + "  ↕scroll";
            ctx.method_27535(field_22793, class_2561.method_43470(s), cr - field_22793.method_1727(s.replaceAll("§.","")) - 2, listTop - 12, 0xFFFFFFFF);
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // During tutorial step 6 every click is consumed; only the skip or done rectangles, in
        // screen pixels, end it.
        if (Tutorial.active() && Tutorial.step == 6) {
            if (Tutorial.hit(tutSkip, click.comp_4798(), click.comp_4799()) || Tutorial.hit(tutDone, click.comp_4798(), click.comp_4799()))
                Tutorial.finish();
            return true;
        }
        // The nav bar is tested with raw pixels, before the GUI conversion below.
        if (NavBar.click(click.comp_4798(), click.comp_4799(), this)) return true;
        // widgets live in scaled space; inputs arrive in raw pixels — convert before forwarding
        click = new class_11909(toGuiX(click.comp_4798()), toGuiY(click.comp_4799()), click.comp_4800());
        double cxp = click.comp_4798(), cyp = click.comp_4799();
        // chart: right-click resets zoom, left-drag pans while zoomed in
        if (cxp >= plotL && cxp <= plotR && cyp >= plotT && cyp <= plotB && plotR > plotL) {
            // Button 1 resets to the full span; button 0 starts a pan only when zoomed in, because
            // at full width there is nowhere to pan.
            if (click.method_74245() == 1) { zoomLo = 0; zoomHi = 1; StyledButton.playClick(); return true; }
            if (click.method_74245() == 0 && zoomHi - zoomLo < 0.999) { panning = true; panStartX = cxp; panStartLo = zoomLo; panStartHi = zoomHi; return true; }
        }
        // the small referral count in the footer: click copies the invite command
        if (refBox != null && cxp >= refBox[0] && cxp <= refBox[2] && cyp >= refBox[1] && cyp <= refBox[3] && field_22787 != null && field_22787.method_1548() != null) {
            field_22787.field_1774.method_1455("/referral " + field_22787.method_1548().method_1676());
            refCopiedAt = System.currentTimeMillis();
            return true;
        }
        // remove a listing (sold / handled)
        for (Object[] b : rmBoxes) {
            // Casts back the ints stored by drawHoldings; the removal is saved at once.
            if (cxp >= (int) b[0] && cxp <= (int) b[2] && cyp >= (int) b[1] && cyp <= (int) b[3]) {
                NetworthTracker.INSTANCE.data().listings.remove((NetworthData.Listing) b[4]);
                NetworthData.save();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double v) {
        double gmx = toGuiX(mx), gmy = toGuiY(my);
        // raw pixels converted to GUI space first
        if (gmy >= listTop - 4 && gmy <= listBot) { listScroll = Math.max(0, listScroll - (int) Math.signum(v)); return true; }
        // Zooms about the cursor: the time fraction under the mouse stays put while the window
        // shrinks to 82% (wheel up) or grows by 1/0.82, within widths 0.02..1.
        if (gmx >= plotL && gmx <= plotR && gmy >= plotT && gmy <= plotB && plotR > plotL) {
            double cursor = (gmx - plotL) / (plotR - plotL);
            double at = zoomLo + cursor * (zoomHi - zoomLo);
            double width = zoomHi - zoomLo;
            double nw = Math.max(0.02, Math.min(1.0, width * (v > 0 ? 0.82 : 1 / 0.82)));
            // Example: full view, cursor at mid-plot, wheel up gives at 0.5, width 0.82, lo 0.09,
            // so 0.09..0.91.
            double lo = at - cursor * nw;
            // Clamped so the window stays inside 0..1 without changing its width.
            lo = Math.max(0, Math.min(1 - nw, lo));
            zoomLo = lo; zoomHi = lo + nw;
            return true;
        }
        return super.method_25401(mx, my, h, v);
    }

    @Override public boolean method_25403(class_11909 click, double dx, double dy) {
        if (panning && plotR > plotL) {
            double width = panStartHi - panStartLo;
            // Converts drag distance in GUI units into a span fraction; dragging right shows
            // earlier times. Example: a 400-wide plot, width 0.5 and +100 units moves lo back by
            // 0.125.
            double lo = panStartLo - ((toGuiX(click.comp_4798()) - panStartX) / (plotR - plotL)) * width;
            lo = Math.max(0, Math.min(1 - width, lo));
            zoomLo = lo; zoomHi = lo + width; return true;
        }
        return super.method_25403(click, dx, dy);
    }
    /**
     * Releasing ends a pan and consumes that release.
     */
    @Override public boolean method_25406(class_11909 click) { if (panning) { panning = false; return true; } return super.method_25406(click); }

    // ---- coin glyph for a value -----------------------------------------
    private void drawCoin(class_332 ctx, int x, int y, long value) {
        // Draws a 15×15 sprite from a 32×32 texture, raised 4 units so it centres on a text line
        // drawn at y.
        ctx.method_25302(class_10799.field_56883, COIN_TEX[coinTier(value)],
                x, y - 4, 0f, 0f, 15, 15, 32, 32, 32, 32);
    }

    /**
     * Picks the sprite tier from value thresholds; negative values fall into tier 0 and 8,000,000
     * and above into tier 5.
     */
    private static int coinTier(long v) {
        if (v < 100_000L)   return 0;
        if (v < 500_000L)   return 1;
        if (v < 1_000_000L) return 2;
        if (v < 4_000_000L) return 3;
        if (v < 8_000_000L) return 4;
        return 5;
    }

    /**
     * Cuts strings over n characters to n − 1 characters plus "...", e.g. "abcdef" with n = 4
     * gives "abc...".
     */
    private String trim(String s, int n) {
        return s.length() <= n ? s : s.substring(0, n - 1) + "...";
    }
}
