/*
 * Lists the tickers Venues knows, filtered by the search and with favourites first, beside an
 * alert editor for the selected ticker that writes alerts to MarketConfig and hands them to the
 * server through PridaDorClient.syncAlerts. maybeRefresh runs on every tick and every frame and
 * rebuilds the rows and the prices cache only when the name array or DATA_VERSION changes. Editor
 * state lives in fields that outlast rebuilds: each editor action changes those fields and then
 * calls method_41843, and method_25426 recreates the editor widgets from them. While tutorial
 * steps 0 to 5 run, a spotlight is drawn over everything and clicks reach only its Skip and Next.
 */
package com.pridador.gui;

import com.pridador.Coins;
import com.pridador.MarketConfig;
import com.pridador.NetworthTracker;
import com.pridador.PridaDorClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_342;
import net.minecraft.class_407;
import net.minecraft.class_437;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * The stock terminal. Lists every ticker the price feeds know, filtered by the search box,
 * favourites first, each with its cheapest ask and its value. Clicking a row opens the price-alert
 * editor for it; the star toggles a favourite.
 *
 * Rows are rebuilt when the feeds deliver new names or a price push bumps DATA_VERSION.
 */
@Environment(EnvType.CLIENT)
public class StockScreen extends class_437 {

    /**
     * Screen reopened by Back and by Escape.
     */
    private final class_437 parent;
    /**
     * Raw search text; formatting codes and surrounding spaces are removed only when it is matched
     * in refresh.
     */
    private String query;

    private int C_ACCENT = 0xFF39D0FF, C_ACC_DIM = 0x5539D0FF;
    private int C_PANEL = 0xFF070C18;

    /**
     * Unscaled layout; listR is the right edge of the ticker list and ex the left edge of the
     * editor column.
     */
    private int px, py, pw, ph, cl, cr, listR, listTop, listBot, ex;
    private double uiScale = 1.0, effScale = 1.0;
    private final Ui.Scroll scroll = new Ui.Scroll();
    private final Ui.HoverFade hoverFade = new Ui.HoverFade();
    private final long openedAt = System.currentTimeMillis();
    private int hover = -1, lastOff = 0;
    private static final int ROW_H = 16;

    /**
     * Favourites followed by the other matches, each group in the order allNames gives.
     */
    private List<String> rows = List.of();
    /** Ticker -> {cheapest ask, value}; -1 where unknown. */
    private final Map<String, long[]> prices = new HashMap<>();
    /**
     * Compared by reference, so any new array from allNames counts as a change even if it holds
     * the same names.
     */
    private String[] seenNames = null;
    /**
     * -1 makes the next maybeRefresh rebuild unconditionally.
     */
    private long seenVersion = -1;
    /**
     * Makes the alert sync run only on the first init of this instance.
     */
    private boolean synced = false;

    // alert editor state, kept across re-inits
    private class_342 search, targetField;
    /**
     * Ticker shown in the editor, or null when none is picked; the editor widgets are built only
     * when it is set.
     */
    private String selected = null;
    /**
     * Mirrors the target field so typed text survives rebuilds.
     */
    private String targetText = "";
    private boolean below = true;
    private String sound = "pling";
    private String editorMsg = "";

    /** One bell, drawn on every row that has an alert. */
    private final StyledButton bell = new StyledButton(0, 0, 14, 14, class_2561.method_43470(""), () -> {}).bellIcon();
    /**
     * Skip and Next rectangles from the latest tour frame, in screen coordinates; null when no
     * tour is drawn.
     */
    private int[] tutSkip, tutNext;

    public StockScreen(class_437 parent, String query) {
        super(class_2561.method_43470("Stock Terminal"));
        this.parent = parent;
        this.query = query == null ? "" : query;
    }

    @Override
    protected void method_25426() {
        // The accent comes from the configured theme; the dim variant keeps its RGB with alpha
        // 0x55, used for the selected row, and the panel colour is a dark base moved 14% toward
        // the accent.
        int a = MarketConfig.themeColor(MarketConfig.get().theme); C_ACCENT = a; C_ACC_DIM = a & 0xFFFFFF | 0x55000000; C_PANEL = StyledButton.lerpColor(0xFF080D18, 0xFF000000 | a & 0xFFFFFF, 0.14f);
        pw = 420; ph = 320;
        double frac = MarketConfig.guiFrac();
        // The smaller ratio makes the whole panel fit inside that fraction of the window in both
        // directions.
        uiScale = Math.min(field_22789 * frac / pw, field_22790 * frac / ph);
        px = (field_22789 - pw) / 2; py = (field_22790 - ph) / 2;
        cl = px + 14; cr = px + pw - 14;
        // The list takes the left part of the panel, the alert editor the column right of it.
        listR = cl + 250; ex = listR + 12;
        listTop = py + 72; listBot = py + ph - 30;
        // Snaps the list to whole rows: with ph 320 the raw height 290 - 72 = 218 holds 13 rows,
        // so listBot becomes listTop + 208, leaving room for the position indicator below it.
        listBot = listTop + Math.max(1, (listBot - listTop) / ROW_H) * ROW_H;

        method_37063(new StyledButton(cr - 76, py + 7, 76, 16, Ui.label("Back", C_ACCENT), () -> { if (field_22787 != null) field_22787.method_1507(parent); }).accent(C_ACCENT));
        // Settings opens with this screen as its parent so it can return here.
        method_37063(new StyledButton(cr - 96, py + 7, 16, 16, class_2561.method_43470(""), () -> {
            if (field_22787 != null) field_22787.method_1507(new SettingsScreen(this));
        }).accent(C_ACCENT).gearIcon().tooltip("§7Settings"));
        // The badge stays until the partners page has been opened once.
        method_37063(new StyledButton(cr - 164, py + 7, 64, 16, class_2561.method_43470("Partners"), () -> {
            // The flag is saved before the partners page opens, so the badge is gone on return.
            MarketConfig.get().seenPartners = true; MarketConfig.save();
            if (field_22787 != null) field_22787.method_1507(new PartnershipsScreen(this));
        }).accent(C_ACCENT).badge(!MarketConfig.get().seenPartners));

        search = new class_342(field_22793, cl, py + 38, 150, 16, class_2561.method_43470("search tickers"));
        search.method_47404(class_2561.method_43470("§8search tickers…"));
        search.method_1880(48);
        search.method_1852(query);
        // Set after the text, so pre-filling does not count as a change.
        search.method_1863(s -> { query = s == null ? "" : s; scroll.reset(); refresh(); });
        method_37063(search);

        // The update button appears only when an update is flagged and fills the rest of the
        // search row.
        if (PridaDorClient.updateAvailable) {
            method_37063(new StyledButton(cl + 156, py + 38, cr - cl - 156, 16,
                    class_2561.method_43470("§aUpdate v" + PridaDorClient.updateVersion + " available - Download"),
                    this::openUpdate).accent(C_ACCENT).glass());
        }

        // A rebuild discards the old field; the editor widgets exist only while a ticker is
        // selected.
        targetField = null;
        if (selected != null) {
            int y0 = py + 60;
            targetField = new class_342(field_22793, ex, y0 + 36, cr - ex, 16, class_2561.method_43470("target price"));
            targetField.method_47404(class_2561.method_43470("§8target price"));
            targetField.method_1880(15);
            targetField.method_1852(targetText);
            targetField.method_1863(s -> targetText = s == null ? "" : s);
            method_37063(targetField);
            // Splits the column into two buttons with a 4-pixel gap; with cr - ex = 130 each is 63
            // wide.
            int half = (cr - ex - 4) / 2;
            // Above and Below change the direction and then rebuild, so the buttons are recreated
            // from the new choice.
            method_37063(new StyledButton(ex, y0 + 56, half, 16, class_2561.method_43470("Above"), !below,
                    () -> { below = false; method_41843(); }).accent(C_ACCENT));
            method_37063(new StyledButton(ex + half + 4, y0 + 56, half, 16, class_2561.method_43470("Below"), below,
                    () -> { below = true; method_41843(); }).accent(C_ACCENT));
            method_37063(new StyledButton(ex, y0 + 76, cr - ex, 16, class_2561.method_43470("Sound: " + sound),
                    this::nextSound).accent(C_ACCENT));
            method_37063(new StyledButton(ex, y0 + 96, cr - ex, 16, class_2561.method_43470("Set alert"),
                    this::setAlert).accent(C_ACCENT).primary());
            // Remove is offered only when the selected ticker already has an alert.
            if (MarketConfig.get().findAlert(selected) != null)
                method_37063(new StyledButton(ex, y0 + 116, cr - ex, 16, class_2561.method_43470("Remove alert"),
                        this::removeAlert).accent(C_ACCENT));
        }
        // Focus goes to the target field when the editor is open, otherwise to the search box.
        class_342 focus = targetField != null ? targetField : search;
        focus.method_25365(true);
        method_25395(focus);

        Venues.refresh();
        // Opening the terminal hands the saved alerts to the server; re-inits do not repeat it.
        if (!synced) { synced = true; PridaDorClient.syncAlerts(); }
        // Forces maybeRefresh below to rebuild, since the search may have changed before this
        // init.
        seenVersion = -1;
        maybeRefresh();
    }

    /** Rebuilds the rows when the feeds brought new names or a price push arrived. */
    private void maybeRefresh() {
        String[] names = Venues.allNames();
        long v = PridaDorClient.DATA_VERSION;
        // Same array and same version: nothing changed since the last build.
        if (names == seenNames && v == seenVersion) return;
        // Venues is reloaded only when the version moves after a first build; the first call after
        // init skips it because method_25426 has just refreshed Venues.
        if (seenVersion >= 0 && v != seenVersion) Venues.refresh();
        seenNames = names; seenVersion = v;
        refresh();
    }

    private void refresh() {
        // Formatting codes are removed and the text lowercased with the root locale; names are
        // stripped the same way before matching.
        String q = Ui.strip(query).trim().toLowerCase(Locale.ROOT);
        MarketConfig cfg = MarketConfig.get();
        List<String> favs = new ArrayList<>(), rest = new ArrayList<>();
        // allNames is sorted, so both groups stay alphabetical.
        for (String n : Venues.allNames()) {
            if (!q.isEmpty() && !Ui.strip(n).toLowerCase(Locale.ROOT).contains(q)) continue;
            (cfg.isFav(n) ? favs : rest).add(n);
        }
        // favs becomes the full ordered list, favourites ahead of the rest.
        favs.addAll(rest);
        // The cache is rebuilt for exactly the listed tickers; drawRows reads it and falls back to
        // -1 for anything missing.
        prices.clear();
        for (String n : favs) {
            List<Venues.Venue> b = Venues.buy(n);
            // Each entry holds the first buy venue's price, or -1 when there is none, and
            // NetworthTracker's unit price.
            prices.put(n, new long[]{b.isEmpty() ? -1 : b.get(0).price(), NetworthTracker.INSTANCE.unitPrice(n)});
        }
        rows = favs;
    }

    /**
     * Picks up feed changes while the screen is open.
     */
    @Override public void method_25393() { maybeRefresh(); super.method_25393(); }

    private double toGuiX(double x) { return (x - field_22789 / 2.0) / uiScale + field_22789 / 2.0; }
    private double toGuiY(double y) { return (y - field_22790 / 2.0) / uiScale + field_22790 / 2.0; }
    /**
     * Inverse of toGuiX, mapping panel coordinates to screen ones for the tour spotlight, which is
     * drawn unscaled. With width 960 and uiScale 1.5, gx 680 becomes 480 + 200*1.5 = 780.
     */
    private int g2sX(int gx) { return (int) Math.round(field_22789 / 2.0 + (gx - field_22789 / 2.0) * uiScale); }
    private int g2sY(int gy) { return (int) Math.round(field_22790 / 2.0 + (gy - field_22790 / 2.0) * uiScale); }

    @Override public void method_25419() { Ui.escBack(field_22787, parent); }

    // ── alert editor ──

    private void select(String t) {
        // Loads the ticker's saved alert into the editor, or the defaults (empty target, below,
        // "pling") when it has none, then rebuilds so the widgets show it.
        selected = t;
        MarketConfig.Alert a = MarketConfig.get().findAlert(t);
        targetText = a == null ? "" : String.valueOf(a.target);
        below = a == null || a.below;
        sound = a == null || a.sound == null ? "pling" : a.sound;
        editorMsg = "";
        method_41843();
    }

    /** An empty or non-numeric target is refused and nothing is added. */
    private void setAlert() {
        if (selected == null) return;
        // Reads the live field when present, else the mirrored text, and drops commas and
        // underscores, so "1,500_000" parses as 1500000.
        String t = (targetField != null ? targetField.method_1882() : targetText).replace(",", "").replace("_", "").trim();
        long v;
        // Unparseable text becomes -1, so it is refused together with zero and negative values.
        try { v = Long.parseLong(t); } catch (NumberFormatException e) { v = -1; }
        if (v <= 0) { editorMsg = "§cEnter a target price in coins."; return; }
        MarketConfig cfg = MarketConfig.get();
        MarketConfig.Alert a = cfg.findAlert(selected);
        // A new alert is added; an existing one is updated in place and its triggered flag
        // cleared.
        if (a == null) cfg.alerts.add(new MarketConfig.Alert(selected, v, below, sound));
        else { a.target = v; a.below = below; a.sound = sound; a.triggered = false; }
        // Saved first and then synced, so the server receives the stored list.
        MarketConfig.save();
        PridaDorClient.syncAlerts();
        targetText = String.valueOf(v);
        editorMsg = "§aAlert set: " + (below ? "below " : "above ") + Coins.fmt(v);
        method_41843();
    }

    private void removeAlert() {
        if (selected == null) return;
        String t = selected;
        // Removes every alert for the ticker, ignoring case.
        MarketConfig.get().alerts.removeIf(a -> a.ticker != null && a.ticker.equalsIgnoreCase(t));
        MarketConfig.save();
        PridaDorClient.syncAlerts();
        targetText = "";
        editorMsg = "§7Alert removed.";
        method_41843();
    }

    /** Steps to the next alert sound and plays it. */
    private void nextSound() {
        String[] all = MarketConfig.ALERT_SOUNDS;
        int i = 0;
        // A sound not in the list leaves i at 0, so the next pick is index 1; the last entry wraps
        // round to index 0.
        for (int k = 0; k < all.length; k++) if (all[k].equals(sound)) { i = k; break; }
        sound = all[(i + 1) % all.length];
        // Plays the new choice as a preview when it maps to a sound and a sound manager exists.
        class_3414 se = PridaDorClient.alertSound(sound);
        if (se != null && field_22787 != null && field_22787.method_1483() != null)
            field_22787.method_1483().method_4873(class_1109.method_4757(se, 1.5f, 1.0f));
        method_41843();
    }

    /** The download link goes through the vanilla link-confirm screen, then back here. */
    private void openUpdate() {
        String url = PridaDorClient.updateUrl;
        if (field_22787 == null || url == null || url.isEmpty()) return;
        // Whether or not the link is accepted, the callback returns to this screen.
        field_22787.method_1507(new class_407(ok -> {
            if (ok) class_156.method_668().method_670(url);
            field_22787.method_1507(this);
        }, url, true));
    }

    // ── tour ──

    private boolean touring() { return Tutorial.active() && Tutorial.step >= 0 && Tutorial.step <= 5; }

    /** Next moves one step; Next on the last step here hands the tour to the net-worth screen. */
    private void tourNext() {
        // Steps 0 to 5 belong to this screen; reaching 6 opens the net-worth screen, which
        // continues the tour.
        Tutorial.step++;
        if (Tutorial.step == 6 && field_22787 != null) field_22787.method_1507(new NetworthScreen(this));
    }

    private void drawTour(class_332 ctx) {
        // Cleared every frame so clicks only hit buttons drawn in the current frame.
        tutSkip = tutNext = null;
        if (!touring()) return;
        int[] rect;
        String title, body;
        // Each step spotlights one area, converted from panel to screen coordinates by guiRect;
        // step 2 covers the 11-pixel star column.
        switch (Tutorial.step) {
            case 0 -> { rect = guiRect(cl, py + 38, cl + 150, py + 54); title = "Search";
                body = "Type part of an item's name to filter the tickers."; }
            case 1 -> { rect = guiRect(cl, listTop, listR, listBot); title = "Tickers";
                body = "Every item the market knows, with its cheapest ask and its value. Click one to set an alert."; }
            case 2 -> { rect = guiRect(cl, listTop, cl + 11, listBot); title = "Favourites";
                body = "Click a star to keep that ticker at the top of the list."; }
            case 3 -> { rect = guiRect(ex, py + 60, cr, listBot); title = "Price alerts";
                body = "Pick a target price, above or below, and a sound. A toast tells you when the price crosses it."; }
            case 4 -> {
                // The page bar sits just above the scaled panel and may be wider than it.
                int y = Math.max(6, g2sY(py) - 17);
                // Spans nearly the full window width because the page bar can extend past the
                // panel.
                rect = new int[]{4, y - 5, field_22789 - 4, y + 14}; title = "Pages";
                body = "Jump between pages here, or with the left and right arrow keys."; }
            default -> { rect = guiRect(cr - 96, py + 7, cr - 80, py + 23); title = "Settings";
                body = "The gear opens settings: GUI size, colours, clock, privacy and Discord alerts."; }
        }
        // The box is anchored below the centre of the highlighted rectangle; the returned array
        // holds the Skip and Next rectangles.
        int[][] r = Tutorial.drawSpotlight(ctx, field_22793, field_22789, field_22790, rect, title, body,
                false, (rect[0] + rect[2]) / 2, rect[3]);
        tutSkip = r[0]; tutNext = r[1];
    }

    private int[] guiRect(int x1, int y1, int x2, int y2) { return new int[]{g2sX(x1), g2sY(y1), g2sX(x2), g2sY(y2)}; }

    // ── input ──

    @Override public boolean method_25402(class_11909 rc, boolean doubled) {
        // While the tour runs here, its Skip and Next are the only live spots.
        if (touring()) {
            // Skip ends the tour and Next advances it; tutSkip and tutNext come from the frame
            // just drawn.
            if (Tutorial.hit(tutSkip, rc.comp_4798(), rc.comp_4799())) Tutorial.finish();
            else if (Tutorial.hit(tutNext, rc.comp_4798(), rc.comp_4799())) tourNext();
            // Any other click during the tour is swallowed.
            return true;
        }
        if (NavBar.click(rc.comp_4798(), rc.comp_4799(), this)) return true;
        double gx = toGuiX(rc.comp_4798()), gy = toGuiY(rc.comp_4799());
        // Only the list column is tested; the editor to its right is handled by its own widgets.
        if (gx >= cl && gx <= listR && gy >= listTop && gy <= listBot && !rows.isEmpty()) {
            int idx = (int) ((gy - listTop + lastOff) / ROW_H);
            if (idx >= 0 && idx < rows.size()) {
                String t = rows.get(idx);
                // The star column toggles the favourite; the rest of the row opens the editor.
                if (gx <= cl + 11) { MarketConfig.get().toggleFav(t); StyledButton.playClick(); refresh(); }
                else select(t);
                return true;
            }
        }
        // Children were laid out in panel coordinates, so the event is passed on with converted
        // positions.
        return super.method_25402(new class_11909(gx, gy, rc.comp_4800()), doubled);
    }

    @Override public boolean method_25401(double mx, double my, double h, double v) {
        double gmy = toGuiY(my), gmx = toGuiX(mx);
        if (gmx >= px && gmx <= px + pw && gmy >= py && gmy <= py + ph) {
            // Scrolling anywhere over the panel moves two rows per notch, opposite to the sign of
            // v.
            scroll.byRows(-(int) Math.signum(v) * 2, ROW_H, rows.size(), listBot - listTop); return true;
        }
        return super.method_25401(mx, my, h, v);
    }

    @Override public boolean method_25404(class_11908 input) {
        // Arrow keys scroll the list even while a text field has focus.
        if (input.comp_4795() == GLFW.GLFW_KEY_DOWN) { scroll.byRows(2, ROW_H, rows.size(), listBot - listTop); return true; }
        if (input.comp_4795() == GLFW.GLFW_KEY_UP) { scroll.byRows(-2, ROW_H, rows.size(), listBot - listTop); return true; }
        return super.method_25404(input);
    }

    // ── drawing ──

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Also checked per frame so new data can show before the next tick.
        maybeRefresh();
        ThemeBg.draw(ctx, field_22789, field_22790);
        int mx = (int) Math.round(toGuiX(mouseX)), my = (int) Math.round(toGuiY(mouseY));
        // Uses lastOff from the previous frame and covers only the list column.
        hover = (mx >= cl && mx <= listR && my >= listTop && my <= listBot) ? (my - listTop + lastOff) / ROW_H : -1;

        Matrix3x2fStack m = ctx.method_51448();
        float cxp = field_22789 / 2f, cyp = field_22790 / 2f;
        effScale = uiScale * Ui.openPop(openedAt);
        // Scales about the screen centre; popMatrix sits in finally so a drawing failure cannot
        // leave the matrix stack unbalanced.
        m.pushMatrix(); m.translate(cxp, cyp); m.scale((float) effScale, (float) effScale); m.translate(-cxp, -cyp);
        try {
            renderInner(ctx, mx, my, delta);
        } finally { m.popMatrix(); }
        NavBar.draw(ctx, field_22793, "stock", field_22789, field_22790, px, py, pw, uiScale);
        // The tour is drawn last and unscaled, on top of the panel and the page bar.
        drawTour(ctx);
    }

    private void renderInner(class_332 ctx, int mx, int my, float delta) {
        Ui.panel(ctx, field_22793, px, py, pw, ph, C_PANEL, C_ACCENT, "✦ Stock Terminal", "§7live tickers");

        ctx.method_27535(field_22793, class_2561.method_43470("§8Ticker"), cl + 40, py + 60, 0xFFFFFFFF);
        // The Ask column ends 56 pixels left of listR and Value ends at listR, matching the row
        // values.
        ctx.method_27535(field_22793, class_2561.method_43470("§8Ask"), listR - 56 - field_22793.method_1727("Ask"), py + 60, 0xFFFFFFFF);
        ctx.method_27535(field_22793, class_2561.method_43470("§8Value"), listR - field_22793.method_1727("Value"), py + 60, 0xFFFFFFFF);

        if (!Venues.ready()) {
            for (int i = 0; i < 5; i++) Ui.shimmerCard(ctx, cl, listTop + i * 18, listR - cl, 14);
            ctx.method_27534(field_22793, class_2561.method_43470("§8fetching price feeds…"), (cl + listR) / 2, listBot - 12, 0xFFFFFFFF);
        } else if (rows.isEmpty()) {
            // Shows the query with codes stripped, as it was matched.
            ctx.method_27534(field_22793, class_2561.method_43470("§8No ticker matches \"" + Ui.strip(query).trim() + "\"."), (cl + listR) / 2, listTop + 40, 0xFFFFFFFF);
        } else drawRows(ctx, mx, my, delta);

        drawEditor(ctx);

        MarketConfig cfg = MarketConfig.get();
        int n = cfg.alerts.size();
        ctx.method_27535(field_22793, class_2561.method_43470("§8" + rows.size() + " tickers · " + n + " alert" + (n == 1 ? "" : "s")
                + " · click a ticker to set one"), cl, py + ph - 12, 0xFFFFFFFF);
        // Shown only while a theme preview is counting down.
        int secs = MarketConfig.themeTrySecs();
        if (secs > 0) {
            String s = "§eTheme preview: " + secs + "s left";
            ctx.method_27535(field_22793, class_2561.method_43470(s), cr - Ui.widthNoCodes(field_22793, s), py + ph - 12, 0xFFFFFFFF);
        }
        super.method_25394(ctx, mx, my, delta);
    }

    private void drawRows(class_332 ctx, int mx, int my, float delta) {
        MarketConfig cfg = MarketConfig.get();
        int viewH = listBot - listTop;
        // Advances the scroll animation and records the offset that clicks and hover use.
        lastOff = scroll.tickRows(ROW_H, rows.size(), viewH);
        ctx.method_25294(cl - 2, listTop - 3, listR + 2, listTop - 2, 0x1AFFFFFF);
        ctx.method_44379(cl - 3, listTop, listR + 3, listBot);
        try {
            int first = Math.max(0, lastOff / ROW_H);
            for (int i = first; i < rows.size(); i++) {
                int y = listTop + i * ROW_H - lastOff;
                if (y >= listBot) break;
                String t = rows.get(i);
                float hf = hoverFade.tick(i, i == hover);
                float vis = y < listTop ? Math.max(0f, 1 - (listTop - y) / (float) ROW_H)
                        : y + ROW_H > listBot ? Math.max(0f, (listBot - y) / (float) ROW_H) : 1f;
                int a = (int) (vis * 255f);
                if (a <= 8) continue;
                int col = (a << 24) | 0xFFFFFF;
                // The selected row's highlight takes precedence over the hover fill and the
                // stripe.
                if (t.equals(selected)) StyledButton.roundFill(ctx, cl - 2, y - 1, listR - cl + 4, ROW_H - 1, C_ACC_DIM);
                else if (hf > 0.02f) StyledButton.roundFill(ctx, cl - 2, y - 1, listR - cl + 4, ROW_H - 1, ((int) (hf * 0x33) << 24) | (C_ACCENT & 0xFFFFFF));
                else if ((i & 1) == 0) ctx.method_25294(cl, y - 1, listR, y + ROW_H - 2, 0x14000000);

                ctx.method_27535(field_22793, class_2561.method_43470(cfg.isFav(t) ? "§e★" : "§8☆"), cl + 1, y + 3, col);
                // One shared bell widget is moved to each row with an alert before it is drawn.
                if (cfg.findAlert(t) != null) { bell.method_48229(cl + 11, y); bell.method_25394(ctx, mx, my, delta); }
                ItemIcons.draw(ctx, t, cl + 26, y + 1, 0.75f);
                // Rows missing from the cache show both price columns as dashes.
                long[] p = prices.getOrDefault(t, new long[]{-1, -1});
                // The name is fitted between cl+40 and listR-112; with listR = cl+250 that leaves
                // 98 pixels.
                ctx.method_27535(field_22793, class_2561.method_43470((hf > 0.5f ? "§e" : "§f") + Ui.fit(field_22793, t, listR - 112 - (cl + 40))), cl + 40, y + 3, col);
                // Only positive prices are shown; 0 or -1 becomes a dash.
                String ask = p[0] > 0 ? "§e" + Coins.fmt(p[0]) : "§8-";
                ctx.method_27535(field_22793, class_2561.method_43470(ask), listR - 56 - Ui.widthNoCodes(field_22793, ask), y + 3, col);
                String val = p[1] > 0 ? "§7" + Coins.fmt(p[1]) : "§8-";
                ctx.method_27535(field_22793, class_2561.method_43470(val), listR - Ui.widthNoCodes(field_22793, val), y + 3, col);
            }
        } finally { ctx.method_44380(); }
        Ui.scrollEdges(ctx, cl - 3, listTop, listR + 3, listBot, C_PANEL);
        // Position indicator under the list, only when rows overflow; firstVis and lastVis are
        // worked out as in the buy screen.
        if (rows.size() * ROW_H > viewH) {
            int firstVis = lastOff / ROW_H + 1;
            int lastVis = Math.min(rows.size(), (lastOff + viewH) / ROW_H);
            String s = "§8" + firstVis + "-" + lastVis + " / " + rows.size() + " ↕";
            ctx.method_27535(field_22793, class_2561.method_43470(s), listR - Ui.widthNoCodes(field_22793, s), listBot + 4, 0xFFFFFFFF);
        }
    }

    private void drawEditor(class_332 ctx) {
        int y0 = py + 60;
        Ui.sectionHead(ctx, field_22793, ex, y0, cr, "§fPrice alert", null, C_ACCENT);
        if (selected == null) {
            ctx.method_27535(field_22793, class_2561.method_43470("§8Click a ticker to set"), ex, y0 + 14, 0xFFFFFFFF);
            ctx.method_27535(field_22793, class_2561.method_43470("§8a price alert."), ex, y0 + 24, 0xFFFFFFFF);
            return;
        }
        ctx.method_27535(field_22793, class_2561.method_43470("§f" + Ui.fit(field_22793, selected, cr - ex)), ex, y0 + 12, 0xFFFFFFFF);
        // The selected ticker may be filtered out of the cache by the search, so the ask is then
        // taken as the lowest price among its buy venues.
        long[] p = prices.get(selected);
        long ask = p != null ? p[0] : Venues.buy(selected).stream().mapToLong(Venues.Venue::price).min().orElse(-1);
        ctx.method_27535(field_22793, class_2561.method_43470("§7Ask " + (ask > 0 ? "§e" + Coins.fmt(ask) : "§8-")), ex, y0 + 24, 0xFFFFFFFF);
        // Feedback from the last set or remove sits below the editor buttons.
        if (!editorMsg.isEmpty())
            ctx.method_27535(field_22793, class_2561.method_43470(editorMsg), ex, y0 + 138, 0xFFFFFFFF);
        MarketConfig.Alert a = MarketConfig.get().findAlert(selected);
        // Summary of the saved alert, shown whenever one exists for the selected ticker.
        if (a != null)
            ctx.method_27535(field_22793, class_2561.method_43470("§7Alert: " + (a.below ? "below " : "above ") + "§e" + Coins.fmt(a.target)
                    + " §8(" + a.sound + ")"), ex, y0 + 150, 0xFFFFFFFF);
    }
}
