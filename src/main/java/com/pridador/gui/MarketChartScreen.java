/*
 * Shows the price chart for one ticker. Layout is computed once from a fixed 420×292 panel, and
 * everything is drawn inside a matrix scaled around the screen centre. Mouse coordinates are
 * mapped back through toGuiX/toGuiY so that clicks and hover land on that unscaled layout. A
 * background HTTP request for the selected range fills the volatile series and stats fields. It
 * runs at setup, after a range button changes the range, and every 30 seconds from the tick
 * override, and a reply is applied only if the range it asked for is still selected. drawChart
 * resamples the series, smooths it, runs a Catmull-Rom spline through it and draws the line with a
 * hover tooltip.
 */
package com.pridador.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridador.Coins;
import com.pridador.MarketConfig;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.joml.Matrix3x2fStack;

/**
 * Per-item price chart.
 *
 * Layout:  heading strip (item icon + name + big price + Δ), a stats strip
 * (supply / orders / high / low / avg) and the chart card (Y labels + grid,
 * auto-ranged with padding so the curve never touches the borders).
 *
 * The hover tooltip shows only the price and the date under it; the line is
 * smoothed with a Catmull-Rom spline.
 *
 * The content is drawn inside one matrix push, scaled around the screen centre.
 */
@Environment(EnvType.CLIENT)
public class MarketChartScreen extends class_437 {

    /**
     * One client shared by every screen instance, with a 5 second connect timeout; each request
     * also sets its own 8 second timeout in fetch.
     */
    private static final HttpClient HTTP =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    /**
     * RANGES holds the query values and RANGE_LABELS the button text; the button loop indexes both
     * arrays with the same i, so they must stay the same length and order.
     */
    private static final String[] RANGES = {"1d", "7d", "30d", "all"};
    private static final String[] RANGE_LABELS = {"1D", "7D", "30D", "All"};

    /**
     * Green and red used for the change text and, when the config does not pin a line colour, for
     * the chart line.
     */
    private static final int C_UP   = 0xFF22E88A;
    private static final int C_DOWN = 0xFFFF556E;

    private final class_437 parent;
    private final String ticker;
    private String range = "7d";

    /**
     * Overwritten from the configured theme each time the layout is rebuilt, so these starting
     * values only apply before that.
     */
    private int C_ACCENT = 0xFF39D0FF, C_ACC_DIM = 0x5539D0FF;
    private int C_PANEL  = 0xFF070C18;

    private int px, py, pw, ph, cl, cr;
    private int boxL, boxR, boxTop, boxBot;   // the chart card
    /**
     * The plot is inset into the card: 44 px on the left for the Y labels, 10 px on top and 14 px
     * at the bottom for the time labels.
     */
    private int plotL, plotR, plotTop, plotBot;

    /**
     * uiScale fits the panel into a fraction of the screen, and effScale multiplies it by the
     * opening pop factor on each frame.
     */
    private double uiScale = 1.0;
    private double effScale = 1.0;

    private final long openedAt = System.currentTimeMillis();
    private long nextRefresh = 0;

    /**
     * Each entry is a [time, ask] pair, and askAt expects the pairs sorted by time. The fields are
     * written on the client thread through execute; a value of -1 in supply or orders means
     * unknown and is shown as a dash.
     */
    private volatile long[][] points = new long[0][];
    private volatile long ask = 0, supply = -1, orders = -1, high = 0, low = 0, avg = 0;
    private volatile long updated = 0;
    private volatile double chg = 0;
    /**
     * An empty status means the data is fine. A non-empty status is shown in the card when there
     * are fewer than two points, and in red in the footer otherwise.
     */
    private volatile String status = "Loading…";

    public MarketChartScreen(class_437 parent, String ticker) {
        super(class_2561.method_43470("Market · " + ticker));
        this.parent = parent;
        this.ticker = ticker;
    }

    @Override
    protected void method_25426() {
        int accent = MarketConfig.themeColor(MarketConfig.get().theme);
        C_ACCENT   = accent;
        // The dim accent keeps the RGB of the accent with alpha 0x55, and the panel colour is 14%
        // of the way from a dark base toward the accent.
        C_ACC_DIM  = (accent & 0x00FFFFFF) | 0x55000000;
        C_PANEL    = StyledButton.lerpColor(0xFF080D18, 0xFF000000 | (accent & 0x00FFFFFF), 0.14f);

        pw = 420;
        ph = 292;
        double frac = MarketConfig.guiFrac();
        // The scale fits the panel inside frac of both dimensions. For example, with 854×480 and
        // frac 0.9, the result is min(1.83, 1.48) = 1.48. Because the offsets are centred on the
        // unscaled size, scaling around the centre keeps the panel centred.
        uiScale = Math.min(field_22789 * frac / pw, field_22790 * frac / ph);
        px = (field_22789 - pw) / 2;
        py = (field_22790 - ph) / 2;
        cl = px + 14;
        cr = px + pw - 14;

        boxL = cl; boxR = cr;
        // The card runs from py+79 to py+246, which is 167 px tall; the range buttons at py+ph-40
        // sit just below it.
        boxTop = py + 79; boxBot = py + ph - 46;
        plotL = boxL + 44; plotR = boxR - 8;
        plotTop = boxTop + 10; plotBot = boxBot - 14;

        method_37063(new StyledButton(cr - 52, py + 7, 52, 16, Ui.label("Back", C_ACCENT), () -> {
            if (field_22787 != null) field_22787.method_1507(parent);
        }).accent(C_ACCENT));

        // Sits left of Back.
        method_37063(new StyledButton(cr - 52 - 84 - 4, py + 7, 84, 16,
                class_2561.method_43470("§fOpen /market"), this::openMarket).accent(C_ACCENT)
                .tooltip("§b§lThe server's own shop", "§7Runs /market and closes this screen"));

        int bw = 40;
        for (int i = 0; i < RANGES.length; i++) {
            String r = RANGES[i];
            method_37063(new StyledButton(cl + i * (bw + 4), py + ph - 40, bw, 16,
                    class_2561.method_43470((r.equals(range) ? "§l" : "§7") + RANGE_LABELS[i]),
                    r.equals(range), () -> {
                // Clicking the already-active range does nothing. Otherwise the old points are
                // cleared and status is reset before method_41843 runs, so stale data never shows
                // for the new range.
                if (!r.equals(range)) { range = r; status = "Loading…"; points = new long[0][]; method_41843(); }
            }).accent(C_ACCENT));
        }
        fetch();
    }

    private void openMarket() {
        // Without field_22787 or its player there is nothing to send the command through, so the
        // method returns early.
        if (field_22787 == null || field_22787.field_1724 == null) return;
        Venues.scannerHoldoff();
        OrdersNav.cancel();
        field_22787.field_1724.field_3944.method_45730("market");
        field_22787.method_1507(null);
    }

    private void fetch() {
        // The range is captured here so each callback can drop a reply that belongs to a range the
        // user has since left.
        String asked = range;
        String url = MarketConfig.apiBase() + "/api/market/series?ticker="
                + URLEncoder.encode(ticker, StandardCharsets.UTF_8) + "&range=" + range;
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(8))
                .header("ngrok-skip-browser-warning", "true")
                .header("X-Market-Key", MarketConfig.API_KEY)
                .header("X-User", MarketConfig.userName())
                .header("X-Token", MarketConfig.token())
                .GET().build();
        // The next refresh is scheduled before sending, so ticks don't start more requests while
        // this one is in flight, and a failed request waits the same 30 seconds.
        nextRefresh = System.currentTimeMillis() + 30_000;
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            if (field_22787 == null) return;
            // On a transport error or a non-200 reply, only the status message changes, and any
            // points already shown stay on screen.
            if (err != null || resp.statusCode() != 200) {
                field_22787.execute(() -> { if (asked.equals(range)) status = "Couldn't load — is the market up?"; });
                return;
            }
            try {
                JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                JsonArray arr = json.getAsJsonArray("points");
                // Each point must be a two-element [time, ask] array; any other shape throws and
                // ends up as "Bad data.".
                long[][] series = new long[arr.size()][2];
                for (int i = 0; i < arr.size(); i++) {
                    JsonArray pair = arr.get(i).getAsJsonArray();
                    series[i][0] = pair.get(0).getAsLong();
                    series[i][1] = pair.get(1).getAsLong();
                }
                field_22787.execute(() -> {
                    if (!asked.equals(range)) return; // a reply for a range left since
                    points = series;
                    ask    = json.get("ask").getAsLong();
                    // supply, orders and updated are optional, with defaults -1, -1 and 0; the
                    // remaining fields are read directly.
                    supply = json.has("supply") ? json.get("supply").getAsLong() : -1;
                    orders = json.has("orders") ? json.get("orders").getAsLong() : -1;
                    high   = json.get("high").getAsLong();
                    low    = json.get("low").getAsLong();
                    avg    = json.get("avg").getAsLong();
                    updated = json.has("updated") ? json.get("updated").getAsLong() : 0;
                    chg    = json.get("chg").getAsDouble();
                    // An empty series with a positive ask means only the current price is known;
                    // with no ask, nothing has been recorded.
                    status = series.length == 0
                            ? (ask > 0 ? "Only today's price so far — the line starts filling from now."
                                       : "No /market price recorded for this item yet.")
                            : "";
                });
            } catch (Exception e) {
                field_22787.execute(() -> { if (asked.equals(range)) status = "Bad data."; });
            }
        });
    }

    @Override
    public void method_25393() {
        // Polls from the tick override: once the current time reaches nextRefresh, fetch runs and
        // pushes nextRefresh 30 seconds ahead.
        if (System.currentTimeMillis() >= nextRefresh) fetch();
        super.method_25393();
    }

    /**
     * Undoes the centre scaling. For example, with field_22789 = 400, uiScale 2 and mouse x 300,
     * the result is (300−200)/2+200 = 250. These use uiScale, not the animated effScale.
     */
    private double toGuiX(double x) { return (x - field_22789 / 2.0) / uiScale + field_22789 / 2.0; }
    private double toGuiY(double y) { return (y - field_22790 / 2.0) / uiScale + field_22790 / 2.0; }

    @Override
    public void method_25419() { Ui.escBack(field_22787, parent); }

    @Override
    public boolean method_25402(class_11909 event, boolean doubled) {
        // NavBar sees the raw screen coordinates first; otherwise the event is rebuilt with mapped
        // coordinates and its third component is carried over unchanged.
        if (NavBar.click(event.comp_4798(), event.comp_4799(), this)) return true;
        double gx = toGuiX(event.comp_4798()), gy = toGuiY(event.comp_4799());
        return super.method_25402(new class_11909(gx, gy, event.comp_4800()), doubled);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        ThemeBg.draw(ctx, field_22789, field_22790);
        int mx = (int) Math.round(toGuiX(mouseX));
        int my = (int) Math.round(toGuiY(mouseY));

        Matrix3x2fStack pose = ctx.method_51448();
        float cxp = field_22789 / 2f, cyp = field_22790 / 2f;
        // The try/finally pops the matrix even if renderInner throws, so the pose stack stays
        // balanced. NavBar is drawn after the pop, outside the scale.
        effScale = uiScale * Ui.openPop(openedAt);
        pose.pushMatrix();
        pose.translate(cxp, cyp);
        pose.scale((float) effScale, (float) effScale);
        pose.translate(-cxp, -cyp);

        try {
            renderInner(ctx, mx, my, delta);
        } finally {
            pose.popMatrix();
        }

        NavBar.draw(ctx, field_22793, "market", field_22789, field_22790, px, py, pw, uiScale);
    }

    private void renderInner(class_332 ctx, int mx, int my, float delta) {
        Ui.panel(ctx, field_22793, px, py, pw, ph, C_PANEL, C_ACCENT, "✦ Market price", "§7server shop");

        /* Heading strip — icon · name · big price · Δ */
        ItemIcons.draw(ctx, ticker, cl, py + 37, 1f);
        ctx.method_27535(field_22793, class_2561.method_43470("§f" + Ui.fit(field_22793, ticker, 210)),
                cl + 20, py + 41, 0xFFFFFFFF);

        String price = ask > 0 ? Coins.fmt(ask) : "—";
        Matrix3x2fStack priceStack = ctx.method_51448();
        // The measured width is multiplied by 1.3 to match the scaled draw, so the big price ends
        // flush at cr.
        int priceW = (int) (field_22793.method_1727(price) * 1.3f);
        priceStack.pushMatrix();
        priceStack.translate(cr - priceW, py + 36f);
        priceStack.scale(1.3f, 1.3f);
        ctx.method_27535(field_22793, class_2561.method_43470("§e" + price), 0, 0, 0xFFFFFFFF);
        priceStack.popMatrix();
        // Locale.ROOT keeps the decimal point as '.'. For example, 2.5 becomes "▲ +2.50%" and
        // -1.234 becomes "▼ -1.23%"; zero counts as up.
        String chgS = (chg >= 0 ? "▲ +" : "▼ ") + String.format(Locale.ROOT, "%.2f", chg) + "%";
        int chgCol = chg >= 0 ? C_UP : C_DOWN;
        ctx.method_27535(field_22793, class_2561.method_43470(chgS),
                cr - field_22793.method_1727(chgS), py + 53, 0xFF000000 | (chgCol & 0x00FFFFFF));

        /* Stats strip */
        String strip = "§8on sale §f" + (supply < 0 ? "—" : String.valueOf(supply))
                + (orders > 0 ? " §8in §f" + orders + " §8orders" : "")
                + "   §8high §f" + (high > 0 ? Coins.fmt(high) : "—")
                + "   §8low §f" + (low > 0 ? Coins.fmt(low) : "—")
                + "   §8avg §f" + (avg > 0 ? Coins.fmt(avg) : "—");
        // An order count appears only when it is above zero, and a zero high, low or average shows
        // a dash. For example, supply 12 with 3 orders reads "on sale 12 in 3 orders".
        ctx.method_27535(field_22793, class_2561.method_43470(strip), cl, py + 65, 0xFFFFFFFF);

        /* Chart card */
        StyledButton.roundFill(ctx, boxL, boxTop, boxR - boxL, boxBot - boxTop, 0x66000000);
        StyledButton.roundBorder(ctx, boxL, boxTop, boxR - boxL, boxBot - boxTop, C_ACC_DIM);

        // The volatile field is read once, so the length check, drawChart and the footer all see
        // the same array even if a reply replaces it mid-frame.
        long[][] p = points;
        if (p.length < 2) {
            // With fewer than two points and an empty status, the only case left is a single
            // point.
            String s = status.isEmpty() ? "Not enough history yet — one point so far." : status;
            ctx.method_27534(field_22793, class_2561.method_43470("§8" + s),
                    (boxL + boxR) / 2, (boxTop + boxBot) / 2 - 4, 0xFFFFFFFF);
        } else {
            drawChart(ctx, p, mx, my);
        }

        /* Footer */
        String when = updated > 0 ? ago(System.currentTimeMillis() - updated) : "—";
        // A red status with a chart still visible means a later refresh failed or was bad while
        // the earlier points stayed; otherwise the footer shows the age of the last update.
        String foot = (p.length >= 2 && !status.isEmpty()) ? "§c" + status
                : "§8what /market charges · updated " + when;
        ctx.method_27535(field_22793, class_2561.method_43470(foot), cl, py + ph - 14, 0xFFFFFFFF);

        super.method_25394(ctx, mx, my, delta);
    }

    private void drawChart(class_332 ctx, long[][] p, int mx, int my) {
        long tMin = p[0][0], tMax = p[p.length - 1][0];
        // The series is sorted, so its first and last times bound it, and forcing a span of at
        // least 1 keeps later divisions off zero.
        if (tMax <= tMin) tMax = tMin + 1;

        // Auto-ranged with padding so the curve never touches the borders.
        long vMin = Long.MAX_VALUE, vMax = 0;
        for (long[] pt : p) { vMin = Math.min(vMin, pt[1]); vMax = Math.max(vMax, pt[1]); }
        // A flat series gets an artificial band. For example, all 100 gives vMin 95 and vMax 106.
        if (vMax == vMin) { vMin = Math.max(0, (long) (vMin * 0.95)); vMax = (long) (vMax * 1.05) + 1; }
        double span = Math.max(1, vMax - vMin);
        // The 12% padding keeps the curve off the card edges. For example, 1000..2000 gives pad
        // 120, lo 880 and hi 2120; lo is clamped at 0.
        double pad  = span * 0.12;
        double lo   = Math.max(0, vMin - pad);
        double hi   = vMax + pad;
        if (hi <= lo) hi = lo + 1;

        // Grid + Y labels.
        for (int i = 0; i <= 3; i++) {
            // There are four grid lines, at 0, 1/3, 2/3 and all of the plot height. Each label is
            // right-aligned 6 px left of plotL and measured without its colour code, since the
            // code takes no width.
            int y = plotBot - i * (plotBot - plotTop) / 3;
            ctx.method_25294(plotL, y, plotR, y + 1, 0x1EFFFFFF);
            long v = (long) (lo + (hi - lo) * i / 3.0);
            String lbl = "§7" + Coins.fmt(v);
            ctx.method_27535(field_22793, class_2561.method_43470(lbl),
                    plotL - 6 - field_22793.method_1727(Ui.strip(lbl)), y - 4, 0xFFFFFFFF);
        }

        // Sample the series at evenly spaced times (step interpolation), then
        // soften it with a 3-tap box average.
        int n = p.length;
        // Takes two samples per point, clamped to 80..240. For example, 10 points give 80 samples,
        // 50 give 100 and 500 give 240.
        int samples = Math.max(80, Math.min(240, n * 2));
        double[] gx = new double[samples];
        double[] gy = new double[samples];
        double[] raw = new double[samples];
        for (int i = 0; i < samples; i++) {
            // askAt gives step interpolation, so each sample holds the last known ask at that
            // time.
            raw[i] = askAt(p, tMin + (tMax - tMin) * i / (samples - 1));
        }
        for (int i = 0; i < samples; i++) {
            // A three-tap box average; the end samples have only one neighbour, so sample 0
            // becomes (raw[0]+raw[1])/2.
            double s = 0; int c = 0;
            for (int j = -1; j <= 1; j++) {
                int k = i + j;
                if (k >= 0 && k < samples) { s += raw[k]; c++; }
            }
            gx[i] = plotL + (double) (plotR - plotL) * i / (samples - 1);
            gy[i] = yAt(Math.round(s / c), lo, hi);
        }
        int[][] sp = spline(gx, gy, samples);
        int[] xs = sp[0], ys = sp[1];

        // The line — the config decides: preset (0) follows the
        // trend, any other value pins one color.
        int lc = MarketConfig.lineColorValue(MarketConfig.get().lineColor);
        // A line colour value of 0 means follow the trend: green when chg ≥ 0, red otherwise.
        int line = lc != 0 ? lc : (chg >= 0 ? C_UP : C_DOWN);
        polyline(ctx, xs, ys, xs.length, 0xFF000000 | (line & 0x00FFFFFF), 2);

        // Hover crosshair — the tooltip is price + date only.
        if (mx >= plotL && mx <= plotR && my >= plotTop - 6 && my <= plotBot + 6) {
            int hx = mx;
            long tc = tMin + (long) ((double) (mx - plotL) / (plotR - plotL) * (tMax - tMin));
            // Sit the dot on the actual spline so it glides along the curve.
            int hy = ys[ys.length - 1];
            for (int i = 1; i < xs.length; i++) {
                if (xs[i] >= mx) {
                    double segW = xs[i] - xs[i - 1];
                    double f = segW <= 0 ? 0 : (mx - xs[i - 1]) / segW;
                    hy = (int) Math.round(ys[i - 1] + (ys[i] - ys[i - 1]) * f);
                    break;
                }
            }
            // The spline can overshoot past plotTop or plotBot, so the dot is clamped back inside
            // the plot.
            hy = Math.max(plotTop, Math.min(plotBot, hy));
            ctx.method_25294(hx, plotTop, hx + 1, plotBot, 0x44FFFFFF);
            ctx.method_25294(hx - 2, hy - 2, hx + 3, hy + 3, 0xFF000000 | (line & 0x00FFFFFF));

            // The price shown is the raw step value at the hovered time, so it can differ slightly
            // from the height of the smoothed dot.
            String t1 = Coins.fmt(askAt(p, tc));
            String t2 = fmtTime(tc);
            int w = Math.max(field_22793.method_1727(t1), field_22793.method_1727(t2)) + 10;
            // The tooltip sits 8 px right of the cursor and is shifted left so it never passes
            // plotR; vertically it sits 24 px above the dot, but never above plotTop.
            int cxp = Math.min(hx + 8, plotR - w);
            int cyp = Math.max(plotTop, hy - 24);
            ctx.method_25294(cxp, cyp, cxp + w, cyp + 22, 0xE6000000);
            StyledButton.roundBorder(ctx, cxp, cyp, w, 22, C_ACC_DIM);
            ctx.method_27535(field_22793, class_2561.method_43470("§e" + t1), cxp + 5, cyp + 3, 0xFFFFFFFF);
            ctx.method_27535(field_22793, class_2561.method_43470("§8" + t2), cxp + 5, cyp + 12, 0xFFFFFFFF);
        }

        // Time labels under the plot.
        ctx.method_27535(field_22793, class_2561.method_43470("§8" + fmtTime(tMin)), plotL, plotBot + 3, 0xFFFFFFFF);
        String last = "§8" + fmtTime(tMax);
        ctx.method_27535(field_22793, class_2561.method_43470(last),
                plotR - field_22793.method_1727(Ui.strip(last)), plotBot + 3, 0xFFFFFFFF);
    }

    /** Latest ask at or before timestamp {@code t} from a time-sorted series. */
    private static long askAt(long[][] p, long t) {
        // Times before the first point return the first ask, and times after the last return the
        // last. This needs a non-empty series.
        if (t <= p[0][0]) return p[0][1];
        int lo = 0, hi = p.length - 1;
        if (t >= p[hi][0]) return p[hi][1];
        while (lo < hi) {                 // largest index with p[i].time <= t
            // Rounding the midpoint up keeps lo moving, so the loop ends. For example, with times
            // [10,20,30] and t=25, it returns p[1].
            int mid = (lo + hi + 1) >>> 1;
            if (p[mid][0] <= t) lo = mid; else hi = mid - 1;
        }
        return p[lo][1];
    }

    /**
     * Catmull-Rom spline through the points (endpoints doubled so the curve
     * spans the whole plot).
     */
    private static int[][] spline(double[] xs, double[] ys, int n) {
        final int STEPS = 14;
        // Each of the n−1 segments emits 14 points, plus the final point; 80 samples give 1107
        // points. Clamping i0 and i3 repeats the end points, so the first and last segments still
        // have four control points.
        int cap = Math.max(2, (n - 1) * STEPS + 1);
        int[] ox = new int[cap], oy = new int[cap];
        int k = 0;
        for (int i = 0; i < n - 1; i++) {
            int i0 = Math.max(0, i - 1), i1 = i, i2 = i + 1, i3 = Math.min(n - 1, i + 2);
            for (int s = 0; s < STEPS && k < cap; s++, k++) {
                double t = s / (double) STEPS;
                double t2 = t * t, t3 = t2 * t;
                ox[k] = (int) Math.round(0.5 * ((2 * xs[i1])
                        + (-xs[i0] + xs[i2]) * t
                        + (2 * xs[i0] - 5 * xs[i1] + 4 * xs[i2] - xs[i3]) * t2
                        + (-xs[i0] + 3 * xs[i1] - 3 * xs[i2] + xs[i3]) * t3));
                oy[k] = (int) Math.round(0.5 * ((2 * ys[i1])
                        + (-ys[i0] + ys[i2]) * t
                        + (2 * ys[i0] - 5 * ys[i1] + 4 * ys[i2] - ys[i3]) * t2
                        + (-ys[i0] + 3 * ys[i1] - 3 * ys[i2] + ys[i3]) * t3));
            }
        }
        // The loop never reaches t=1, so the last input point is appended to close the curve at
        // plotR.
        if (k < cap) { ox[k] = (int) Math.round(xs[n - 1]); oy[k] = (int) Math.round(ys[n - 1]); k++; }
        return new int[][]{Arrays.copyOf(ox, k), Arrays.copyOf(oy, k)};
    }

    private int xAt(long t, long tMin, long tMax) {
        return plotL + (int) Math.round((double) ((plotR - plotL) * (t - tMin)) / (tMax - tMin));
    }

    private int yAt(long v, double lo, double hi) {
        // Maps lo to plotBot and hi to plotTop, so larger values are drawn higher.
        return plotBot - (int) Math.round((plotBot - plotTop) * (v - lo) / (hi - lo));
    }

    /** Thick poly-line: one filled column per pixel, vertical run where x doesn't advance. */
    private void polyline(class_332 ctx, int[] xs, int[] ys, int n, int col, int th) {
        for (int i = 1; i < n; i++) {
            int ax = xs[i - 1], ay = ys[i - 1], bx = xs[i], by = ys[i];
            // When x does not advance, the segment is drawn as a vertical run from ay to by at ax.
            if (bx <= ax) {
                int yMin = Math.min(ay, by), yMax = Math.max(ay, by);
                ctx.method_25294(ax, yMin, ax + th, yMax + th, col);
                continue;
            }
            for (int x = ax; x <= bx; x++) {
                // Each column covers the line's y at x and at x+1, clamped to bx, so steep
                // segments leave no gaps; integer division truncates toward zero.
                int y0 = ay + (by - ay) * (x - ax) / (bx - ax);
                int y1 = ay + (by - ay) * (Math.min(bx, x + 1) - ax) / (bx - ax);
                int yMin = Math.min(y0, y1), yMax = Math.max(y0, y1);
                ctx.method_25294(x, yMin, x + th, yMax + th, col);
            }
        }
    }

    /** Formats {@code ts} with the config's time pattern (1d) or date-time pattern. */
    private String fmtTime(long ts) {
        // The "1d" range shows only the time; every other range uses the date-time pattern, in the
        // system time zone.
        boolean longRange = !range.equals("1d");
        DateTimeFormatter f = DateTimeFormatter
                .ofPattern(longRange ? MarketConfig.dateTimePattern() : MarketConfig.timePattern())
                .withZone(ZoneId.systemDefault());
        return f.format(Instant.ofEpochMilli(ts));
    }

    private static String ago(long ms) {
        // Negative ages are clamped to 0. For example, 89 s gives "89s ago", 90 s gives "1m ago",
        // 5400 s gives "1h ago" and 86400 s gives "1d ago".
        long s = Math.max(0, ms / 1000);
        if (s < 90) return s + "s ago";
        if (s < 5400) return (s / 60) + "m ago";
        if (s < 86400) return (s / 3600) + "h ago";
        return (s / 86400) + "d ago";
    }
}
