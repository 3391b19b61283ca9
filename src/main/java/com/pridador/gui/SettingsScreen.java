/*
 * Builds a settings panel whose rows are laid out once in init from a zero origin, recorded as
 * static decor entries plus pending buttons, then shifted to centre the panel and registered as
 * children. Each choice writes to the shared MarketConfig, saves it (some also upload or sync),
 * and re-runs init so highlights, theme colours and scale reflect the new value. Rendering scales
 * the panel about the screen centre, and mouse positions for clicks and hover are mapped back
 * through the inverse of the GUI-size scale so hit tests line up with what is drawn. The nav bar
 * stays outside that transform for both drawing and clicking.
 */
package com.pridador.gui;

import com.pridador.EnderShare;
import com.pridador.PridaDorClient;
import com.pridador.MarketConfig;
import com.pridador.NetworthTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;

import org.joml.Matrix3x2fStack;

/**
 * Plain settings screen: grouped rows of click-to-set choices, laid out once
 * and drawn scaled to the chosen GUI size.
 */
@Environment(EnvType.CLIENT)
public class SettingsScreen extends class_437 {
    /**
     * PW is copied into pw as the panel width; RCL and RCR bound the row column, with rows ROW_H
     * tall and ROW_GAP apart.
     */
    private static final int PW = 430, RCL = 14, RCR = 416, ROW_H = 18, ROW_GAP = 6;
    private final class_437 parent;
    /**
     * These colour defaults are overwritten from the theme at the start of every init.
     */
    private int C_ACCENT = 0xFF39D0FF;
    private int C_ACC_DIM = 0x5539D0FF;
    private int C_PANEL = 0xFF070C18;

    /**
     * Set at the end of init, after layout has fixed the height; decor and widgets are offset by
     * px/py.
     */
    private int px, py, pw, ph;
    private double uiScale = 1.0;
    /**
     * Captured at construction, not in init, so the rebuild triggered by a setting change does not
     * restart the opening animation.
     */
    private final long openedAt = System.currentTimeMillis();
    /** One static piece of the layout: a section head, a row label or a card. */
    @Environment(EnvType.CLIENT)
    private record Dec(String kind, String text, int x, int y, int h, int col) {}

    /** The layout as flat y-positions, laid out once up front. */
    private final List<Dec> decor = new ArrayList<>();
    /** Clickable widgets, positioned along with the rest when the panel is centred. */
    private final List<class_339> pending = new ArrayList<>();
    /**
     * Widest row label plus 12px padding, so every control column starts at the same x.
     */
    private int labelW;

    public SettingsScreen(class_437 parent) {
        super(class_2561.method_43470("Settings"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        MarketConfig cfg = MarketConfig.get();
        C_ACCENT = MarketConfig.themeColor(cfg.theme);
        // Keeps the accent's RGB and replaces its alpha with 0x55.
        C_ACC_DIM = (C_ACCENT & 0x00FFFFFF) | 0x55000000;
        // Panel fill is the dark base blended 16% towards the opaque accent.
        C_PANEL = StyledButton.lerpColor(0xFF080D18, (0xFF000000 | (C_ACCENT & 0x00FFFFFF)), 0.16f);
        pw = PW;
        // Clearing is required because each pick re-runs init on this same instance; without it
        // decor and buttons would pile up.
        decor.clear();
        pending.clear();
        labelW = 0;
        // This list must contain every row label, or a longer one would run into its buttons.
        for (String s : new String[] {"Mode", "Graph line", "GUI size", "Time", "Net worth", "Ender chest", "Discord DMs"})
            labelW = Math.max(labelW, field_22793.method_1727(s));
        labelW += 12;
        // cur is the running y offset from the panel top; s0 marks where the current group began,
        // for its card.
        int cur = 42, s0 = cur;
        decor.add(new Dec("head", "TRADING", 20, cur, 0, 0));
        cur += 14;
        cur = segments(cur, "Mode", new String[] {"Seller", "Buyer"},
                cfg.isBuyer() ? 1 : 0,
                i -> {
                    cfg.role = (i == 1) ? "buyer" : "seller";
                    MarketConfig.save();
                    // Re-initialises the screen so the newly chosen segment is the highlighted
                    // one.
                    method_41843();
                },
                "§b§lWhich way is good news?",
                "§7Seller: green when the price RISES",
                "§7Buyer: green when it FALLS");
        cur = lineColour(cur, cfg);
        cur = card(s0, cur, C_ACCENT);
        s0 = cur;
        decor.add(new Dec("head", "DISPLAY", 20, cur, 0, 0));
        cur += 14;
        double[] sizes = {0.8, 1.0, 1.2};
        // Compared with a tolerance because guiSize is a double; any value not near 0.8 or 1.2,
        // such as 1.1, shows as Normal.
        int sizeIdx = Math.abs(cfg.guiSize - 0.8) < 0.01 ? 0
                : Math.abs(cfg.guiSize - 1.2) < 0.01 ? 2 : 1;
        cur = segments(cur, "GUI size", new String[] {"Small", "Normal", "Large"}, sizeIdx,
                i -> {
                    cfg.guiSize = sizes[i];
                    MarketConfig.save();
                    method_41843();
                },
                "§b§lHow big the mod's screens are");
        cur = segments(cur, "Time", new String[] {"24-hour", "12-hour"},
                cfg.use12hTime ? 1 : 0,
                i -> {
                    cfg.use12hTime = (i == 1);
                    MarketConfig.save();
                    method_41843();
                },
                "§b§lClock format on charts", "§724-hour: 15:45", "§712-hour: 3:45 PM");
        cur = card(s0, cur, C_ACCENT);
        s0 = cur;
        decor.add(new Dec("head", "PRIVACY", 20, cur, 0, 0));
        cur += 14;
        cur = segments(cur, "Net worth", new String[] {"Public", "Private"},
                cfg.netPrivate ? 1 : 0,
                i -> {
                    cfg.netPrivate = (i == 1);
                    MarketConfig.save();
                    // Saved first, so uploadNow runs after the new flag is already in the shared
                    // config.
                    NetworthTracker.INSTANCE.uploadNow();
                    method_41843();
                },
                "§b§lYour net-worth total",
                "§7Public: leaderboard, nametag, lookups",
                "§7Private: hidden everywhere",
                "§8Team totals still include you, without a figure");
        cur = segments(cur, "Ender chest", new String[] {"Private", "Shared"},
                cfg.shareEnderchest ? 1 : 0,
                i -> {
                    // The row's active index is read from cfg.shareEnderchest, so after the
                    // rebuild it highlights whatever value this call left there.
                    EnderShare.setShared(i == 1, NetworthTracker.INSTANCE);
                    method_41843();
                },
                "§b§lWho can look inside it",
                "§7Private: its contents never leave this PC",
                "§7Shared: players can open it from your leaderboard card",
                "§8Shows what the mod last read — open your chest to refresh");
        cur = card(s0, cur, 0xFFFF6FB5); // pink
        s0 = cur;
        decor.add(new Dec("head", "NOTIFICATIONS", 20, cur, 0, 0));
        cur += 14;
        cur = segments(cur, "Discord DMs", new String[] {"On", "Off"},
                cfg.discordAlerts ? 0 : 1,
                i -> {
                    cfg.discordAlerts = (i == 0);
                    MarketConfig.save();
                    PridaDorClient.syncAlerts();
                    method_41843();
                },
                "§b§lPrice alerts in your DMs",
                "§7In-game toasts are unaffected either way",
                "§8Link with /link in Discord + /lsmlink in-game");
        cur = card(s0, cur, 0xFFFFC23D); // gold
        // Total height is the last row's y plus a 6px bottom margin.
        ph = cur + 6;
        double frac = MarketConfig.guiFrac();
        // Fits the panel into frac of the screen on both axes and takes the tighter one; e.g.
        // 854x480, frac 0.9, ph 400 gives min(768.6/430 ≈ 1.79, 432/400 = 1.08) = 1.08.
        uiScale = Math.min((this.field_22789 * frac) / pw, (this.field_22790 * frac) / ph);
        // Centres the unscaled panel; because rendering scales about the screen centre, the scaled
        // panel stays centred too.
        px = (this.field_22789 - pw) / 2;
        py = (this.field_22790 - ph) / 2;
        for (class_339 w : pending) {
            w.method_46421(w.method_46426() + px); // everything was laid from 0, now centred
            w.method_46419(w.method_46427() + py);
            method_37063(w);
        }
        // Placed at absolute positions in the header: Back is 56 wide, 14px in from the right
        // edge, and Style is 60 wide ending 4px before Back.
        method_37063(new StyledButton(px + pw - 14 - 56, py + 7, 56, 17,
                Ui.label("Back", C_ACCENT), this::method_25419).accent(C_ACCENT));
        method_37063(new StyledButton(px + pw - 14 - 120, py + 7, 60, 17,
                class_2561.method_43470("§d✿ Style"), () -> {
            // Opening the style screen needs the client; with none, the press does nothing.
            if (this.field_22787 != null)
                this.field_22787.method_1507(
                        new CustomizeScreen(this));
        }).accent(C_ACCENT).tooltip("§d§lStyle",
                "§7GUI colour, name colours, tags",
                "§7and the click sound"));
    }

    // Segmented control: N equal buttons that together read as one piece, the
    // active one highlighted.
    private int segments(int cur, String label, String[] options, int active, IntConsumer pick, String... tip) {
        decor.add(new Dec("label", label, 20, cur + 5, 0, 0));
        // Controls start 6px past the row's left bound plus the label column.
        int x0 = RCL + 6 + labelW;
        int total = RCR - 6 - x0;
        int gap = 4;
        // Integer division drops the remainder at the right; e.g. x0 102 gives total 308, so two
        // options are 152 wide and three are 100.
        int each = (total - gap * (options.length - 1)) / options.length;
        for (int i = 0; i < options.length; i++) {
            final int idx = i;
            boolean on = i == active;
            StyledButton b = new StyledButton(x0 + i * (each + gap), cur, each, ROW_H,
                    class_2561.method_43470((on ? "§f§l" : "§7") + options[i]), on,
                    () -> { if (idx != active) pick.accept(idx); }).accent(C_ACCENT);
            if (tip.length > 0) b.tooltip(tip);
            pending.add(b);
        }
        // The next row starts 24px lower (ROW_H 18 + ROW_GAP 6).
        return cur + ROW_H + ROW_GAP;
    }

    // The one setting that isn't a segmented choice: a row of swatch chips.
    private int lineColour(int cur, MarketConfig cfg) {
        decor.add(new Dec("label", "Graph line", 20, cur + 5, 0, 0));
        String[] opts = MarketConfig.LINE_COLORS;
        int x0 = RCL + 6 + labelW;
        int total = RCR - 6 - x0;
        int gap = 3;
        int each = (total - gap * (opts.length - 1)) / opts.length;
        for (String opt : opts) {
            final String o = opt;
            // A case-insensitive match marks the current colour; unlike segments, clicking the
            // selected chip still saves and rebuilds.
            boolean on = o.equalsIgnoreCase(cfg.lineColor);
            int col = MarketConfig.lineColorValue(o); // 0 for auto
            StyledButton b = new StyledButton(x0, cur, each, ROW_H, class_2561.method_43470(""), on,
                    () -> { cfg.lineColor = o; MarketConfig.save(); method_41843(); });
            // The selected chip gets a white accent; auto, whose value is 0, uses the theme
            // accent.
            b.accent(on ? 0xFFFFFFFF : (col == 0 ? C_ACCENT : col))
             .tooltip("§7Graph line: §f" + o + (o.equals("auto") ? "  §8(green up, red down)" : ""));
            if (col == 0) b.chipGradient(0xFF22E88A, 0xFFFF556E); // auto gets a green-to-red strip
            else b.chip(col);
            pending.add(b);
            // Position advances manually per chip, since the loop has no index.
            x0 += each + gap;
        }
        return cur + ROW_H + ROW_GAP;
    }

    /** A soft raised card behind one group of rows. */
    private int card(int start, int cur, int col) {
        // The card starts 6px above the group's head and ends 2px above cur; e.g. a head at 42
        // plus two rows gives cur 104, card y 36, height 66, and the next head at 114.
        decor.add(new Dec("card", null, 0, start - 6, cur - start + 4, col));
        return cur + 10;
    }

    /**
     * Inverse of the render scale about the screen centre; at width 854 and scale 1.2, x 547 maps
     * to 427 + 120/1.2 = 527.
     */
    private double toGuiX(double x) {
        return (x - this.field_22789 / 2.0) / uiScale + this.field_22789 / 2.0;
    }

    private double toGuiY(double y) {
        return (y - this.field_22790 / 2.0) / uiScale + this.field_22790 / 2.0;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // The switcher is drawn unscaled on top, so its clicks need raw coords and
        // must not be translated into the scaled panel space below.
        if (NavBar.click(click.comp_4798(), click.comp_4799(), this)) return true;
        // The new click keeps the original's third component and swaps in the mapped position.
        class_11909 scaled = new class_11909(
                toGuiX(click.comp_4798()), toGuiY(click.comp_4799()), click.comp_4800());
        return super.method_25402(scaled, doubled);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        ThemeBg.draw(ctx, this.field_22789, this.field_22790);
        // Hover uses the same mapping as clicks so widget highlights match the scaled drawing.
        int mx = (int) Math.round(toGuiX(mouseX));
        int my = (int) Math.round(toGuiY(mouseY));
        Matrix3x2fStack stack = ctx.method_51448();
        float cxp = this.field_22789 / 2f, cyp = this.field_22790 / 2f;
        // The GUI-size scale is multiplied by the opening-pop factor from Ui.openPop.
        double eff = uiScale * Ui.openPop(openedAt);
        // Translate, scale, translate back: scaling happens about the screen centre rather than
        // the origin.
        stack.pushMatrix();
        stack.translate(cxp, cyp);
        stack.scale((float) eff, (float) eff);
        stack.translate(-cxp, -cyp);
        // The finally block pops the matrix even if drawing throws, so the nav bar is never left
        // scaled.
        try {
            renderInner(ctx, mx, my, delta);
        } finally {
            stack.popMatrix();
        }
        // Drawn last and in screen pixels, so the bar stays the same size whatever
        // "GUI size" is set to.
        NavBar.draw(ctx, this.field_22793, "settings",
                this.field_22789, this.field_22790, px, py, pw, uiScale);
    }

    private void renderInner(class_332 ctx, int mx, int my, float delta) {
        Ui.panel(ctx, this.field_22793, px, py, pw, ph, C_PANEL, C_ACCENT,
                "⚙ Settings", "§7how it behaves");
        // Cards get a separate first pass so heads and labels land on top, even though each card
        // is added after its rows.
        for (Dec d : decor)
            if (d.kind().equals("card")) {
                StyledButton.roundFill(ctx, px + RCL - 2, py + d.y(), RCR - RCL + 4, d.h(), 0x30000000);
                // A 1px spine down the card's left edge in its colour, with alpha forced to 0xAA.
                ctx.method_25294(px + RCL - 2, py + d.y() + 1, px + RCL - 1, py + d.y() + d.h() - 1,
                        0xAA000000 | (d.col() & 0x00FFFFFF)); // accent spine
            }
        for (Dec d : decor) {
            switch (d.kind()) {
                case "head" -> Ui.sectionHead(ctx, this.field_22793,
                        px + d.x(), py + d.y(), px + RCR - 6, d.text(), null, C_ACCENT);
                case "card" -> {}
                default -> ctx.method_27535(this.field_22793,
                        class_2561.method_43470("§7" + d.text()), px + d.x(), py + d.y(), 0xFFFFFFFF);
            }
        }
        // Buttons are drawn by super inside the transform, using the mapped mouse position.
        super.method_25394(ctx, mx, my, delta);
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Only delegates to the default background.
        super.method_25420(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        // Escape and Back both return to the parent screen through Ui.escBack.
        Ui.escBack(field_22787, parent);
    }
}
