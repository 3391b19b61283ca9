package com.pridador.gui;

import com.pridador.MarketConfig;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** One compact pill-bar of page links, drawn above each page's panel so you can
 *  jump between sections in a click instead of bouncing back to the main menu.
 *  Each item rebuilds its screen on click. {@link #hits} is rebuilt each
 *  frame so the clickable spots track whatever layout this screen drew. */
@Environment(EnvType.CLIENT)
public final class NavBar {
    private NavBar() {}

    // Order = the right/left order you page through the sections.
    private static final String[] IDS = {"today", "stock", "market", "buy", "sell",
            "worth", "board", "shop", "style"};
    private static final String[] LABELS = {"Today", "Stock", "Market", "Buy", "Sell",
            "Worth", "Board", "Shop", "Style"};
    private static final String SEP = " \u00b7 ";

    private static final List<int[]> hits = new ArrayList<>(); // {x1,y1,x2,y2,idx}
    private static String hitsFor = null; // the screen id this frame's hits belong to — click() checks it
    // Underline glide — the current page's line eases to its new home
    // instead of teleporting.
    private static double ulX = -1, ulW = 0;
    private static long ulLast = System.currentTimeMillis();

    /** current = the caller's own screen id (or null) — that link renders in the
     *  accent colour and is unclickable. (px,py,pw) = the parent panel the bar tracks. */
    public static void draw(class_332 ctx, class_327 tr, String current,
            int screenW, int screenH, int px, int py, int pw, double uiScale) {
        // Hit boxes are rebuilt from scratch every frame, so a click only ever tests the boxes of
        // the most recently drawn layout.
        hits.clear();
        // Records which screen these boxes belong to (empty for a caller without an id); click()
        // refuses them when a different nav screen asks.
        hitsFor = current == null ? "" : current;
        int sepW = tr.method_1727(SEP);
        int total = 0;
        int[] w = new int[LABELS.length];
        for (int i = 0; i < LABELS.length; i++) { w[i] = tr.method_1727(LABELS[i]); total += w[i]; }
        // Separators sit only between labels, so nine labels add eight separator widths to the
        // total.
        total += (LABELS.length - 1) * sepW;

        int accent = MarketConfig.themeColor(MarketConfig.get().theme);
        int accentFull = 0xFF000000 | (accent & 0xFFFFFF);
        int accentSoft = 0x66000000 | (accent & 0xFFFFFF);

        // Centre on the scaled panel and sit just above its top edge, so the bar
        // follows the panel's zoom.
        double cx = screenW / 2.0, cy = screenH / 2.0;
        // Maps the panel's unscaled centre through the same scale-about-screen-centre the panel
        // uses. For example, with cx=200, a panel centre of 250 and uiScale 0.8, the result is
        // 200+50*0.8=240.
        int panelCx = (int) Math.round(cx + (px + pw / 2.0 - cx) * uiScale);
        int panelTop = (int) Math.round(cy + (py - cy) * uiScale);
        int x = panelCx - total / 2;
        // Clamps the bar so it keeps a 9px margin, matching the plate's 9px padding, inside both
        // screen edges; the left bound wins when the bar is wider than the screen.
        x = Math.max(9, Math.min(x, screenW - total - 9));
        // Keeps the bar at least 6px below the top, so the plate drawn from y-5 never leaves the
        // screen.
        int y = Math.max(6, panelTop - 17);

        // Dark plate + a thin accent line, so the bar reads as UI over any theme.
        ctx.method_25294(x - 9, y - 5, x + total + 9, y + 13, 0x99000000);
        // Drawn after the plate so the accent line sits on the plate's bottom edge.
        ctx.method_25294(x - 9, y + 13, x + total + 9, y + 14, accentSoft);

        // The current page's label is drawn in the accent colour and remembered
        // for the underline; every other label gets a click box.
        int curX = -1, curW = 0;
        for (int i = 0; i < LABELS.length; i++) {
            boolean cur = IDS[i].equals(current);
            if (cur) {
                ctx.method_27535(tr, class_2561.method_43470(LABELS[i]), x, y, accentFull);
                curX = x; curW = w[i];
            } else {
                ctx.method_27535(tr, class_2561.method_43470("\u00a7f" + LABELS[i]), x, y, 0xFFFFFFFF);
            }
            // The current page gets no click box, so clicking it can never reopen the same screen.
            if (!cur) {
                // The box is padded 2px on each side and spans the plate's full height, so clicks
                // just off the glyphs still count.
                hits.add(new int[]{x - 2, y - 5, x + w[i] + 2, y + 13, i});
            }
            x += w[i];
            if (i < LABELS.length - 1) { // no separator after the last label
                ctx.method_27535(tr, class_2561.method_43470("\u00a78" + SEP), x, y, 0xFFFFFFFF);
                x += sepW;
            }
        }

        // The underline glides to the current label.
        if (curX >= 0) {
            long now = System.currentTimeMillis();
            // dt is capped at 100ms so a long pause, or the first frame, snaps the underline at
            // most part of the way instead of jumping.
            double dt = Math.min(100, now - ulLast);
            ulLast = now;
            // This is frame-rate-independent exponential easing with a 70ms time constant. At
            // dt=16, k≈0.20, so about 20% of the remaining gap closes per frame.
            double k = 1 - Math.exp(-dt / 70.0);
            // The first draw starts the underline on the current label rather than gliding in from
            // x=0.
            if (ulX < 0) { ulX = curX; ulW = curW; }
            ulX += (curX - ulX) * k;
            ulW += (curW - ulW) * k;
            ctx.method_25294((int) Math.round(ulX), y + 9, (int) Math.round(ulX + ulW), y + 10, accentFull);
            ctx.method_25294((int) Math.round(ulX + 1), y + 10, (int) Math.round(ulX + ulW - 1), y + 11, accentSoft);
        }
    }

    /** true if gx,gy hit another page's link and we opened it. `from` is the current
     *  screen — same one draw() was given. */
    public static boolean click(double gx, double gy, class_437 from) {
        // hits belongs to the screen that DREW them. If we're on a different nav
        // screen, this frame's hits are leftover slots from whatever page drew last.
        String cur = idOf(from);
        // With no drawn hits, or hits drawn for a different nav screen, nothing counts. A non-nav
        // caller (cur null) still uses whatever hits are current.
        if (hitsFor == null || (cur != null && !hitsFor.equals(cur))) return false;
        for (int[] h : hits) {
            if (gx >= h[0] && gx <= h[2] && gy >= h[1] && gy <= h[3]) {
                open(h[4], from);
                return true;
            }
        }
        return false;
    }

    /** A screen that fails to build or open must not vanish with zero feedback:
     *  log the throwable and tell the player in chat. */
    private static void fail(Throwable t) {
        System.err.println("[pridador] nav screen failed to open: " + t);
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null)
            mc.field_1724.method_7353(class_2561.method_43470("\u00a7c[Market] That screen failed to open."
                    + " If the mod was just updated, fully restart your client."), false);
    }

    /** The screen id a Screen instance maps to (null for non-nav screens). */
    public static String idOf(class_437 s) {
        if (s instanceof TodayScreen) return "today";
        if (s instanceof StockScreen) return "stock";
        if (s instanceof MarketScreen) return "market";
        if (s instanceof BuyNowScreen) return "buy";
        if (s instanceof SellNowScreen) return "sell";
        if (s instanceof NetworthScreen) return "worth";
        if (s instanceof LeaderboardScreen) return "board";
        if (s instanceof ShopScreen) return "shop";
        if (s instanceof CustomizeScreen) return "style";
        return null;
    }

    /** Jump one page left/right of the given screen in nav order (+1/-1).
     *  Returns false at either end or on a non-nav screen. */
    public static boolean arrow(class_437 from, int dir) {
        String cur = idOf(from);
        if (cur == null) return false;
        int idx = -1;
        // idOf and IDS must use the same strings; an id missing from IDS falls through as false
        // here.
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(cur)) { idx = i; break; }
        if (idx < 0) return false;
        int next = idx + dir;
        // Movement stops at either end and never wraps around.
        if (next < 0 || next >= IDS.length) return false;
        open(next, from);
        return true;
    }

    private static void open(int i, class_437 from) {
        // The timestamp is taken before building, so it is set even when the page then fails to
        // open.
        Ui.navSwitchAt = System.currentTimeMillis(); // the page fade is for internal nav
        class_310 mc = class_310.method_1551();
        class_437 s;
        // Build first, so a page throwing in its constructor is reported instead
        // of its nav link silently doing nothing.
        try {
            s = switch (IDS[i]) {
                case "today" -> new TodayScreen(from);
                // Stock and Buy pages open with an empty second argument.
                case "stock" -> new StockScreen(from, "");
                case "market" -> new MarketScreen(from);
                case "buy" -> new BuyNowScreen(from, "");
                case "sell" -> new SellNowScreen(from);
                case "worth" -> new NetworthScreen(from);
                case "board" -> new LeaderboardScreen(from);
                case "shop" -> new ShopScreen(from);
                case "style" -> new CustomizeScreen(from);
                default -> null;
            };
        } catch (Throwable t) {
            fail(t);
            return;
        }
        // The screen switch is queued on the client thread, and errors there are reported through
        // fail() too.
        if (s != null) mc.execute(() -> {
            try {
                mc.method_1507(s);
            } catch (Throwable t) {
                fail(t);
            }
        });
    }
}
