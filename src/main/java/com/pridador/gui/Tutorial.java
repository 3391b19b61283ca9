package com.pridador.gui;

import com.pridador.MarketConfig;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/** The guided tour: steps 0-5 on the stock terminal, 6 on the net-worth screen. It runs until
 *  {@link #finish} marks it done in the config. */
@Environment(EnvType.CLIENT)
public final class Tutorial {
    /**
     * Static state only; no instances.
     */
    private Tutorial() {}

    /**
     * Not saved. Only tutorialDone is persisted, and finish puts this back to 0.
     */
    public static int step = 0;

    private static final int W = 180, PAD = 6, BTN_W = 40, BTN_H = 14;

    /**
     * Read from the config on every call, so clearing tutorialDone re-arms the tour at once.
     */
    static boolean active() { return !MarketConfig.get().tutorialDone; }

    /** Dims the screen around {@code rect} (x1, y1, x2, y2 in screen pixels) and draws a callout
     *  with title, body, Skip and Next (Done when {@code last}) near the anchor.
     *  Returns {skipRect, nextRect}. */
    static int[][] drawSpotlight(class_332 ctx, class_327 tr, int screenW, int screenH, int[] rect,
                                 String title, String body, boolean last, int anchorX, int anchorY) {
        int acc = MarketConfig.themeColor(MarketConfig.get().theme);
        int dim = 0xB0000000;
        // Four bands cover everything but rect: full-width above and below, then left and right
        // between rect[1] and rect[3]. None overlap, so the dim is even.
        ctx.method_25294(0, 0, screenW, rect[1], dim);
        ctx.method_25294(0, rect[3], screenW, screenH, dim);
        ctx.method_25294(0, rect[1], rect[0], rect[3], dim);
        ctx.method_25294(rect[2], rect[1], screenW, rect[3], dim);
        // Drawn one pixel outside rect so the highlighted area itself stays uncovered.
        StyledButton.roundBorder(ctx, rect[0] - 1, rect[1] - 1, rect[2] - rect[0] + 2, rect[3] - rect[1] + 2, acc);

        List<class_5481> lines = tr.method_1728(class_2561.method_43470("§7" + body), W - 2 * PAD);
        // Padding, 12 for the title, 9 per wrapped line, a 4 gap, the button row and padding.
        // Three lines give 6+12+27+4+14+6 = 69.
        int h = PAD + 12 + lines.size() * 9 + 4 + BTN_H + PAD;
        // Centred on anchorX and kept 2 px inside the screen. On a 400 px screen, anchorX 390
        // gives 300, clamped to 218.
        int x = Math.max(2, Math.min(screenW - W - 2, anchorX - W / 2));
        // below the anchor when it fits, else above it
        int y = anchorY + 6 + h <= screenH ? anchorY + 6 : anchorY - 6 - h;
        // When neither side fits, this clamp keeps it on screen. If h is taller than the screen,
        // max wins and the top stays visible.
        y = Math.max(2, Math.min(screenH - h - 2, y));
        StyledButton.roundFill(ctx, x, y, W, h, 0xF0101420);
        StyledButton.roundBorder(ctx, x, y, W, h, acc);
        ctx.method_51439(tr, class_2561.method_43470("§l" + title), x + PAD, y + PAD, acc, true);
        int ly = y + PAD + 12;
        for (class_5481 line : lines) { ctx.method_35720(tr, line, x + PAD, ly, 0xFFFFFFFF); ly += 9; }

        int by = y + h - PAD - BTN_H;
        // Same x1, y1, x2, y2 form as rect, so callers can pass these straight to hit.
        int[] skip = {x + PAD, by, x + PAD + BTN_W, by + BTN_H};
        int[] next = {x + W - PAD - BTN_W, by, x + W - PAD, by + BTN_H};
        button(ctx, tr, skip, "Skip", 0xFF2A2F3A);
        button(ctx, tr, next, last ? "Done" : "Next", acc);
        return new int[][]{skip, next};
    }

    private static void button(class_332 ctx, class_327 tr, int[] r, String label, int color) {
        StyledButton.roundFill(ctx, r[0], r[1], r[2] - r[0], r[3] - r[1], color);
        ctx.method_27534(tr, class_2561.method_43470(label), (r[0] + r[2]) / 2, r[1] + 3, 0xFFFFFFFF);
    }

    /** True when (x, y) lies in {@code rect}, edges included; false for null. */
    static boolean hit(int[] rect, double x, double y) {
        // Closed on every edge. A null rect, such as a button not yet drawn, never hits.
        return rect != null && x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
    }

    /** Ends the tour for good and saves it. */
    static void finish() {
        MarketConfig.get().tutorialDone = true;
        // Saved so the tour stays done after a restart.
        MarketConfig.save();
        // A re-armed tour starts from step 0.
        step = 0;
    }
}
