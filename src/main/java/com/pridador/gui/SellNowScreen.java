/*
 * Shows held items that some venue will take, sorted by payout from highest to lowest, and sends
 * the player to the chosen venue on a click. refresh() merges NetworthTracker's sell-now rows with
 * holdings that Venues quotes. It also fills the bestVenue and bestPayout maps, keyed by
 * normalised item name, which payoutOf and the row drawing read. Drawing is scaled about the
 * window centre, so toGuiX and toGuiY undo that scale for mouse input. The scroll offset lastOff
 * is written during drawing and then read by click and hover hit-testing on the next event.
 */
package com.pridador.gui;

import com.pridador.Coins;
import com.pridador.MarketConfig;
import com.pridador.NetworthTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * "Sell It Now" screen. Lists held items that some venue will take, highest
 * payout first. Each row shows what you can sell and the best venue price;
 * clicking a row runs that venue's command.
 *
 * Rows are rebuilt every 10 ticks.
 */
@Environment(EnvType.CLIENT)
public class SellNowScreen extends class_437 {

    /**
     * Screen that both the Back button and Esc return to.
     */
    private final class_437 parent;

    private int C_ACCENT = 0xFF39D0FF, C_ACC_DIM = 0x5539D0FF;
    private int C_PANEL = 0xFF070C18;

    /**
     * Panel rectangle, content columns cl..cr and list band listTop..listBot, all in unscaled gui
     * space and recomputed on each setup.
     */
    private int px, py, pw, ph, cl, cr, listTop, listBot;
    private double uiScale = 1.0, effScale = 1.0;
    private final Ui.Scroll scroll = new Ui.Scroll();
    private final Ui.HoverFade hoverFade = new Ui.HoverFade();
    private final long openedAt = System.currentTimeMillis();
    /**
     * hover is a row index or -1, lastOff is the scroll offset in pixels, and tickCount drives the
     * periodic refresh.
     */
    private int hover = -1, lastOff = 0, tickCount = 0;
    private static final int ROW_H = 16;
    private List<NetworthTracker.SellRow> rows = List.of();

    public SellNowScreen(class_437 parent) { super(class_2561.method_43470("Sell It Now")); this.parent = parent; }

    @Override
    protected void method_25426() {
        // The dim accent keeps the theme RGB at alpha 0x55, and the panel colour is a 14% blend
        // from near-black toward the accent.
        int a = MarketConfig.themeColor(MarketConfig.get().theme); C_ACCENT = a; C_ACC_DIM = a & 0xFFFFFF | 0x55000000; C_PANEL = StyledButton.lerpColor(0xFF080D18, 0xFF000000 | a & 0xFFFFFF, 0.14f);
        pw = 420; ph = 320;
        double frac = MarketConfig.guiFrac();
        // Fits the fixed 420x320 panel into the config fraction of the window; for example, an
        // 840x480 window with frac 0.5 gives min(1.0, 0.75) = 0.75.
        uiScale = Math.min(field_22789 * frac / pw, field_22790 * frac / ph);
        px = (field_22789 - pw) / 2; py = (field_22790 - ph) / 2;
        cl = px + 14; cr = px + pw - 14; listTop = py + 56; listBot = py + ph - 34;
        // Snaps the list height to whole rows: 320-56-34 = 230 px gives 14 rows, so listBot =
        // listTop + 224, and there is never less than one row.
        listBot = listTop + Math.max(1, (listBot - listTop) / ROW_H) * ROW_H;
        method_37063(new StyledButton(cr - 76, py + 7, 76, 16, Ui.label("Back", C_ACCENT), () -> { if (field_22787 != null) field_22787.method_1507(parent); }).accent(C_ACCENT));
        // Venues.refresh() runs before the first row build, so refresh() queries venues after it.
        Venues.refresh();
        refresh();
    }

    /**
     * Both maps are cleared and rebuilt on each refresh; items with no venue get a payout entry
     * but no venue entry.
     */
    private final Map<String, Venues.Venue> bestVenue = new HashMap<>();
    private final Map<String, Long> bestPayout = new HashMap<>();

    private void refresh() {
        // Copied into a mutable list because held items are appended and the whole list is sorted
        // below.
        List<NetworthTracker.SellRow> r = new ArrayList<>(NetworthTracker.INSTANCE.sellNow(field_22787));
        // Add held items missing from the order list, as long as some venue quotes them.
        Set<String> seen = new HashSet<>();
        for (var row : r) seen.add(NetworthTracker.norm(row.item()));
        bestVenue.clear();
        bestPayout.clear();
        for (var e : NetworthTracker.INSTANCE.holdings(field_22787).entrySet()) {
            String k = NetworthTracker.norm(e.getKey());
            // seen.add returns false for a name already present, so a holding that matches a
            // sell-now row, or repeats under another spelling, is skipped.
            if (!seen.add(k)) continue;
            // No bid to compare against, so look the venues up with 0.
            List<Venues.Venue> vs = Venues.sell(e.getKey(), 0L);
            if (vs.isEmpty()) continue;
            int qty = e.getValue();
            // Synthetic row: qty and sellable both equal the held count, bid is 0 and total is top
            // price times qty, e.g. 5 held at 100 gives 500.
            r.add(new NetworthTracker.SellRow(e.getKey(), qty, qty, 0, vs.get(0).price() * qty, 0, 0));
        }
        // Best venue per item: instant venues pay for the sellable units, listings
        // for the whole stack. Items without a venue keep their row total.
        for (var row : r) {
            String k = NetworthTracker.norm(row.item());
            List<Venues.Venue> vs = Venues.sell(row.item(), row.bid());
            if (vs.isEmpty()) { bestPayout.put(k, row.total()); continue; }
            Venues.Venue best = vs.get(0);
            // For example, qty 10 with 4 sellable at price 50 pays 200 at an instant venue but 500
            // at a listing venue.
            int units = best.instant() ? row.sellable() : row.qty();
            bestVenue.put(k, best);
            bestPayout.put(k, best.price() * units);
        }
        // The arguments are swapped so the largest payout comes first.
        r.sort((x, y) -> Long.compare(payoutOf(y), payoutOf(x)));
        rows = r;
    }
    /**
     * Falls back to the row's own total when refresh() stored nothing for this name.
     */
    private long payoutOf(NetworthTracker.SellRow r) { Long p = bestPayout.get(NetworthTracker.norm(r.item())); return p == null ? r.total() : p; }

    /**
     * Rebuilds rows on every tenth tick, before the superclass tick runs.
     */
    @Override public void method_25393() { if (++tickCount % 10 == 0) refresh(); super.method_25393(); }

    /**
     * Inverts the render scale about the window centre; with width 800 and uiScale 0.5, x=300 maps
     * to (300-400)/0.5+400 = 200.
     */
    private double toGuiX(double x) { return (x - field_22789 / 2.0) / uiScale + field_22789 / 2.0; }
    private double toGuiY(double y) { return (y - field_22790 / 2.0) / uiScale + field_22790 / 2.0; }

    // Esc returns to the parent screen.
    @Override public void method_25419() { Ui.escBack(field_22787, parent); }

    @Override public boolean method_25402(class_11909 rc, boolean doubled) {
        // The nav bar is drawn after the scaled matrix is popped, so it gets raw coordinates.
        if (NavBar.click(rc.comp_4798(), rc.comp_4799(), this)) return true;
        double gx = toGuiX(rc.comp_4798()), gy = toGuiY(rc.comp_4799());
        if (gx >= cl && gx <= cr && gy >= listTop && gy <= listBot && !rows.isEmpty()) {
            // Uses the offset from the last frame; for example, gy = listTop+40 with lastOff 16
            // gives (40+16)/16 = row 3.
            int idx = (int) ((gy - listTop + lastOff) / ROW_H);
            if (idx >= 0 && idx < rows.size()) { goSell(rows.get(idx)); return true; }
        }
        // Passes gui-space coordinates on so the Back button is hit where it was drawn under
        // scaling.
        return super.method_25402(new class_11909(gx, gy, rc.comp_4800()), doubled);
    }

    /** Tells the player the best venue for this row, then runs that venue's command. */
    private void goSell(NetworthTracker.SellRow r) {
        // Needs the client, the player and its network handler; without them the click does
        // nothing.
        if (field_22787 == null || field_22787.field_1724 == null || field_22787.field_1724.field_3944 == null) return;
        // Venues are queried again with the row's bid, so the target can differ from the cached
        // bestVenue if quotes changed since the last refresh.
        List<Venues.Venue> options = Venues.sell(r.item(), r.bid());
        if (options.isEmpty()) return;
        Venues.Venue best = options.get(0);
        // An instant (bid/order) venue, if any — shown as a second line so the
        // price-only top option isn't hiding that you could actually sell now.
        Venues.Venue instant = null;
        for (Venues.Venue v : options) if (v.instant()) { instant = v; break; }
        String info = best.instant()
                ? "§b[Market] §7Sell §f" + r.item() + " §7now: §e" + best.label()
                        + " §7pays §a" + Coins.fmt(best.price()) + " §8(instant — deliver to the order)"
                : "§b[Market] §7Highest price for §f" + r.item() + "§7: §e" + best.label()
                        + " §7at §a" + Coins.fmt(best.price()) + " §8(you list it there and wait)";
        field_22787.field_1724.method_7353(class_2561.method_43470(info), false);
        // The second chat line appears only when the top option is a listing and some instant
        // venue also exists.
        if (!best.instant() && instant != null)
            field_22787.field_1724.method_7353(class_2561.method_43470(
                    "§8           or sell instantly: §7" + instant.label() + " §8pays §7" + Coins.fmt(instant.price())), false);
        String cmd = best.cmd();
        // The command is sent without its leading slash.
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        // For /orders, OrdersNav is told which item to look for, and any other command cancels its
        // pending navigation.
        Venues.scannerHoldoff();
        // For /orders, look for this item's order; otherwise cancel any pending order navigation.
        if (cmd.equals("orders")) OrdersNav.want(r.item(), "order"); else OrdersNav.cancel();
        field_22787.field_1724.field_3944.method_45730(cmd);
        // Closes this screen by setting no screen, so the command's result is not hidden behind
        // it.
        if (field_22787 != null) field_22787.method_1507(null);
    }

    @Override public boolean method_25401(double mx, double my, double h, double v) {
        double gmy = toGuiY(my), gmx = toGuiX(mx);
        if (gmx >= px && gmx <= px + pw && gmy >= py && gmy <= py + ph) {
            // The wheel works anywhere over the panel, not only over the list; each notch moves
            // two rows, and a positive v scrolls back up.
            scroll.byRows(-(int) Math.signum(v) * 2, ROW_H, rows.size(), listBot - listTop); return true;
        }
        return super.method_25401(mx, my, h, v);
    }

    @Override public boolean method_25404(class_11908 input) {
        // Each Down or Up press moves two rows.
        if (input.comp_4795() == GLFW.GLFW_KEY_DOWN) { scroll.byRows(2, ROW_H, rows.size(), listBot - listTop); return true; }
        if (input.comp_4795() == GLFW.GLFW_KEY_UP) { scroll.byRows(-2, ROW_H, rows.size(), listBot - listTop); return true; }
        return super.method_25404(input);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        ThemeBg.draw(ctx, field_22789, field_22790);
        int mx = (int) Math.round(toGuiX(mouseX)), my = (int) Math.round(toGuiY(mouseY));
        // Uses the previous frame's lastOff and can exceed the row count, which is why later uses
        // check hover < rows.size().
        hover = (mx >= cl && mx <= cr && my >= listTop && my <= listBot) ? (my - listTop + lastOff) / ROW_H : -1;

        Matrix3x2fStack m = ctx.method_51448();
        float cxp = field_22789 / 2f, cyp = field_22790 / 2f;
        // Combines the fit scale with the opening pop factor; hit-testing uses only uiScale.
        effScale = uiScale * Ui.openPop(openedAt);
        // Scales about the window centre, matching the inverse used in toGuiX and toGuiY.
        m.pushMatrix(); m.translate(cxp, cyp); m.scale((float) effScale, (float) effScale); m.translate(-cxp, -cyp);
        try {
            renderInner(ctx, mx, my, delta);
        } finally { m.popMatrix(); }
        NavBar.draw(ctx, field_22793, "sell", field_22789, field_22790, px, py, pw, uiScale);
    }

    private void renderInner(class_332 ctx, int mx, int my, float delta) {
        Ui.panel(ctx, field_22793, px, py, pw, ph, C_PANEL, C_ACCENT,
                "✦ Sell It Now", "§7click item = sell it");

        // Each early exit still calls super so widgets such as Back are drawn.
        if (!NetworthTracker.INSTANCE.onHome()) { center(ctx, "§8Only available on the Lifesteal server."); super.method_25394(ctx, mx, my, delta); return; }
        if (!NetworthTracker.INSTANCE.hasOrderData()) {
            // Five placeholder cards are shown while no buy-order data has arrived.
            for (int i = 0; i < 5; i++) Ui.shimmerCard(ctx, cl, listTop + i * 18, cr - cl, 14);
            ctx.method_27534(field_22793, class_2561.method_43470("§8fetching live buy orders…"), px + pw / 2, py + ph - 12, 0xFFFFFFFF);
            super.method_25394(ctx, mx, my, delta); return;
        }
        if (rows.isEmpty()) { center(ctx, "§8Nothing you're holding can be sold anywhere right now."); super.method_25394(ctx, mx, my, delta); return; }

        ctx.method_27535(field_22793, class_2561.method_43470("§8Item"), cl + 2, py + 36, 0xFFFFFFFF);
        ctx.method_27535(field_22793, class_2561.method_43470("§8Can sell"), cl + 168, py + 36, 0xFFFFFFFF);
        ctx.method_27535(field_22793, class_2561.method_43470("§8Best sell"), cl + 236, py + 36, 0xFFFFFFFF);
        ctx.method_27535(field_22793, class_2561.method_43470("§8Payout"), cr - field_22793.method_1727("Payout"), py + 36, 0xFFFFFFFF);

        int viewH = listBot - listTop;
        // Updates lastOff, which click and hover hit-testing read on later events.
        lastOff = scroll.tickRows(ROW_H, rows.size(), viewH);
        // Because listBot was already snapped to whole rows in setup, this equals listBot.
        int listViewBot = listTop + Math.max(1, viewH / ROW_H) * ROW_H; // whole rows only
        ctx.method_25294(cl - 2, listTop - 3, cr + 2, listTop - 2, 0x1AFFFFFF);
        // Rows are clipped to the list band until the matching call in the finally block.
        ctx.method_44379(cl - 3, listTop, cr + 3, listViewBot);
        try {
            // Starts at the first row that can reach the viewport instead of walking hidden rows.
            int first = Math.max(0, lastOff / ROW_H);
            for (int i = first; i < rows.size(); i++) {
                int y = listTop + i * ROW_H - lastOff;
                if (y >= listViewBot) break;
                NetworthTracker.SellRow r = rows.get(i);
                float hf = hoverFade.tick(i, i == hover);
                // Opacity by how much of the row sits inside the viewport.
                float vis = y < listTop ? Math.max(0f, 1 - (listTop - y) / (float) ROW_H)
                        : y + ROW_H > listViewBot ? Math.max(0f, (listViewBot - y) / (float) ROW_H) : 1f;
                int a = (int) (vis * 255f);
                // Rows that are almost fully scrolled out, with alpha 8 or less, are skipped
                // entirely.
                if (a <= 8) continue;
                int col = (a << 24) | 0xFFFFFF;
                // A hovered row gets an accent fill up to alpha 0x33; otherwise even rows get a
                // faint stripe.
                if (hf > 0.02f) StyledButton.roundFill(ctx, cl - 2, y - 1, cr - cl + 4, ROW_H - 1, ((int) (hf * 0x33) << 24) | (C_ACCENT & 0xFFFFFF));
                else if ((i & 1) == 0) ctx.method_25294(cl, y - 1, cr, y + ROW_H - 2, 0x14000000);

                ItemIcons.draw(ctx, r.item(), cl, y + 1, 0.75f);
                ctx.method_27535(field_22793, class_2561.method_43470((hf > 0.5f ? "§e" : "§f") + trim(r.item(), 22)), cl + 14, y + 3, col);
                // Shows "4/10" when only part of the stack is sellable, otherwise "x10".
                String have = r.sellable() < r.qty() ? "§a" + r.sellable() + "§8/" + r.qty() : "§ax" + r.sellable();
                ctx.method_27535(field_22793, class_2561.method_43470(have), cl + 168, y + 3, col);
                // Best sell price (the number you act on) and where you'd collect it.
                Venues.Venue ev = bestVenue.get(NetworthTracker.norm(r.item()));
                // Only /orders and /market have short tags; any other venue label is shown as AH.
                String where = ev == null ? "" : " §8" + ("/orders".equals(ev.label()) ? "ord" : "/market".equals(ev.label()) ? "mkt" : "AH");
                // With no venue, the row's bid is shown in dim grey instead.
                String priceCol = ev != null ? "§7" + Coins.fmt(ev.price()) + where : "§8" + Coins.fmt(r.bid());
                ctx.method_27535(field_22793, class_2561.method_43470(priceCol), cl + 236, y + 3, col);
                String tot = "§e" + Coins.fmt(payoutOf(r));
                // Strips the § codes before measuring so the right edge lines up with the Payout
                // header.
                ctx.method_27535(field_22793, class_2561.method_43470(tot), cr - field_22793.method_1727(tot.replaceAll("§.", "")), y + 3, col);
            }
        } finally { ctx.method_44380(); }
        Ui.scrollEdges(ctx, cl - 3, listTop, cr + 3, listViewBot, C_PANEL);

        // Totals every row at its own best payout, including rows scrolled out of view.
        long grand = 0; for (NetworthTracker.SellRow rr : rows) grand += payoutOf(rr);
        // Hovering a row previews its best venues; otherwise show the summed payout
        // of every row at its own best venue.
        if (hover >= 0 && hover < rows.size()) {
            NetworthTracker.SellRow hr = rows.get(hover);
            List<Venues.Venue> opts = Venues.sell(hr.item(), hr.bid());
            if (!opts.isEmpty()) {
                Venues.Venue b = opts.get(0);
                // Appends the runner-up venue when there is more than one option.
                String more = opts.size() > 1 ? " §8· then " + opts.get(1).label() + " " + Coins.fmt(opts.get(1).price()) : "";
                ctx.method_27535(field_22793, class_2561.method_43470((b.instant() ? "§7pays now: §e" : "§7top ask: §e") + b.label() + " §a" + Coins.fmt(b.price()) + more
                        + " §8— click to go"), cl, py + ph - 12, 0xFFFFFFFF);
            } else ctx.method_27535(field_22793, class_2561.method_43470("§8no live venue for this right now"), cl, py + ph - 12, 0xFFFFFFFF);
        } else {
            ctx.method_27535(field_22793, class_2561.method_43470("§7Sell everything: §e" + Coins.fmt(grand) + " §8(" + rows.size() + " item" + (rows.size() == 1 ? "" : "s") + ")"),
                    cl, py + ph - 12, 0xFFFFFFFF);
        }
        // Scroll position indicator so you know how much more there is.
        int maxScroll = Math.max(0, rows.size() * ROW_H - viewH);
        if (maxScroll > 0) {
            // For example, lastOff 32, viewH 224 and 30 rows display "3-16 / 30"; lastVis counts
            // rows that end within the view.
            int firstVis = lastOff / ROW_H + 1;
            int lastVis = Math.min(rows.size(), (lastOff + viewH) / ROW_H);
            String s = "§8" + firstVis + "-" + lastVis + " / " + rows.size() + " ↕";
            ctx.method_27535(field_22793, class_2561.method_43470(s), cr - field_22793.method_1727(s.replaceAll("§.", "")), py + ph - 12, 0xFFFFFFFF);
        }
        super.method_25394(ctx, mx, my, delta);
    }

    private void center(class_332 ctx, String s) { ctx.method_27534(field_22793, class_2561.method_43470(s), px + pw / 2, py + ph / 2, 0xFFFFFFFF); }

    /**
     * Keeps n-1 characters plus an ellipsis, so n=22 shows 21 characters and then "…".
     */
    private static String trim(String s, int n) { return s.length() <= n ? s : s.substring(0, n - 1) + "…"; }
}
