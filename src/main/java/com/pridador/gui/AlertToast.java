/*
 * Draws a fixed-size 196×40 notification card with a title, subtitle, accent colour and an icon,
 * and reports when it should stop showing. method_61989 receives the elapsed time, stores it in
 * elapsed and flips visibility once DURATION is reached. method_1986 reads that stored time to
 * animate the bell swing and shrink the countdown bar. drawFit shrinks either text line to the
 * space left of the icon.
 */
package com.pridador.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_368;
import net.minecraft.class_374;

import org.joml.Matrix3x2fStack;

/** Toast shown for a market alert, with an item icon or a swinging bell. */
@Environment(EnvType.CLIENT)
public class AlertToast implements class_368 {
    /**
     * Lifetime in the same time units as method_61989 receives; it drives both the visibility
     * switch and the countdown bar.
     */
    private static final long DURATION = 5500;
    private static final class_2960 BELL_TEX = class_2960.method_60655("pridador", "textures/bell.png");

    private final class_2561 title;
    private final class_2561 sub;
    private final long price;
    private final int accent;
    private final String item;

    private long elapsed = 0;
    private class_368.class_369 visibility = class_368.class_369.field_2210;

    public AlertToast(class_2561 title, class_2561 sub, long price, int accent) {
        this(title, sub, price, accent, "");
    }

    public AlertToast(class_2561 title, class_2561 sub, long price, int accent, String item) {
        this.title = title;
        this.sub = sub;
        this.price = price;
        this.accent = accent;
        // A null item becomes "" so the isEmpty check in method_1986 never sees null.
        this.item = item == null ? "" : item;
    }

    @Override public class_368.class_369 method_61988() { return visibility; }

    @Override
    public void method_61989(class_374 manager, long time) {
        elapsed = time;
        // Returns field_2209 from time 5500 onward and field_2210 before that.
        visibility = (time >= DURATION) ? class_368.class_369.field_2209 : class_368.class_369.field_2210;
    }

    @Override public int method_29049() { return 196; }
    @Override public int method_29050() { return 40; }

    @Override
    public void method_1986(class_332 ctx, class_327 tr, long startTime) {
        int w = method_29049(), h = method_29050();
        // Drops the alpha byte so each layer can OR in its own opacity, e.g. accent 0xFF39D0FF
        // becomes 0x39D0FF and the header glow becomes 0x3839D0FF.
        int acc = accent & 0xFFFFFF;

        StyledButton.roundFill(ctx, 3, 4, w - 3, h - 3, 0x66000000);
        StyledButton.roundFill(ctx, 0, 0, w, h, 0xFF070B12);
        ctx.method_25296(1, 1, w - 1, h - 1, 0x0EFFFFFF, 0x22000000);

        // Header glow over the first 72% of the width, fading to fully transparent.
        Ui.hGrad(ctx, 1, 1, (int) (w * 0.72), 15, 0x38000000 | acc, 0x00000000, 4);
        ctx.method_25294(0, 1, 3, h - 1, 0xFF000000 | acc);
        ctx.method_25294(3, 1, 4, h - 1, 0x55000000 | acc);
        StyledButton.roundBorder(ctx, 0, 0, w, h, 0xFF000000 | acc);
        // A faint halo one pixel outside the main border.
        StyledButton.roundBorder(ctx, -1, -1, w + 2, h + 2, 0x33000000 | acc);

        // Icon tile — the item rendered for real, the bell only when there is none.
        int ix = 10, iy = 11;
        // The 22-pixel tile starts 3 pixels before the icon, leaving a 3-pixel margin around the
        // 16-pixel icon.
        StyledButton.roundFill(ctx, ix - 3, iy - 3, 22, 22, 0x66000000);
        StyledButton.roundBorder(ctx, ix - 3, iy - 3, 22, 22, 0x44FFFFFF);
        // With an empty item, ItemIcons.draw is never called.
        boolean drewIcon = !item.isEmpty() && ItemIcons.draw(ctx, item, ix, iy, 1f);
        if (!drewIcon) {
            // Decaying swing for the first 700 time units: the amplitude falls linearly from 0.28
            // rad, e.g. at 350 it is 0.14, and it stays at 0 afterwards.
            float swing = (elapsed < 700) ? (float) Math.sin(elapsed / 55.0) * (1f - elapsed / 700f) * 0.28f : 0f;
            Matrix3x2fStack mtx = ctx.method_51448();
            mtx.pushMatrix();
            // The translate, rotate, translate sequence pivots the bell about (18, 13), near the
            // top centre of its 16-pixel box.
            mtx.translate(ix + 8, iy + 2);
            mtx.rotate(swing);
            mtx.translate(-(ix + 8), -(iy + 2));
            ctx.method_25302(class_10799.field_56883, BELL_TEX, ix, iy, 0, 0, 16, 16, 32, 32, 32, 32);
            mtx.popMatrix();
        }

        int tx = ix + 26;
        // Both lines start at x=36 and may use up to 150 pixels.
        drawFit(ctx, tr, title, tx, 8, w - tx - 10);
        drawFit(ctx, tr, sub, tx, 21, w - tx - 10);

        // Fraction of the lifetime still left, clamped at 0, e.g. elapsed 2750 gives 0.5 and a
        // 94-pixel bar.
        double left = Math.max(0.0, 1.0 - elapsed / (double) DURATION);
        int barW = (int) ((w - 8) * left);
        if (barW > 0) {
            Ui.hGrad(ctx, 4, h - 3, 4 + barW, h - 1, 0xFF000000 | acc, 0x66000000 | acc, 4);
        }
    }

    /** Draw a line shrunk to fit a pixel width, scaling around its origin. */
    private void drawFit(class_332 ctx, class_327 tr, class_2561 t, int x, int y, int maxW) {
        int tw = tr.method_27525(t);
        // Text that already fits is drawn unscaled.
        if (tw <= maxW) { ctx.method_51439(tr, t, x, y, 0xFFFFFFFF, true); return; }
        // Uniform shrink factor, e.g. 200 pixels of text into 150 gives 0.75, so the height
        // shrinks too.
        float s = (float) maxW / tw;
        Matrix3x2fStack mtx = ctx.method_51448();
        mtx.pushMatrix();
        // Scales about (x, y), so the top-left corner stays put.
        mtx.translate(x, y);
        mtx.scale(s, s);
        mtx.translate(-x, -y);
        ctx.method_51439(tr, t, x, y, 0xFFFFFFFF, true);
        mtx.popMatrix();
    }
}
