package com.pridador.gui;

import com.pridador.MarketConfig;
import com.pridador.Nameplate;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5251;

import org.joml.Matrix3x2fStack;

/** Shared drawing helpers for the market screen. */
@Environment(EnvType.CLIENT)
final class Ui {

    static final int GOLD = 0xFFFFC23D;   // price pill accent
    static final int GREEN = 0xFF22E88A;

    private Ui() {}

    /** Horizontal gradient fill. */
    static void hGrad(class_332 ctx, int x1, int y1, int x2, int y2, int c1, int c2, int step) {
        int w = x2 - x1;
        if (w <= 0) return;
        for (int x = 0; x < w; x += step) {
            int xe = Math.min(x + step, w);
            // Each step's colour is taken at its left edge, so the last band never quite reaches
            // c2 unless step is 1.
            float f = w <= 1 ? 0f : (float) x / (w - 1);
            ctx.method_25294(x1 + x, y1, x1 + xe, y2, StyledButton.lerpColor(c1, c2, f));
        }
    }

    /**
     * A rounded panel with corner ticks and an inline heading.
     */
    static void panel(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                      int bg, int border, String title, String subtitle) {
        long t0 = System.currentTimeMillis();
        // soft drop shadow
        StyledButton.roundFill(ctx, x + 4, y + 5, w, h, 0x66000000);
        // body — rounded, solid
        StyledButton.roundFill(ctx, x, y, w, h, bg | 0xff000000);
        // vignette + top/bottom flourish
        ctx.method_25296(x + 1, y + 1, x + w - 1, y + h - 1, 0x0affffff, 0x1e000000);
        hGrad(ctx, x + 1, y + 31, x + 11, y + h - 1, 0x24000000, 0, 3);
        hGrad(ctx, x + w - 11, y + 31, x + w - 1, y + h - 1, 0, 0x24000000, 3);
        ctx.method_25296(x + 1, y + h - 11, x + w - 1, y + h - 1, 0, 0x24000000);
        // header band + accent wash
        ctx.method_25294(x + 1, y + 1, x + w - 1, y + 30, 0xFF0C1220);
        hGrad(ctx, x + 1, y + 1, x + (int) (w * 0.55), y + 30, 0x2e000000 | (border & 0xFFFFFF), 0, 4);
        ctx.method_25294(x + 1, y + 30, x + w - 1, y + 31, 0xaa000000 | (border & 0xFFFFFF));
        // shadow under title band
        ctx.method_25296(x + 1, y + 31, x + w - 1, y + 35, 0x33000000 | (border & 0xFFFFFF), 0);
        // a floating sheen that drifts along the header
        float sp = (t0 % 3800L) / 3800f;
        // The 62 px margin keeps the 60 px sheen inside the header at the far end of its sweep.
        int sx = x + 1 + (int) ((w - 62) * sp);
        hGrad(ctx, sx, y + 30, sx + 30, y + 31, 0x00ffffff, 0x88ffffff, 3);
        hGrad(ctx, sx + 30, y + 30, sx + 60, y + 31, 0x88ffffff, 0x00ffffff, 3);
        // outer + inner border
        StyledButton.roundBorder(ctx, x, y, w, h, 0xff000000 | (border & 0xFFFFFF));
        StyledButton.roundBorder(ctx, x - 1, y - 1, w + 2, h + 2, (border & 0xFFFFFF) | 0x2a000000);
        // corner ticks
        int L = 7, c = 0xcc000000 | (border & 0xFFFFFF);
        ctx.method_25294(x + 3, y + 3, x + 3 + L, y + 4, c);
        ctx.method_25294(x + 3, y + 3, x + 4, y + 3 + L, c);
        ctx.method_25294(x + w - 3 - L, y + 3, x + w - 3, y + 4, c);
        ctx.method_25294(x + w - 4, y + 3, x + w - 3, y + 3 + L, c);
        ctx.method_25294(x + 3, y + h - 4, x + 3 + L, y + h - 3, c);
        ctx.method_25294(x + 3, y + h - 3 - L, x + 4, y + h - 3, c);
        ctx.method_25294(x + w - 3 - L, y + h - 4, x + w - 3, y + h - 3, c);
        ctx.method_25294(x + w - 4, y + h - 3 - L, x + w - 3, y + h - 3, c);
        // heading text — bold, scaled 1.25x
        class_2561 head = class_2561.method_43470(title)
                .method_10862(class_2583.field_24360.method_27703(class_5251.method_27717(border & 0xFFFFFF)).method_10982(true));
        Matrix3x2fStack m = ctx.method_51448();
        m.pushMatrix();
        m.translate(x + 12, (float) y + 10);
        m.scale(1.25f, 1.25f);
        ctx.method_27535(tr, head, 0, 0, 0xFFFFFFFF);
        m.popMatrix();
        // The heading is drawn at 1.25x scale, so its width is scaled the same way and rounded up
        // before placing the subtitle.
        int hx = x + 12 + (int) Math.ceil(tr.method_27525(head) * 1.25f) + 6;
        ctx.method_27535(tr, class_2561.method_43470(subtitle), hx, y + 12, 0xFFFFFFFF);
    }

    /** Section heading with a fading rule to the right. */
    static void sectionHead(class_332 ctx, class_327 tr, int x, int y, int xEnd,
                            String title, String meta, int accent) {
        ctx.method_27535(tr, class_2561.method_43470(title), x, y, 0xFFFFFFFF);
        // The rule stops 7 px short of meta when meta is given, or runs to xEnd when it is null.
        int rEnd = xEnd - (meta != null ? tr.method_1727(meta) + 7 : 0);
        hGrad(ctx, x + tr.method_1727(title) + 7, y + 4, rEnd, y + 5,
                0x66000000 | (accent & 0xFFFFFF), 0x14FFFFFF, 4);
        if (meta != null) {
            ctx.method_27535(tr, class_2561.method_43470(meta), xEnd - tr.method_1727(meta), y, 0xFFFFFFFF);
        }
    }

    /** A gold badge pill with a drop shadow — used for listing prices. */
    static int pricePill(class_332 ctx, class_327 tr, int right, int y, String price) {
        int pw = tr.method_1727(price) + 14;
        int ph = 13;
        // slanted sides
        int slant = 4;
        for (int i = 0; i < ph; i++) {
            // The offset goes from slant at the top row to 0 at the bottom row, which gives the
            // slanted side. ph must be above 1.
            int xOff = Math.round((ph - 1 - i) * slant / (float) (ph - 1));
            ctx.method_25294(right - pw + xOff + 1, y + 1 + i, right + xOff + 1, y + 1 + i + 1, 0x66000000);
        }
        for (int i = 0; i < ph; i++) {
            int xOff = Math.round((ph - 1 - i) * slant / (float) (ph - 1));
            // The top row is a highlight. Rows below it shade from gold toward dark.
            int fill = i == 0 ? 0xFFFFE29A : StyledButton.lerpColor(GOLD, 0xFF6E5210, (i - 1) / (float) (ph - 1));
            ctx.method_25294(right - pw + xOff, y + i, right + xOff, y + i + 1, fill);
        }
        ctx.method_51439(tr, class_2561.method_43470(price).method_10862(class_2583.field_24360.method_10982(true)),
                right - pw + slant / 2 + 6, y + 3, 0xFF3A2A00, false);
        return pw;
    }

    /**
     * A bold gold ribbon label with a drop shadow.
     */
    static void ribbon(class_332 ctx, class_327 tr, int x, int y, String label) {
        // measure the label with a forced bold style so the fill matches the text width
        class_2561 lt = class_2561.method_43470(label).method_10862(class_2583.field_24360.method_10982(true));
        int tw = tr.method_27525(lt) + 14;
        int h = 11;
        // shadow
        StyledButton.roundFill(ctx, x + 1, y + 1, tw, h, 0x66000000);
        // gold gradient body
        ctx.method_25296(x, y, x + tw, y + h, GOLD, StyledButton.lerpColor(GOLD, 0xFF000000, 0.25f));
        StyledButton.roundBorder(ctx, x, y, tw, h, 0xFFFFE29A);
        ctx.method_51439(tr, lt, x + 7, y + 2, 0xFF3A2A00, false);
    }

    /**
     * Truncate styled text (with an ellipsis) to fit {@code maxW}, preserving
     * each run's colour — so a coloured nameplate never bleeds outside its card.
     */
    static class_2561 fitText(class_327 tr, class_2561 t, int maxW) {
        // Text that already fits is returned as is, and keeps its original structure.
        if (tr.method_27525(t) <= maxW) return t;
        // flatten runs: list of [substring, style]
        List<Object[]> runs = new ArrayList<>();
        // Returning Optional.empty() keeps the visitor going over every run. Each run keeps its
        // style, which is why colours survive truncation.
        t.method_27658((style, s) -> { runs.add(new Object[]{s, style}); return Optional.empty(); }, class_2583.field_24360);
        class_5250 out = class_2561.method_43473();
        int used = 0;
        int ell = tr.method_1727("\u2026");
        for (Object[] r : runs) {
            String s = (String) r[0];
            class_2583 st = (class_2583) r[1];
            for (int i = 0; i < s.length(); i++) {
                String ch = String.valueOf(s.charAt(i));
                int cw = tr.method_1727(ch);
                // Room for the ellipsis is reserved before each glyph is added, so the result
                // never goes over maxW even after the ellipsis is appended.
                if (used + cw + ell > maxW) {
                    out.method_10852(class_2561.method_43470("\u2026"));
                    return out;
                }
                out.method_10852(class_2561.method_43470(ch).method_10862(st));
                used += cw;
            }
        }
        return out;
    }

    /** Truncate plain text with an ellipsis to fit a pixel width. */
    static String fit(class_327 tr, String s, int maxW) {
        if (tr.method_1727(s) <= maxW) return s;
        String out = s;
        while (out.length() > 1 && tr.method_1727(out + "\u2026") > maxW) out = out.substring(0, out.length() - 1);
        return out + "\u2026";
    }

    /** A frosted skeleton placeholder card with a traveling shimmer highlight. */
    static void shimmerCard(class_332 ctx, int x, int y, int w, int h) {
        StyledButton.roundFill(ctx, x, y, w, h, 0x8010161F);
        StyledButton.roundBorder(ctx, x, y, w, h, 0x22ffffff);
        float p = (System.currentTimeMillis() % 1600L) / 1600f;
        // The band starts 40 px left of the card so the shimmer enters from outside the edge.
        int bx = x + (int) ((w + 40) * p) - 40;
        int bw = 34;
        int b0 = Math.max(x + 1, bx), b1 = Math.min(x + w - 1, bx + bw);
        // The shimmer is skipped unless at least 2 px are visible, so neither half is ever empty.
        if (b1 > b0 + 1) {
            int mid = (b0 + b1) / 2;
            hGrad(ctx, b0, y + 1, mid, y + h - 1, 0x00ffffff, 0x12ffffff, 3);
            hGrad(ctx, mid, y + 1, b1, y + h - 1, 0x12ffffff, 0x00ffffff, 3);
        }
    }

    /** A subtle "SAVED" confirmation pill. */
    static void savePill(class_332 ctx, class_327 tr, int x, int y, String label) {
        int pw = tr.method_1727(label) + 8;
        StyledButton.roundFill(ctx, x, y, pw, 11, 0x3322E88A);
        StyledButton.roundBorder(ctx, x, y, pw, 11, 0x5522E88A);
        ctx.method_27535(tr, class_2561.method_43470(label), x + 4, y + 2, 0xFFFFFFFF);
    }

    /** A small accent-tinted type chip (Sword / Rank / …). Returns its width. */
    static int typePill(class_332 ctx, class_327 tr, int rightX, int y, String label, int accent) {
        int w = tr.method_1727(label) + 8;
        StyledButton.roundFill(ctx, rightX - w, y, w, 9, (StyledButton.lerpColor(accent | 0xFF000000, 0xFF000000, 0.72f)) & 0xe0FFFFFF);
        StyledButton.roundBorder(ctx, rightX - w, y, w, 9, (accent & 0x00FFFFFF) | 0x66000000);
        ctx.method_27535(tr, class_2561.method_43470(label), rightX - w + 4, y + 1, 0xFFFFFFFF);
        return w;
    }

    /** A rounded surface card with soft shadow + subtle gradient — used for items/cells. */
    static void card(class_332 ctx, int x, int y, int w, int h, int border) {
        StyledButton.roundFill(ctx, x + 2, y + 2, w, h, 0x50000000);          // shadow
        StyledButton.roundFill(ctx, x, y, w, h, 0xE00E141F);
        ctx.method_25296(x + 1, y + 1, x + w - 1, y + h - 1, 0x0cffffff, 0x20000000); // vignette
        StyledButton.roundBorder(ctx, x, y, w, h, border);
    }

    /** A filled colour swatch with a faint rim. */
    static void chip(class_332 ctx, int x, int y, int size, int color) {
        ctx.method_25294(x, y, x + size, y + size, color);
        StyledButton.roundBorder(ctx, x - 1, y - 1, size + 2, size + 2, 0x44FFFFFF);
    }

    /** A small horizontal gradient bar (e.g. a gradient nameplate sample), bordered. */
    static void gradStrip(class_332 ctx, int x, int y, int w, int h, int c1, int c2) {
        hGrad(ctx, x, y, x + w, y + h, c1, c2, 1);
        StyledButton.roundBorder(ctx, x - 1, y - 1, w + 2, h + 2, 0x44FFFFFF);
    }

    /** Two animated hues for the rainbow nameplate preview. */
    static int[] rainbowPair() {
        float t = (System.currentTimeMillis() % 3000L) / 3000f;
        return new int[]{ MarketConfig.hsv(t, 0.6f, 1f),
                MarketConfig.hsv((t + 0.33f) % 1f, 0.6f, 1f) };
    }

    /** A slowly-cycling rainbow band — the "Nameplate" accent. */
    static void rainbowBand(class_332 ctx, int x, int y, int x2, int y2) {
        float t = (System.currentTimeMillis() % 6000L) / 6000f;
        int w = x2 - x;
        for (int i = 0; i < w; i += 2) {
            int e = Math.min(i + 2, w);
            float hue = (t + 0.85f * i / w) % 1f;
            ctx.method_25294(x + i, y, x + e, y2, MarketConfig.hsv(hue, 0.5f, 0.95f));
        }
    }

    /** Parse a hex colour (with or without a leading '#') to ARGB, else fallback. */
    static int argb(String hex, int fallback) {
        try {
            String h = hex.replace("#", "").trim();
            // The value is parsed as long so 8-digit hex does not overflow. The alpha is then
            // forced opaque, so any alpha in the string is overridden. A null hex falls to the
            // fallback through the catch.
            return 0xFF000000 | (int) Long.parseLong(h, 16);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Render a stored nameplate spec as a Minecraft Text: per-letter for
     * gradients/pride, plain (accent 0 → first colour) for a solid hex.
     */
    static class_2561 colouredName(String text, String spec) {
        if (spec == null || spec.isEmpty()) return class_2561.method_43470(text);
        // n is never 0, so colourAt can use it as a divisor even for empty text.
        int n = Math.max(1, text.length());
        if (!Nameplate.perLetter(spec)) {
            int c = Nameplate.colourAt(spec, 0, n);
            return class_2561.method_43470(text).method_10862(class_2583.field_24360.method_27703(class_5251.method_27717(c)));
        }
        class_5250 out = class_2561.method_43473();
        for (int i = 0; i < text.length(); i++) {
            int c = Nameplate.colourAt(spec, i, n);
            out.method_10852(class_2561.method_43470(String.valueOf(text.charAt(i)))
                    .method_10862(class_2583.field_24360.method_27703(class_5251.method_27717(c))));
        }
        return out;
    }

    /** A soft radial glow (concentric rounded rects) — the featured card's aura. */
    static void radialGlow(class_332 ctx, int cx, int cy, int r, int color, int peakAlpha) {
        // layered, shrinking alpha rings approximate a radial falloff
        for (int k = 5; k >= 1; k--) {
            int rr = r * k / 5;
            // Rings are drawn from outermost (k=5) inward. Alpha grows toward the centre, from 1/8
            // up to 5/8 of peakAlpha, and the rings stack.
            int a = peakAlpha * (6 - k) / 8; // outer rings fainter
            StyledButton.roundFill(ctx, cx - rr, cy - rr * 2 / 3, rr * 2, rr * 4 / 3,
                    (a << 24) | (color & 0xFFFFFF));
        }
    }

    /** Faint horizontal scanlines, for the retro theme. */
    static void scanlines(class_332 ctx, int x1, int y1, int x2, int y2) {
        for (int y = y1; y < y2; y += 3) {
            ctx.method_25294(x1, y, x2, y + 1, 0x05FFFFFF);
        }
    }

    /** White star motes drifting sideways. */
    static void starDrift(class_332 ctx, int x, int y, int w, int h, int id, int count) {
        starDrift(ctx, x, y, w, h, id, count, 0x00FFFFFF);
    }

    /** Star motes in one colour drifting sideways at varying speeds. */
    static void starDrift(class_332 ctx, int x, int y, int w, int h, int id, int count, int color) {
        long now = System.currentTimeMillis();
        int base = color & 0xFFFFFF;
        for (int i = 0; i < count; i++) {
            // -1640531527 is the signed int form of 0x9E3779B9. Multiplying by it scatters nearby
            // (id, i) seeds into unrelated bits, and overflow wraps as intended. The same id and
            // count always place the same motes.
            int h0 = (id * 31 + i) * -1640531527;
            // Math.abs(Integer.MIN_VALUE) stays negative, so px or py can come out negative for
            // that one hash. A zero w or h throws ArithmeticException.
            int px = Math.abs(h0) % w, py = Math.abs(h0 >> 8) % h;
            float drift = (now % 14000L) / 14000f * w;          // slow horizontal drift
            // Motes with i % 3 equal to 0, 1 or 2 drift at one, two or three thirds of the base
            // speed. The sum wraps modulo w, so each mote stays inside the band.
            int sx = x + (int) ((px + drift * (i % 3 + 1) / 3f) % w);
            // Alpha ranges from 46 to 101, so motes stay faint.
            int al = 46 + Math.abs(h0 >> 16) % 56;              // faint alpha
            ctx.method_25294(sx, y + py, sx + 1, y + py + 1, (al << 24) | base);
        }
    }

    /** Scale-up for a cosmetic's tag glyph — a handful of symbols read a touch
     *  larger than ordinary ones. */
    static float tagScale(String glyph) {
        String g = strip(glyph);
        for (char c : "♛♚♕♔♦♣♥♠♪◉☾⚔☯✧".toCharArray()) {
            if (g.indexOf(c) >= 0) return 1.3f;
        }
        return 1.0f;
    }

    /** True if a cached image is safe to hand Minecraft — parseable, sane and
     *  BOUNDED dimensions (reads only the header, so it's cheap before decode). */
    static boolean imageWithinBounds(byte[] b, int maxW, int maxH) {
        // The 12,000,000-byte cap and the empty check reject input before ImageIO looks at it.
        if (b == null || b.length == 0 || b.length > 12000000) return false;
        try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(b))) {
            if (iis == null) return false;
            Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
            if (!it.hasNext()) return false;
            ImageReader r = it.next();
            try {
                r.setInput(iis);
                // Only the first frame's header dimensions are read here, not the pixels.
                return r.getWidth(0) > 0 && r.getHeight(0) > 0
                        && r.getWidth(0) <= maxW && r.getHeight(0) <= maxH;
            } finally {
                // dispose releases reader resources even when the size checks throw.
                r.dispose();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * (?i) with "." removes § plus any following char, including non-format characters.
     */
    private static final Pattern SECTION = Pattern.compile("(?i)§.");

    static String strip(String s) {
        return s == null ? "" : SECTION.matcher(s).replaceAll("");
    }

    static int widthNoCodes(class_327 tr, String s) {
        return tr.method_1727(strip(s));
    }

    static String trim(String s, int n) {
        // n must be at least 1 when truncation happens. The result is then exactly n chars,
        // counting the ellipsis.
        return s.length() <= n ? s : s.substring(0, n - 1) + "\u2026";
    }

    /** Smooth deceleration — travels fast, settles soft. */
    static double easeOut(double t) {
        t = Math.max(0, Math.min(1, t));
        return 1 - Math.pow(1 - t, 3);
    }

    /** Last nav-switch timestamp. */
    static volatile long navSwitchAt = 0;

    /** Content entrance scale; always 1.0 (no pop). */
    static double openPop(long openedAt) {
        return 1.0;
    }

    /** Per-card stagger alpha — each card eases in after the previous one. */
    static int stagger(long openedAt, int i) {
        double p = (System.currentTimeMillis() - openedAt - i * 22L) / 160.0;
        // Each card starts 22 ms after the previous one and takes 160 ms to fade in. easeOut
        // clamps, so alpha stays within 0 to 255.
        return (int) (255 * easeOut(p));
    }

    /**
     * Kinetic scroll for a pixel viewport: eases toward {@link #target}.
     */
    @Environment(EnvType.CLIENT)
    static final class Scroll {
        double target, pos;
        private long last = System.currentTimeMillis();

        /** Advance the spring and return a pixel offset to draw at. */
        int tick() {
            long now = System.currentTimeMillis();
            // dt is capped at 100 ms so a stall or the first frame after a pause cannot leap the
            // whole distance in one step.
            double dt = Math.min(100L, now - last);
            last = now;
            // time-based exponential ease (~80 ms time-constant) so it catches up
            // at the same speed at any frame rate
            pos += (target - pos) * (1.0 - Math.exp(-dt / 80.0));
            // The residual is snapped within a quarter pixel so pos reaches the target exactly
            // instead of creeping toward it forever.
            if (Math.abs(pos - target) < 0.25) pos = target;
            return (int) Math.round(pos);
        }

        void reset() { target = 0; pos = 0; }

        /** Nudge: accumulate onto the target, then clamp. */
        void by(double dy, int maxOff) {
            // A negative maxOff counts as 0, so an empty or short list pins the target at the top.
            target = Math.max(0, Math.min(target + dy, Math.max(0, maxOff)));
        }

        /** Re-clamp after a layout/search change shrinks the extent. */
        void clamp(int maxOff) {
            target = Math.max(0, Math.min(target, Math.max(0, maxOff)));
            // pos is clamped too, so the next tick does not start from beyond the new end and draw
            // rows past the content.
            pos = Math.min(pos, Math.max(0, maxOff));
        }

        /** Single step for a fixed-height row list: snap the target to a
         *  whole-row multiple first, then move by exactly N rows, clamped to
         *  the list's extent. */
        void byRows(int n, int rowH, int total, int visibleH) {
            // The largest offset leaves the last full page of rows visible. At least one row
            // counts as visible, so a viewport shorter than a row still scrolls. Example: 20 rows
            // of 12 px in 60 px gives 5 visible and maxOff 180.
            int maxOff = Math.max(0, (total - Math.max(1, visibleH / rowH)) * rowH);
            // Snapping first means a step taken mid-glide lands on a row boundary instead of
            // carrying a fractional offset forward.
            double cur = Math.round(target / rowH) * (double) rowH;   // snap whole-row
            // The cast to long keeps n * rowH from overflowing int before it is added.
            double t = cur + (long) n * rowH;                          // then ±N rows
            target = Math.max(0, Math.min(t, maxOff));                // can't miss the end
        }

        /** Clamp the target to the row list's extent, then ease. */
        int tickRows(int rowH, int total, int visibleH) {
            int maxOff = Math.max(0, (total - Math.max(1, visibleH / rowH)) * rowH);
            // This only lowers the target, so a list that shrank never animates past its new end.
            // pos is left to ease back.
            if (target > maxOff) target = maxOff;
            return tick();
        }
    }

    /** Styled text in one accent colour. */
    static class_2561 label(String s, int accent) {
        return class_2561.method_43470(s).method_10862(class_2583.field_24360
                .method_27703(class_5251.method_27717(accent & 0xFFFFFF)));
    }

    /**
     * Paint a fixed scroll-fade edge over a clipped viewport: the rows
     * dissolve into this opaque panel colour at top/bottom instead of hard-cutting
     * at the border.
     */
    static void scrollEdges(class_332 ctx, int l, int top, int r, int bottom, int panelBg) {
        int p = 6;                       // fade depth in px
        long s = 0xFF000000L | (panelBg & 0xFFFFFF);
        // clear is the same rgb with alpha 0, so the fade does not pass through black.
        int solid = (int) s, clear = (int) (s & 0xFFFFFF); // same rgb, alpha 0
        ctx.method_25296(l, top, r, top + p, solid, clear);          // top
        ctx.method_25296(l, bottom - p, r, bottom, clear, solid);     // bottom
    }

    private static long lastEscAt = 0;
    /**
     * "Back" for sub-panels/overlays: a single tap returns to {@code parent};
     * a second tap within 450 ms closes the screen entirely.
     */
    static void escBack(class_310 client, class_437 parent) {
        if (client == null) return;
        long now = System.currentTimeMillis();
        // lastEscAt is shared across every screen, so a tap on one panel and a quick tap on
        // another still count as a double tap.
        boolean doubleTap = now - lastEscAt < 450;
        lastEscAt = now;
        // Passing null to method_1507 closes the current screen.
        client.method_1507(doubleTap ? null : parent);
    }

    /** Per-key animated 0..1 for an eased hover fade. */
    @Environment(EnvType.CLIENT)
    static final class HoverFade {
        /**
         * Each value holds {eased value, last tick ms}. The map is a plain HashMap, so it must
         * only be touched from the render thread.
         */
        private final Map<Integer, double[]> f = new HashMap<>();

        /** Current eased value for {@code key} given whether it's hovered now. */
        float tick(int key, boolean hovered) {
            long now = System.currentTimeMillis();
            double[] v = f.computeIfAbsent(key, k -> new double[]{0, now});
            // dt-aware ease (~45 ms constant) so the hover fade runs at the same
            // real-time speed at 144 fps as at 60, and can't overshoot
            double dt = Math.min(120.0, now - v[1]);
            v[1] = now;
            v[0] += ((hovered ? 1 : 0) - v[0]) * (1.0 - Math.exp(-dt / 45.0));
            // The map is wiped once it holds more than 400 keys. Every fade then restarts from 0
            // on its next tick.
            if (f.size() > 400) f.clear(); // keep memory bounded
            return (float) v[0];
        }
    }

    // ── Number tamer — one eased tween cache keyed by metric ────────────────
    /** Displayed value eases toward {@code target} so every metric glides to its
     *  new reading instead of jump-cutting; once within 0.04 % (or 1) it snaps
     *  home. Each key is its own independent tween. */
    private static final Map<String, double[]> COUNTERS = new ConcurrentHashMap<>();

    /** Round-to-nearest read of a tweened value. */
    static long counter(String key, long target) {
        double[] v = COUNTERS.computeIfAbsent(key, k -> new double[]{target});
        // Each call moves 14 % of the remaining gap, so the glide rate depends on how often it is
        // called, not on elapsed time. A first read returns the target at once because the cache
        // seeds with it. Example: cached 0, target 1000 reads 140, then 260.
        v[0] += (target - v[0]) * 0.14;
        // The snap threshold is 0.04 % of the target with a floor of 1. For target 1,000,000 that
        // is within 400; for small targets, within 1.
        if (Math.abs(v[0] - target) < Math.max(1, Math.abs(target) * 0.0004)) v[0] = target;
        return Math.round(v[0]);
    }

    /** A cosmetic's display name with its trailing category word(s) trimmed.
     *  One-word names are kept whole. */
    static String shortName(String dn, String cat) {
        String clean = strip(dn).trim();
        String[] kill = switch (cat) {
            case "tag" -> new String[]{"tag"};
            // longest first
            case "gradientname" -> new String[]{"gradient name", "gradient", "name"};
            case "nametag" -> new String[]{"nametag colour", "name colour", "nametag color", "name color", "colour", "color", "name"};
            case "bg" -> new String[]{"background"};
            default -> new String[0];
        };
        boolean trimmed = true;
        while (trimmed) {                              // peel repeats too: "… Gradient Name"
            trimmed = false;
            for (String w : kill) {
                // The space before each word stops "Tagtag" from matching. Lists run longest
                // first, so "gradient name" is removed whole before "name" alone.
                if (clean.toLowerCase(Locale.ROOT).endsWith(" " + w)) {
                    clean = clean.substring(0, clean.length() - w.length() - 1).trim();
                    trimmed = true;
                }
            }
        }
        // If everything was stripped, the whole stripped name is returned instead of an empty
        // string.
        return clean.isEmpty() ? strip(dn) : clean;
    }
}
