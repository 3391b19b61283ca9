/*
 * Shows a fixed terms text in a centred, scaled panel with a scrollable body and two buttons that
 * record whether the player accepts. Layout happens in method_25426, which sizes the panel in
 * unscaled coordinates, wraps each paragraph into lines and adds the buttons. Rendering scales
 * everything about the screen centre, so click coordinates are mapped back through toGuiX/toGuiY
 * before the buttons see them. The wheel handler and the renderer share the scroll offset and
 * clamp it with the same formula. Both buttons clear the pending flag on NetworthTracker, store
 * the choice in MarketConfig, save it and close the screen.
 */
package com.pridador.gui;

import com.pridador.MarketConfig;
import com.pridador.NetworthTracker;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

import org.joml.Matrix3x2fStack;

/**
 * "Terms of Agreement" screen. Explains what the mod reads, uploads and runs
 * in the background, and what stays private. Styled to match the mod.
 * "I Agree" records consent and enables the accurate-estimate commands;
 * declining keeps them off. Scrollable body so the full text always fits.
 */
@Environment(EnvType.CLIENT)
public class TermsScreen extends class_437 {
    private static final int C_ACCENT = 0xFF39D0FF;
    private static final int C_PANEL  = 0xFF0A1220;

    /**
     * Panel size and top-left corner in unscaled coordinates; the scale is applied only through
     * the matrix when drawing.
     */
    private int pw, ph, px, py;
    /**
     * Stays 1.0 until layout computes it from the screen size.
     */
    private double uiScale = 1.0;
    /**
     * Set when the screen object is built and passed to Ui.openPop, whose value multiplies uiScale
     * while rendering.
     */
    private final long lsmOpenedAt = System.currentTimeMillis();
    /**
     * Pixel offset of the body from its top, kept between 0 and the overflow height by the wheel
     * handler.
     */
    private int scroll = 0;
    private List<class_5481> body = new ArrayList<>();
    /**
     * Edges of the body area; lines are drawn from bodyL and skipped outside bodyTop..bodyBot.
     */
    private int bodyTop, bodyBot, bodyL, bodyR;

    /**
     * Paragraphs are joined with a blank-line separator so layout can split on the same string and
     * wrap each one on its own; the § sequences are Minecraft formatting codes.
     */
    private static final String TERMS = String.join("\n\n",
        "§a§lThis was personally approved by the developers of the server.",

        "Welcome to the Lifesteal Market mod. Please read these terms before using it. "
        + "By continuing you confirm that you understand and accept how the mod works.",

        "The mod reads publicly visible auction house data and your own account "
        + "information while you are connected to the Lifesteal server, and uses it to "
        + "show you live prices, price history, order books, net worth and market "
        + "statistics. It only ever reads: it is a viewer and a personal net worth "
        + "tracker. It does not buy, sell, or list items for you, and never acts in the "
        + "world without you choosing to.",

        "To power the shared price charts and the public net worth leaderboard, the mod "
        + "uploads anonymised market observations such as item names, prices and sale "
        + "timing, and, if you keep your profile public, your calculated net worth total "
        + "and username. You can hide your net worth from the leaderboard at any time in "
        + "Settings. Price data is pooled across everyone who runs the mod so the whole "
        + "community gets a more accurate picture.",

        "§b§lYour net worth is now kept as a history, not just a current figure. "
        + "§7So the mod can show how wealth changes over time, your total is recorded "
        + "periodically — at most a few times an hour, and only when it has actually "
        + "moved — and roughly the last 300 readings are kept. While your profile is "
        + "public, other players can see that history; the moment you switch net worth "
        + "to private it is hidden from everyone except you. It is a running total only: "
        + "it never records which items you own.",

        "§b§lYour ender chest stays private unless you say otherwise. "
        + "§7What is inside it is never uploaded, and nobody can look in it, unless you "
        + "switch \"Ender chest: Shared\" on yourself in Settings. It is off until you "
        + "do. While it is on, other players can open your chest from your leaderboard "
        + "card and see what the mod last read in it. Switching it back off deletes the "
        + "shared copy straight away.",

        "To calculate the most accurate estimates possible, the mod runs ordinary game "
        + "commands for you, quietly and in the background. This includes reading your "
        + "past listings and sales, your coin balance when the sidebar cannot be read, "
        + "and your ender chest contents. These are the same commands you could type "
        + "yourself; the mod simply runs them automatically, spaced out over time, and "
        + "hides their chat output. If you do not agree, these commands will not run and "
        + "your estimates will be less accurate or unavailable.",

        "§b§lPrivacy and your connection. "
        + "§7The mod talks to the Lifesteal Market server to fetch prices and share "
        + "market data. Like any server you connect to (including the game itself), that "
        + "connection shows your IP address. It is used only to limit abuse: it is "
        + "hashed the instant it arrives, is never written to a log or a file, never "
        + "shown to anyone, and never sold or shared. The mod also saves a random ID on "
        + "your PC so the server can tell accounts apart. It contains nothing about you. "
        + "The mod does not read your files, run other programs, or collect anything "
        + "from your computer beyond the Minecraft data described above.",

        "§b§lWhere else the mod connects. "
        + "§7Two other connections happen automatically, and you should know about "
        + "them. On startup the mod checks a small public file on GitHub to find the "
        + "market server's current address — GitHub sees your IP for that one request. "
        + "Player faces on the leaderboard are fetched through the market server, which "
        + "gets them from a face service on your behalf, so that service never sees your "
        + "IP or which names you look at. When you click a link in the mod — Discord, "
        + "the store, a partner — it opens in your own browser, and only then does that "
        + "site see you. The mod never opens a link without you clicking it.",

        "§b§lLinking Discord is optional. "
        + "§7Nothing here requires it. If you choose to run /link, the market server "
        + "stores which Discord account belongs to your username, so the bot can send "
        + "you the price alerts you set and let you manage them with Discord commands. "
        + "That link is never shown publicly and is used for nothing else. There is no "
        + "self-serve unlink yet, so if you want it removed, ask the developer and it "
        + "will be deleted.",

        "The mod paces its commands and requests to avoid spamming the server. Please do "
        + "not modify it to bypass those limits.",

        "All prices, estimates and net worth figures are approximations for convenience "
        + "only, with no guarantee of accuracy. Your trading decisions are your own, and "
        + "the mod authors are not liable for any losses in game.",

        "These terms may change as the mod develops. Continued use after a change means "
        + "you accept the updated terms.",

        "Choose below. \"I Agree\" enables the accurate estimate commands described "
        + "above. \"I Don't Agree\" keeps them disabled, and this screen will appear again "
        + "next time you join."
    );

    public TermsScreen() { super(class_2561.method_43470("Terms of Agreement")); }

    @Override
    protected void method_25426() {
        int cx = field_22789 / 2, cy = field_22790 / 2;
        // Fixed design size; the real on-screen size comes from uiScale.
        pw = 300; ph = 360;
        double f = com.pridador.MarketConfig.guiFrac();
        // The smaller ratio keeps both axes inside the fraction, e.g. an 854x480 screen with f =
        // 0.8 gives 2.28 and 1.07, so uiScale is 1.07 and height limits it.
        uiScale = Math.min(field_22789 * f / pw, field_22790 * f / ph);
        px = cx - pw / 2; py = cy - ph / 2;
        bodyL = px + 14; bodyR = px + pw - 14;
        // The 34 px top inset clears the 26 px header band, and the 40 px bottom inset clears the
        // button row at ph - 30.
        bodyTop = py + 34; bodyBot = py + ph - 40;

        // A fresh list each time, so running layout again does not duplicate lines.
        body = new ArrayList<>();
        // A limit of -1 keeps trailing empty paragraphs instead of dropping them.
        String[] paras = TERMS.split("\n\n", -1);
        for (int i = 0; i < paras.length; i++) {
            // The §7 prefix makes gray the default colour of each paragraph, and wrapping uses the
            // body width.
            body.addAll(this.field_22793.method_1728(class_2561.method_43470("§7" + paras[i]), bodyR - bodyL));
            // One empty line between paragraphs, none after the last.
            if (i < paras.length - 1) body.add(class_5481.field_26385);
        }

        // Two equal buttons span the inner width: (300 - 28 - 10) / 2 = 131 px each, 10 px apart,
        // 30 px above the panel bottom.
        int gap = 10, bw = (pw - 28 - gap) / 2, by = py + ph - 30;
        method_37063(new StyledButton(px + 14, by, bw, 20,
            class_2561.method_43470("§a§lI Agree"), this::agree)
            .accent(0xFF22E88A));
        method_37063(new StyledButton(px + 14 + bw + gap, by, bw, 20,
            class_2561.method_43470("§c§lI Don't Agree"), this::decline)
            .accent(0xFFFF556E));
    }

    /**
     * Enables accurate mode for this session and persists consent before closing, so the saved
     * config holds the choice even if closing fails; the close is skipped when field_22787 is
     * null.
     */
    private void agree() {
        NetworthTracker.accurateEnabled = true;
        NetworthTracker.INSTANCE.pendingTos = false;
        MarketConfig.get().tosAccepted = true;
        MarketConfig.save();
        if (field_22787 != null) field_22787.method_1507(null);
    }

    /**
     * Same steps as agree with every flag false.
     */
    private void decline() {
        NetworthTracker.accurateEnabled = false;
        NetworthTracker.INSTANCE.pendingTos = false;
        MarketConfig.get().tosAccepted = false;
        MarketConfig.save();
        if (field_22787 != null) field_22787.method_1507(null);
    }

    @Override public boolean method_25422() { return false; }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float d) {
        super.method_25420(ctx, mx, my, d);
    }

    // Map screen coordinates into the scaled panel's coordinate space.
    private double toGuiX(double x) {
        // Inverts the scaling about the centre, e.g. width 800, uiScale 2, x = 600 gives (600 -
        // 400) / 2 + 400 = 500.
        return (x - field_22789 / 2.0) / uiScale + field_22789 / 2.0;
    }
    private double toGuiY(double y) {
        return (y - field_22790 / 2.0) / uiScale + field_22790 / 2.0;
    }

    @Override
    public boolean method_25402(class_11909 c, boolean d) {
        // Rebuilds the click with mapped coordinates and keeps its third component, so buttons
        // laid out in unscaled space are hit where they appear.
        return super.method_25402(new class_11909(toGuiX(c.comp_4798()), toGuiY(c.comp_4799()), c.comp_4800()), d);
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double v) {
        int lineH = 9;
        // Overflow height, e.g. 60 lines * 9 = 540 minus a 286 px body leaves 254.
        int maxScroll = Math.max(0, body.size() * lineH - (bodyBot - bodyTop));
        // Moves three lines per wheel step and uses only the sign of v, so a positive v scrolls
        // toward the top; the clamp keeps 0 when the text fits.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(v) * lineH * 3));
        // Returns true for every wheel event, whatever the pointer position.
        return true;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Drawn before the matrix push, so the theme background fills the unscaled screen.
        ThemeBg.draw(ctx, field_22789, field_22790);
        // Maps the mouse into panel space so hover checks in super match the scaled buttons.
        final int gmx = (int) Math.round(toGuiX(mouseX));
        final int gmy = (int) Math.round(toGuiY(mouseY));

        Matrix3x2fStack m = ctx.method_51448();
        float cxp = field_22789 / 2.0f, cyp = field_22790 / 2.0f;
        double lsmEff = uiScale * com.pridador.gui.Ui.openPop(lsmOpenedAt);
        // Translate, scale, translate back scales about the screen centre, not the top-left
        // corner.
        m.pushMatrix();
        m.translate(cxp, cyp);
        m.scale((float) lsmEff, (float) lsmEff);
        m.translate(-cxp, -cyp);

        StyledButton.roundFill(ctx, px, py, pw, ph, C_PANEL);
        StyledButton.roundBorder(ctx, px, py, pw, ph, C_ACCENT);
        // Header band 25 px tall behind the title.
        ctx.method_25294(px + 1, py + 1, px + pw - 1, py + 26, 0xFF16181C);
        ctx.method_27534(this.field_22793,
            class_2561.method_43470("§b§lTERMS OF AGREEMENT"), px + pw / 2, py + 9, 0xFFFFFFFF);

        ctx.method_44379(bodyL, bodyTop, bodyR, bodyBot);
        int y = bodyTop - scroll;
        for (class_5481 line : body) {
            // A line is skipped when its top is more than 2 px above bodyBot's limit or over 12 px
            // above bodyTop, but y still advances so later lines keep their positions.
            if (y > bodyBot - 2 || y < bodyTop - 12) { y += 9; continue; }
            ctx.method_35720(this.field_22793, line, bodyL, y, 0xFFFFFFFF);
            y += 9;
        }
        ctx.method_44380();

        int lineH = 9;
        // Same formula as the wheel handler; both must change together or the hint and the clamp
        // disagree.
        int maxScroll = Math.max(0, body.size() * lineH - (bodyBot - bodyTop));
        // The hint shows only when the text overflows the body.
        if (maxScroll > 0) ctx.method_27535(this.field_22793,
            class_2561.method_43470("§8▲▼ scroll"), bodyR - 46, bodyTop - 11, 0xFFFFFFFF);

        // Called inside the pushed matrix so the buttons are drawn at the same scale as the panel.
        super.method_25394(ctx, gmx, gmy, delta);
        m.popMatrix();
    }

}
