/*
 * Shows a scaled panel listing every item whose name contains the search text, paired with the
 * first venue Venues.buy returns for it, and sends that venue's command when a row is clicked.
 * method_25426 lays out the panel in unscaled coordinates, and refresh rebuilds the rows there, on
 * each search change and on every tenth tick. Rendering scales the panel about the screen centre,
 * so mouse input is mapped back with toGuiX and toGuiY before hit-testing. Each frame stores the
 * scroll offset in lastOff, which the click handler uses to turn a y position into a row index.
 */
package com.pridador.gui;

import com.pridador.Coins;
import com.pridador.MarketConfig;
import com.pridador.NetworthTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * "Buy It Now" screen, the mirror of {@link SellNowScreen}. Lists the known items
 * matching the search with their cheapest venue, cheapest first; clicking a row
 * runs that venue's command.
 *
 * Rows are rebuilt every 10 ticks and on each search change.
 */
@Environment(EnvType.CLIENT)
public class BuyNowScreen extends class_437 {

    /** One item with its cheapest buy venue. */
    private record Row(String item, Venues.Venue best) {}

    /**
     * Screen reopened by the Back button and by Escape.
     */
    private final class_437 parent;
    /**
     * Trimmed search text; never null, since both the constructor and the search listener turn
     * null into an empty string.
     */
    private String query;

    private int C_ACCENT = 0xFF39D0FF, C_ACC_DIM = 0x5539D0FF;
    private int C_PANEL = 0xFF070C18;

    /**
     * Panel geometry in unscaled units: panel origin and size, content left and right edges, and
     * the list's top and bottom.
     */
    private int px, py, pw, ph, cl, cr, listTop, listBot;
    /**
     * uiScale fits the panel into the window; effScale is uiScale times the opening animation
     * factor for the current frame.
     */
    private double uiScale = 1.0, effScale = 1.0;
    private final Ui.Scroll scroll = new Ui.Scroll();
    private final Ui.HoverFade hoverFade = new Ui.HoverFade();
    private final long openedAt = System.currentTimeMillis();
    /**
     * hover is the row under the mouse or -1; lastOff is the scroll offset in pixels from the
     * latest frame, which clicks need; tickCount paces the periodic refresh.
     */
    private int hover = -1, lastOff = 0, tickCount = 0;
    private static final int ROW_H = 16;
    /**
     * Replaced as a whole by refresh and never changed in place, so a frame or a click always
     * works on one complete list.
     */
    private List<Row> rows = List.of();
    private class_342 search;

    public BuyNowScreen(class_437 parent, String query) {
        super(class_2561.method_43470("Buy It Now"));
        this.parent = parent;
        this.query = query == null ? "" : query.trim();
    }

    @Override
    protected void method_25426() {
        // The accent comes from the configured theme; the dim variant keeps its RGB with alpha
        // 0x55, and the panel colour is a dark base moved 14% toward the accent.
        int a = MarketConfig.themeColor(MarketConfig.get().theme); C_ACCENT = a; C_ACC_DIM = a & 0xFFFFFF | 0x55000000; C_PANEL = StyledButton.lerpColor(0xFF080D18, 0xFF000000 | a & 0xFFFFFF, 0.14f);
        pw = 420; ph = 320;
        double frac = MarketConfig.guiFrac();
        // The smaller of the two ratios makes the whole panel fit inside that fraction of the
        // window. For a 960x540 window and frac 0.8: 960*0.8/420 is about 1.83 and 540*0.8/320 is
        // 1.35, so uiScale is 1.35.
        uiScale = Math.min(field_22789 * frac / pw, field_22790 * frac / ph);
        // Centred in unscaled coordinates; because scaling happens about the screen centre, the
        // panel stays centred at any scale.
        px = (field_22789 - pw) / 2; py = (field_22790 - ph) / 2;
        cl = px + 14; cr = px + pw - 14; listTop = py + 72; listBot = py + ph - 34;
        // Shortens the list to a whole number of rows, at least one. With ph 320 the raw height is
        // 286 - 72 = 214, which holds 13 rows, so listBot becomes listTop + 208.
        listBot = listTop + Math.max(1, (listBot - listTop) / ROW_H) * ROW_H;
        method_37063(new StyledButton(cr - 76, py + 7, 76, 16, Ui.label("Back", C_ACCENT), () -> { if (field_22787 != null) field_22787.method_1507(parent); }).accent(C_ACCENT));
        search = new class_342(field_22793, cl, py + 36, 160, 16, class_2561.method_43470("search items"));
        search.method_47404(class_2561.method_43470("§8search items…"));
        search.method_1880(48);
        // The text is set before the listener is attached, so prefilling does not trigger a
        // refresh; refresh runs explicitly below.
        search.method_1852(query);
        // Each change of the search refilters and restarts the list at the top.
        search.method_1863(s -> { query = s == null ? "" : s.trim(); scroll.reset(); refresh(); });
        method_37063(search);
        // Builds rows at once from whatever Venues holds; if it is not ready yet, rows stay empty
        // until a later tick refresh.
        Venues.refresh();
        refresh();
    }

    /** Known items containing the search text, each with its cheapest venue; items no venue sells are left out. */
    private void refresh() {
        List<Row> r = new ArrayList<>();
        if (Venues.ready()) {
            String q = query.toLowerCase(Locale.ROOT);
            for (String name : Venues.allNames()) {
                // An empty query matches every name; matching uses the root locale so the user's
                // locale cannot change the result.
                if (!q.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(q)) continue;
                List<Venues.Venue> vs = Venues.buy(name);
                if (vs.isEmpty()) continue;
                r.add(new Row(name, vs.get(0)));
            }
        }
        // Cheapest first, so the first row is the cheapest venue for anything matching.
        r.sort((x, y) -> Long.compare(x.best().price(), y.best().price()));
        rows = r;
    }

    /**
     * Every tenth tick reloads venues and rebuilds rows so prices move while the screen is open;
     * scroll is not reset here, unlike on a search change.
     */
    @Override public void method_25393() { if (++tickCount % 10 == 0) { Venues.refresh(); refresh(); } super.method_25393(); }

    /**
     * Inverse of the render scaling about the screen centre, mapping a screen position into panel
     * coordinates. With width 960 and uiScale 1.5, x 780 becomes (780-480)/1.5+480 = 680. It uses
     * uiScale, not effScale, so hits during the opening animation land where the panel ends up.
     */
    private double toGuiX(double x) { return (x - field_22789 / 2.0) / uiScale + field_22789 / 2.0; }
    private double toGuiY(double y) { return (y - field_22790 / 2.0) / uiScale + field_22790 / 2.0; }

    @Override public void method_25419() { Ui.escBack(field_22787, parent); }

    /**
     * The page bar is drawn unscaled, so it is tested with raw screen coordinates before any
     * conversion.
     */
    @Override public boolean method_25402(class_11909 rc, boolean doubled) {
        if (NavBar.click(rc.comp_4798(), rc.comp_4799(), this)) return true;
        double gx = toGuiX(rc.comp_4798()), gy = toGuiY(rc.comp_4799());
        if (gx >= cl && gx <= cr && gy >= listTop && gy <= listBot && !rows.isEmpty()) {
            // Row index from the scrolled y. For gy = listTop + 40 with lastOff 32: (40+32)/16 =
            // 4, the fifth row.
            int idx = (int) ((gy - listTop + lastOff) / ROW_H);
            if (idx >= 0 && idx < rows.size()) { goBuy(rows.get(idx)); return true; }
        }
        // Children were laid out in panel coordinates, so the event is passed on with converted
        // positions to match where they appear.
        return super.method_25402(new class_11909(gx, gy, rc.comp_4800()), doubled);
    }

    /** Tells the player the cheapest venue for this row, then runs that venue's command. */
    private void goBuy(Row r) {
        // Sending needs a player and its network handler; without them the click does nothing.
        if (field_22787 == null || field_22787.field_1724 == null || field_22787.field_1724.field_3944 == null) return;
        // Looked up again on click so the command matches current quotes.
        List<Venues.Venue> options = Venues.buy(r.item());
        // If the item has no venue by now, the click is ignored and the screen stays open.
        if (options.isEmpty()) return;
        Venues.Venue best = options.get(0);
        field_22787.field_1724.method_7353(class_2561.method_43470("§b[Market] §7Cheapest §f" + r.item() + "§7: §e" + best.label()
                + " §7at §a" + Coins.fmt(best.price())), false);
        String cmd = best.cmd();
        // The command is sent without its leading slash.
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        Venues.scannerHoldoff();
        OrdersNav.cancel();
        field_22787.field_1724.field_3944.method_45730(cmd);
        if (field_22787 != null) field_22787.method_1507(null);
    }

    /**
     * Scrolling anywhere over the panel moves two rows per notch, opposite to the sign of v, so
     * wheel up scrolls toward the top.
     */
    @Override public boolean method_25401(double mx, double my, double h, double v) {
        double gmy = toGuiY(my), gmx = toGuiX(mx);
        if (gmx >= px && gmx <= px + pw && gmy >= py && gmy <= py + ph) {
            scroll.byRows(-(int) Math.signum(v) * 2, ROW_H, rows.size(), listBot - listTop); return true;
        }
        return super.method_25401(mx, my, h, v);
    }

    @Override public boolean method_25404(class_11908 input) {
        // While the search box has focus, keys go to the text field.
        if (search != null && search.method_25370()) return super.method_25404(input);
        if (input.comp_4795() == GLFW.GLFW_KEY_DOWN) { scroll.byRows(2, ROW_H, rows.size(), listBot - listTop); return true; }
        if (input.comp_4795() == GLFW.GLFW_KEY_UP) { scroll.byRows(-2, ROW_H, rows.size(), listBot - listTop); return true; }
        return super.method_25404(input);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        ThemeBg.draw(ctx, field_22789, field_22790);
        int mx = (int) Math.round(toGuiX(mouseX)), my = (int) Math.round(toGuiY(mouseY));
        // Uses lastOff from the previous frame, the offset the player is looking at.
        hover = (mx >= cl && mx <= cr && my >= listTop && my <= listBot) ? (my - listTop + lastOff) / ROW_H : -1;

        Matrix3x2fStack m = ctx.method_51448();
        float cxp = field_22789 / 2f, cyp = field_22790 / 2f;
        effScale = uiScale * Ui.openPop(openedAt);
        // Scales about the screen centre: move the origin there, scale, move back. popMatrix sits
        // in finally so a failure while drawing cannot leave the matrix stack unbalanced.
        m.pushMatrix(); m.translate(cxp, cyp); m.scale((float) effScale, (float) effScale); m.translate(-cxp, -cyp);
        try {
            renderInner(ctx, mx, my, delta);
        } finally { m.popMatrix(); }
        // Drawn after the pop, in screen coordinates, placed from the panel geometry and uiScale.
        NavBar.draw(ctx, field_22793, "buy", field_22789, field_22790, px, py, pw, uiScale);
    }

    private void renderInner(class_332 ctx, int mx, int my, float delta) {
        Ui.panel(ctx, field_22793, px, py, pw, ph, C_PANEL, C_ACCENT,
                "✦ Buy It Now", "§7click item = buy it");

        // Off the home server only a notice is shown and the list is not drawn.
        if (!NetworthTracker.INSTANCE.onHome()) { center(ctx, "§8Only available on the Lifesteal server."); super.method_25394(ctx, mx, my, delta); return; }
        if (!Venues.ready()) {
            for (int i = 0; i < 5; i++) Ui.shimmerCard(ctx, cl, listTop + i * 18, cr - cl, 14);
            ctx.method_27534(field_22793, class_2561.method_43470("§8fetching live prices…"), px + pw / 2, py + ph - 12, 0xFFFFFFFF);
            super.method_25394(ctx, mx, my, delta); return;
        }
        if (rows.isEmpty()) { center(ctx, "§8Nothing matching is for sale right now."); super.method_25394(ctx, mx, my, delta); return; }

        ctx.method_27535(field_22793, class_2561.method_43470("§8Item"), cl + 2, py + 60, 0xFFFFFFFF);
        ctx.method_27535(field_22793, class_2561.method_43470("§8Venue"), cl + 200, py + 60, 0xFFFFFFFF);
        ctx.method_27535(field_22793, class_2561.method_43470("§8Supply"), cl + 280, py + 60, 0xFFFFFFFF);
        ctx.method_27535(field_22793, class_2561.method_43470("§8Price"), cr - field_22793.method_1727("Price"), py + 60, 0xFFFFFFFF);

        int viewH = listBot - listTop;
        // Advances the scroll animation and records the offset that clicks and hover use.
        lastOff = scroll.tickRows(ROW_H, rows.size(), viewH);
        int listViewBot = listTop + Math.max(1, viewH / ROW_H) * ROW_H;
        ctx.method_25294(cl - 2, listTop - 3, cr + 2, listTop - 2, 0x1AFFFFFF);
        // Clips row drawing to the list area; the matching disable is in finally.
        ctx.method_44379(cl - 3, listTop, cr + 3, listViewBot);
        try {
            int first = Math.max(0, lastOff / ROW_H);
            for (int i = first; i < rows.size(); i++) {
                int y = listTop + i * ROW_H - lastOff;
                if (y >= listViewBot) break;
                Row r = rows.get(i);
                float hf = hoverFade.tick(i, i == hover);
                // Fades rows that are partly outside the list. A row 4 pixels above listTop gets 1
                // - 4/16 = 0.75, giving alpha 191.
                float vis = y < listTop ? Math.max(0f, 1 - (listTop - y) / (float) ROW_H)
                        : y + ROW_H > listViewBot ? Math.max(0f, (listViewBot - y) / (float) ROW_H) : 1f;
                int a = (int) (vis * 255f);
                if (a <= 8) continue;
                int col = (a << 24) | 0xFFFFFF;
                // A hovered row gets an accent fill whose alpha grows to 0x33 with the hover fade;
                // other even rows get a faint stripe.
                if (hf > 0.02f) StyledButton.roundFill(ctx, cl - 2, y - 1, cr - cl + 4, ROW_H - 1, ((int) (hf * 0x33) << 24) | (C_ACCENT & 0xFFFFFF));
                else if ((i & 1) == 0) ctx.method_25294(cl, y - 1, cr, y + ROW_H - 2, 0x14000000);

                ItemIcons.draw(ctx, r.item(), cl, y + 1, 0.75f);
                ctx.method_27535(field_22793, class_2561.method_43470((hf > 0.5f ? "§e" : "§f") + trim(r.item(), 30)), cl + 14, y + 3, col);
                ctx.method_27535(field_22793, class_2561.method_43470("§7" + r.best().label()), cl + 200, y + 3, col);
                // A quantity of zero or less is shown as a dash.
                ctx.method_27535(field_22793, class_2561.method_43470("§8" + (r.best().qty() > 0 ? "x" + r.best().qty() : "-")), cl + 280, y + 3, col);
                String price = "§a" + Coins.fmt(r.best().price());
                // Width is measured without the formatting codes so the right edge lines up with
                // the header.
                ctx.method_27535(field_22793, class_2561.method_43470(price), cr - field_22793.method_1727(price.replaceAll("§.", "")), y + 3, col);
            }
        } finally { ctx.method_44380(); }
        Ui.scrollEdges(ctx, cl - 3, listTop, cr + 3, listViewBot, C_PANEL);

        // Hovering a row previews its venues; otherwise the footer counts the matches.
        if (hover >= 0 && hover < rows.size()) {
            Row hr = rows.get(hover);
            // Looked up fresh every frame, so the footer can also name a second venue that the row
            // does not keep.
            List<Venues.Venue> opts = Venues.buy(hr.item());
            if (!opts.isEmpty()) {
                Venues.Venue b = opts.get(0);
                String more = opts.size() > 1 ? " §8· then " + opts.get(1).label() + " " + Coins.fmt(opts.get(1).price()) : "";
                ctx.method_27535(field_22793, class_2561.method_43470("§7cheapest: §e" + b.label() + " §a" + Coins.fmt(b.price()) + more
                        + " §8— click to go"), cl, py + ph - 12, 0xFFFFFFFF);
            } else ctx.method_27535(field_22793, class_2561.method_43470("§8no live venue for this right now"), cl, py + ph - 12, 0xFFFFFFFF);
        } else {
            ctx.method_27535(field_22793, class_2561.method_43470("§7" + rows.size() + " item" + (rows.size() == 1 ? "" : "s") + " for sale §8(cheapest first)"),
                    cl, py + ph - 12, 0xFFFFFFFF);
        }
        // The position indicator appears only when rows overflow the view. With 30 rows, viewH 208
        // and lastOff 32: firstVis is 3 and lastVis is min(30, 240/16) = 15, giving "3-15 / 30".
        int maxScroll = Math.max(0, rows.size() * ROW_H - viewH);
        if (maxScroll > 0) {
            int firstVis = lastOff / ROW_H + 1;
            int lastVis = Math.min(rows.size(), (lastOff + viewH) / ROW_H);
            String s = "§8" + firstVis + "-" + lastVis + " / " + rows.size() + " ↕";
            ctx.method_27535(field_22793, class_2561.method_43470(s), cr - field_22793.method_1727(s.replaceAll("§.", "")), py + ph - 12, 0xFFFFFFFF);
        }
        super.method_25394(ctx, mx, my, delta);
    }

    private void center(class_332 ctx, String s) { ctx.method_27534(field_22793, class_2561.method_43470(s), px + pw / 2, py + ph / 2, 0xFFFFFFFF); }

    /**
     * Keeps n-1 characters plus an ellipsis so the result is n characters; a 35-character name
     * becomes 29 characters and "…".
     */
    private static String trim(String s, int n) { return s.length() <= n ? s : s.substring(0, n - 1) + "…"; }
}
