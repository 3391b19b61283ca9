/*
 * Shows the player's day on one 420 by 320 panel: net worth now, its change since local midnight,
 * counts of today's buys and sells, all-time profit and spend totals, and a scrollable list of
 * today's trades. method_25426 fixes the layout once in unscaled panel coordinates. method_25394
 * draws it under a scale about the screen centre. The click and wheel handlers map the mouse back
 * through the same centre with toGuiX and toGuiY. Each frame renderInner rebuilds today's trades
 * from NetworthTracker data and stores them in today, so the wheel and arrow-key handlers size
 * their scrolling by the list drawn last frame. Away from the home server only a notice is drawn.
 */
package com.pridador.gui;

import com.pridador.Coins;
import com.pridador.MarketConfig;
import com.pridador.NetworthData;
import com.pridador.NetworthTracker;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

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
 * "Today" — the day at a glance: net worth and its change since local midnight,
 * today's trades (bought and sold) and the account's profit and spend totals.
 * Everything shown is what the client already records.
 */
@Environment(EnvType.CLIENT)
public class TodayScreen extends class_437 {

    /**
     * The screen returned to by the Back button and by method_25419.
     */
    private final class_437 parent;

    /**
     * Start values that method_25426 overwrites from the configured theme before anything is
     * drawn.
     */
    private int C_ACCENT = 0xFF39D0FF;
    private int C_PANEL = 0xFF070C18;

    /**
     * Panel origin and size, content left and right edges, and the list's top and bottom, all in
     * unscaled panel coordinates.
     */
    private int px, py, pw, ph, cl, cr, listTop, listBot;
    private double uiScale = 1.0, effScale = 1.0;
    private final Ui.Scroll scroll = new Ui.Scroll();
    /**
     * The open time, passed to Ui.openPop each frame to get a time-based factor on the draw scale.
     */
    private final long openedAt = System.currentTimeMillis();
    private int lastOff = 0;
    private static final int ROW_H = 14;
    /**
     * Starts empty so the scroll handlers have a size of 0 before the first frame.
     */
    private List<NetworthData.Trade> today = List.of();
    private DateTimeFormatter fTime;

    public TodayScreen(class_437 parent) { super(class_2561.method_43470("Today")); this.parent = parent; }

    @Override
    protected void method_25426() {
        // The panel colour is the dark base blended 14% toward the accent, with the accent's alpha
        // forced to opaque.
        int a = MarketConfig.themeColor(MarketConfig.get().theme); C_ACCENT = a; C_PANEL = StyledButton.lerpColor(0xFF080D18, 0xFF000000 | a & 0xFFFFFF, 0.14f);
        pw = 420; ph = 320;
        double frac = MarketConfig.guiFrac();
        // Takes the smaller ratio so the scaled panel fits both field_22789 and field_22790. For
        // example, at 960 by 540 with frac 0.8: 960*0.8/420 is about 1.83 and 540*0.8/320 is 1.35,
        // so uiScale is 1.35.
        uiScale = Math.min(field_22789 * frac / pw, field_22790 * frac / ph);
        px = (field_22789 - pw) / 2; py = (field_22790 - ph) / 2;
        cl = px + 14; cr = px + pw - 14; listTop = py + 128; listBot = py + ph - 20;
        // Shortens the list to whole rows so no partly shown row hangs at the bottom. 320-20-128
        // gives 172 pixels, 172/14 is 12 rows, so listBot becomes listTop+168. At least one row is
        // kept.
        listBot = listTop + Math.max(1, (listBot - listTop) / ROW_H) * ROW_H;
        fTime = DateTimeFormatter.ofPattern(MarketConfig.timePattern()).withZone(ZoneId.systemDefault());
        // The Back button is right-aligned at cr on the title row and switches to parent only when
        // field_22787 is set.
        method_37063(new StyledButton(cr - 76, py + 7, 76, 16, Ui.label("Back", C_ACCENT), () -> { if (field_22787 != null) field_22787.method_1507(parent); }).accent(C_ACCENT));
    }

    /** Local midnight of the current day, in epoch milliseconds. */
    private static long midnight() { return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(); }

    /**
     * Inverse of the render scale about the centre. With width 960 and uiScale 1.5, x=600 maps to
     * (600-480)/1.5+480 = 560.
     */
    private double toGuiX(double x) { return (x - field_22789 / 2.0) / uiScale + field_22789 / 2.0; }
    private double toGuiY(double y) { return (y - field_22790 / 2.0) / uiScale + field_22790 / 2.0; }

    /**
     * Leaving goes through Ui.escBack to parent, the same target as the Back button.
     */
    @Override public void method_25419() { Ui.escBack(field_22787, parent); }

    @Override public boolean method_25402(class_11909 rc, boolean doubled) {
        // NavBar sees raw coordinates because it is drawn outside the scale. Everything else gets
        // panel coordinates.
        if (NavBar.click(rc.comp_4798(), rc.comp_4799(), this)) return true;
        return super.method_25402(new class_11909(toGuiX(rc.comp_4798()), toGuiY(rc.comp_4799()), rc.comp_4800()), doubled);
    }

    @Override public boolean method_25401(double mx, double my, double h, double v) {
        double gmy = toGuiY(my), gmx = toGuiX(mx);
        if (gmx >= px && gmx <= px + pw && gmy >= py && gmy <= py + ph) {
            // Only while the pointer is over the panel. One wheel notch moves two rows against the
            // wheel sign, so v > 0 scrolls up by 2 rows.
            scroll.byRows(-(int) Math.signum(v) * 2, ROW_H, today.size(), listBot - listTop); return true;
        }
        return super.method_25401(mx, my, h, v);
    }

    @Override public boolean method_25404(class_11908 input) {
        // Arrow keys scroll two rows, with the same bounds as the wheel: today's size and the list
        // height.
        if (input.comp_4795() == GLFW.GLFW_KEY_DOWN) { scroll.byRows(2, ROW_H, today.size(), listBot - listTop); return true; }
        if (input.comp_4795() == GLFW.GLFW_KEY_UP) { scroll.byRows(-2, ROW_H, today.size(), listBot - listTop); return true; }
        return super.method_25404(input);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        ThemeBg.draw(ctx, field_22789, field_22790);
        // Pointer position converted once, so hover checks inside renderInner compare against
        // panel coordinates.
        int mx = (int) Math.round(toGuiX(mouseX)), my = (int) Math.round(toGuiY(mouseY));
        Matrix3x2fStack m = ctx.method_51448();
        float cxp = field_22789 / 2f, cyp = field_22790 / 2f;
        effScale = uiScale * Ui.openPop(openedAt);
        // Scales about the centre: move the centre to the origin, scale, and move back. The pop in
        // finally keeps the stack balanced if drawing throws.
        m.pushMatrix(); m.translate(cxp, cyp); m.scale((float) effScale, (float) effScale); m.translate(-cxp, -cyp);
        try {
            renderInner(ctx, mx, my, delta);
        } finally { m.popMatrix(); }
        // Drawn after the pop, so the bar is not scaled by the open factor. It gets uiScale and
        // the panel rectangle to place itself.
        NavBar.draw(ctx, field_22793, "today", field_22789, field_22790, px, py, pw, uiScale);
    }

    private void renderInner(class_332 ctx, int mx, int my, float delta) {
        Ui.panel(ctx, field_22793, px, py, pw, ph, C_PANEL, C_ACCENT, "✦ Today", "§7your day at a glance");

        // Off the home server (or with no field_22787) only the two notice lines and the
        // superclass draw run. No tracker data is read.
        if (field_22787 == null || !NetworthTracker.isHomeServer(field_22787)) {
            ctx.method_27534(field_22793, class_2561.method_43470("§7Today is only available on §flifesteal.net"),
                px + pw / 2, py + ph / 2 - 10, 0xFFFFFFFF);
            ctx.method_27534(field_22793, class_2561.method_43470("§8Join the server to see your day at a glance."),
                px + pw / 2, py + ph / 2 + 4, 0xFFFFFFFF);
            super.method_25394(ctx, mx, my, delta);
            return;
        }

        NetworthTracker t = NetworthTracker.INSTANCE;
        NetworthData d = t.data();
        long since = midnight();
        long net = t.netWorth();

        // ---- net worth now
        ctx.method_27535(field_22793, class_2561.method_43470("§7Net worth"), cl, py + 38, 0xFFFFFFFF);
        // The big number is Ui.counter's value for the key "today.net", not net directly, then
        // formatted. It is drawn at double scale with its own push and pop.
        String big = Coins.fmt(Ui.counter("today.net", net));
        Matrix3x2fStack m = ctx.method_51448();
        m.pushMatrix(); m.translate(cl, py + 50); m.scale(2.0f, 2.0f);
        ctx.method_27535(field_22793, class_2561.method_43470("§f" + big), 0, 0, 0xFFFFFFFF);
        m.popMatrix();

        // ---- change since midnight: from the last snapshot before midnight, else the first one today
        NetworthData.Snap base = null;
        // Relies on history being in ascending time order. The last snapshot before midnight wins,
        // and the loop stops at the first one at or after midnight, which is used only if none
        // came before. Example: snapshots at 23:00 yesterday and 08:00 today give the 23:00 one.
        // An empty history leaves base null.
        for (NetworthData.Snap s : d.history) {
            if (s.t < since) base = s;
            else { if (base == null) base = s; break; }
        }
        if (base != null) {
            long dv = net - base.value;
            // A zero base gives 0% rather than dividing by zero. Base 1000 and net 1250 give dv
            // 250 and 25.0, shown as "+250 (+25.0%)" before formatting. A loss gets its minus sign
            // from String.format, so only gains add "+".
            double pct = base.value == 0 ? 0 : (100.0 * dv / base.value);
            String col = dv > 0 ? "§a" : dv < 0 ? "§c" : "§7";
            String sign = dv > 0 ? "+" : dv < 0 ? "-" : "";
            ctx.method_27535(field_22793, class_2561.method_43470(col + sign + Coins.fmt(Math.abs(dv))
                + " (" + (dv > 0 ? "+" : "") + String.format(java.util.Locale.ROOT, "%.1f", pct) + "%) §8since midnight"), cl, py + 72, 0xFFFFFFFF);
        } else {
            ctx.method_27535(field_22793, class_2561.method_43470("§8no history since midnight yet"), cl, py + 72, 0xFFFFFFFF);
        }

        // ---- today's trades, newest first
        List<NetworthData.Trade> tl = new ArrayList<>();
        // a trade keeps its unit price only (NetworthTracker divides by the quantity), so no coin sums here
        int bought = 0, sold = 0;
        // Assumes trades are stored oldest first. Inserting each of today's trades at index 0
        // reverses them to newest first. Earlier trades are skipped rather than ending the loop.
        for (NetworthData.Trade tr : d.trades) {
            if (tr.t < since) continue;
            tl.add(0, tr);
            if (tr.buy) bought++; else sold++;
        }
        // Published for the scroll handlers, which run between frames.
        today = tl;

        // ---- stats (right column)
        int sx = cr - 170;
        // Counts cover today only. The two totals below are the account's all-time sums, as the
        // note under them says.
        stat(ctx, sx, py + 38, "§7Bought today", "§c" + bought);
        stat(ctx, sx, py + 50, "§7Sold today", "§a" + sold);
        stat(ctx, sx, py + 66, "§7Realized profit", "§a" + Coins.fmt(d.realizedProfit));
        stat(ctx, sx, py + 78, "§7Spent", "§c" + Coins.fmt(d.spent));
        ctx.method_27535(field_22793, class_2561.method_43470("§8totals: all time"), sx, py + 90, 0xFFFFFFFF);

        // ---- trade list
        Ui.sectionHead(ctx, field_22793, cl, py + 108, cr, "§fToday's trades", "§8" + tl.size() + " trade" + (tl.size() == 1 ? "" : "s"), C_ACCENT);
        // With no trades today, the list, its scroll and its edges are skipped, but the superclass
        // draw still runs.
        if (tl.isEmpty()) {
            ctx.method_27534(field_22793, class_2561.method_43470("§8No trades recorded today."), px + pw / 2, listTop + 20, 0xFFFFFFFF);
            super.method_25394(ctx, mx, my, delta);
            return;
        }
        int viewH = listBot - listTop;
        // The offset clamps to the row count and view height. lastOff keeps it for this frame's
        // row placement.
        lastOff = scroll.tickRows(ROW_H, tl.size(), viewH);
        ctx.method_44379(cl - 3, listTop, cr + 3, listBot);
        try {
            // Rows wholly above the view are skipped. With lastOff 30: first is 2, and its y is
            // listTop+28-30, two pixels above the top, so it is cut by the region set just above.
            int first = Math.max(0, lastOff / ROW_H);
            for (int i = first; i < tl.size(); i++) {
                int y = listTop + i * ROW_H - lastOff;
                // Rows below the view end the loop.
                if (y >= listBot) break;
                NetworthData.Trade tr = tl.get(i);
                // Stripes follow the absolute row index, so a stripe stays with its trade while
                // scrolling.
                if ((i & 1) == 0) ctx.method_25294(cl, y - 1, cr, y + ROW_H - 2, 0x14000000);
                ctx.method_27535(field_22793, class_2561.method_43470("§8" + fTime.format(java.time.Instant.ofEpochMilli(tr.t))), cl + 2, y + 2, 0xFFFFFFFF);
                ctx.method_27535(field_22793, class_2561.method_43470(tr.buy ? "§cBought" : "§aSold"), cl + 60, y + 2, 0xFFFFFFFF);
                ItemIcons.draw(ctx, tr.item, cl + 104, y, 0.75f);
                ctx.method_27535(field_22793, class_2561.method_43470("§f" + Ui.fit(field_22793, tr.item, 180)), cl + 118, y + 2, 0xFFFFFFFF);
                String p = "§e" + Coins.fmt(tr.price) + " §8each";
                // Formatting codes are stripped before measuring, since they take no width, so the
                // price ends flush at cr. stat does the same.
                ctx.method_27535(field_22793, class_2561.method_43470(p), cr - field_22793.method_1727(p.replaceAll("§.", "")), y + 2, 0xFFFFFFFF);
            }
        } finally { ctx.method_44380(); }
        // Ui.scrollEdges is drawn over the list edges in the panel colour, after method_44380 has
        // run.
        Ui.scrollEdges(ctx, cl - 3, listTop, cr + 3, listBot, C_PANEL);
        super.method_25394(ctx, mx, my, delta);
    }

    /** A label with its value right-aligned at the content edge. */
    private void stat(class_332 ctx, int x, int y, String label, String value) {
        ctx.method_27535(field_22793, class_2561.method_43470(label), x, y, 0xFFFFFFFF);
        ctx.method_27535(field_22793, class_2561.method_43470(value), cr - field_22793.method_1727(value.replaceAll("§.", "")), y, 0xFFFFFFFF);
    }
}
