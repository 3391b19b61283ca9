package com.pridador.gui;

import com.pridador.MarketConfig;
import com.pridador.ModSounds;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_1109;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_6382;

import org.joml.Matrix3x2fStack;

/**
 * Custom-drawn button with eased hover, a press flash, and optional primary, glass, ghost, icon,
 * chip and badge styles. Its builder setters return this so calls can be chained.
 */
@Environment(EnvType.CLIENT)
public class StyledButton extends class_339 {
    private final Runnable onPress;
    private boolean primary = false;
    private int accent = 0xFFE2B007;
    private List<class_2561> tooltip = null;
    /** Shows a "NEW" ribbon badge. */
    private boolean badge = false;
    /** Ghost: draws nothing but its tooltip. */
    private boolean ghost = false;
    /** Translucent tint fill. */
    private boolean glass = false;
    /** Icon-only button: a gear/bell drawn instead of a label. */
    private class_2960 iconTex = null;
    private static final class_2960 GEAR_TEX =
            class_2960.method_60655("pridador", "textures/gear.png");
    private static final class_2960 BELL_TEX =
            class_2960.method_60655("pridador", "textures/bell.png");
    /** Eased 0→1 hover progress, so highlights glide instead of snapping. */
    private float hover = 0f;
    /** Press ripple: bumps on click and decays, drawn as a bright flash + sink. */
    private float press = 0f;

    public StyledButton(int x, int y, int width, int height, class_2561 message, Runnable onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public StyledButton(int x, int y, int width, int height, class_2561 message, boolean primary, Runnable onPress) {
        this(x, y, width, height, message, onPress);
        this.primary = primary;
    }

    public StyledButton primary() { this.primary = true; return this; }

    /** No chrome at all; only the tooltip is drawn. */
    public StyledButton ghost() { this.ghost = true; return this; }
    /** Translucent accent-tinted fill. */
    public StyledButton glass() { this.glass = true; return this; }
    public StyledButton accent(int accentArgb) { this.accent = accentArgb; return this; }

    public StyledButton tooltip(String... lines) {
        this.tooltip = new ArrayList<>();
        for (String l : lines) this.tooltip.add(class_2561.method_43470(l));
        return this;
    }

    public StyledButton badge(boolean show) { this.badge = show; return this; }

    /** Icon-only: draws the gear icon centred, no text. */
    public StyledButton gearIcon() { this.iconTex = GEAR_TEX; return this; }
    public StyledButton bellIcon() { this.iconTex = BELL_TEX; return this; }
    /**
     * An optional swatch drawn at the button's left edge, with the label pushed
     * to its right: a solid colour, a gradient strip, a text tag or a theme thumbnail.
     */
    private boolean hasChip = false;
    private int chipColor = 0;
    private boolean hasChipGrad = false;
    private int chipG1 = 0, chipG2 = 0;
    private String chipTagText = null;
    private String chipThumbKey = null;

    /** A solid colour swatch. */
    public StyledButton chip(int argb) { this.hasChip = true; this.chipColor = argb; return this; }
    /**
     * The gradient flag is checked before the solid chip when drawing, so it takes precedence if
     * both are set.
     */
    public StyledButton chipGradient(int c1, int c2) { this.hasChipGrad = true; this.chipG1 = c1; this.chipG2 = c2; return this; }
    public StyledButton chipTag(String glyph) { this.chipTagText = glyph; return this; }
    /** A theme thumbnail in place of the swatch. */
    public StyledButton chipThumb(String artKey) { this.chipThumbKey = artKey; return this; }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        // onPress runs without any check, so it must not be null.
        onPress.run();
    }

    /** Starts the press flash and plays the click sound when the click lands. */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // The click sound and flash happen only when the base widget accepts the click, for
        // example inside its bounds and active.
        boolean handled = super.method_25402(click, doubled);
        if (handled) {
            press = 1.0f;
            playClick();
        }
        return handled;
    }

    @Override
    protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
        if (ghost) {
            if (this.method_49606() && tooltip != null)
                ctx.method_51434(class_310.method_1551().field_1772, tooltip, mouseX, mouseY);
            return;
        }
        float t = this.method_49606() ? 1f : 0f;
        // Ease hover progress so enter/exit fade instead of flipping instantly.
        hover += (t - hover) * Math.min(1f, 0.35f + delta * 0.05f);
        // Press ripple fades from full back to nothing over a few frames.
        press *= 0.82f;
        // Small values snap to zero so the sheen and flash draws are skipped once faded out.
        if (hover < 0.001f) hover = 0f;
        if (press < 0.01f) press = 0f;

        int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
        // Press sink: nudge the whole control down a pixel while clicked.
        if (press > 0.35f) y += 1;

        // Primary uses the theme accent as its fill; secondary stays neutral.
        int accentDarkBg = lerpColor(accent, 0xFF000000, 0.86f);
        int accentDarkBgH = lerpColor(accent, 0xFF000000, 0.78f);
        int accentLight = lerpColor(accent, 0xFFFFFFFF, 0.35f);
        int bg = lerpColor(primary ? accentDarkBg : 0xFF1A1F29,
                           primary ? accentDarkBgH : 0xFF283143, hover);
        int border = lerpColor(primary ? accent : 0x55FFFFFF,
                               primary ? accentLight : accent, hover);

        // Glass: a translucent tint of the accent colour, stronger on hover.
        if (glass) {
            // Glass alpha runs from 46 with no hover to 88 at full hover.
            bg = (accent & 0x00FFFFFF) | ((int) (46 + hover * 42) << 24);
            border = lerpColor(accent, 0xFFFFFFFF, hover * 0.45f);
        }

        // Soft drop shadow, grows with hover.
        int shadowColor = 0x40000000 + ((int) (hover * 40) << 24);
        ctx.method_25294(x + 1, y + h, x + w - 1, y + h + 1, shadowColor);

        // Rounded body: the corner pixels are left out.
        roundFill(ctx, x, y, w, h, bg);
        // Inner bevel: a faint vertical gradient.
        ctx.method_25296(x + 1, y + 1, x + w - 1, y + h - 1, 0x18FFFFFF, 0x04000000);
        // Hover sheen.
        if (hover > 0f) roundFill(ctx, x, y, w, h, ((int) (hover * 26) << 24) | 0xFFFFFF);
        // Press flash: a bright wash that fades out.
        if (press > 0f) roundFill(ctx, x, y, w, h, ((int) (press * 70) << 24) | 0xFFFFFF);
        roundBorder(ctx, x, y, w, h, border);

        // The primary action wears a clearly brighter accent ring so it stands apart.
        if (primary) {
            roundBorder(ctx, x - 1, y - 1, w + 2, h + 2, 0x33000000 | (accent & 0x00FFFFFF));
            ctx.method_25294(x + 2, y + 1, x + w - 2, y + 2, 0x30FFFFFF);
        }

        // A colour row: paint the swatch and push the label off it. After the fill
        // and border, so it sits on top rather than being covered.
        boolean anyChip = hasChip || hasChipGrad || chipTagText != null || chipThumbKey != null;
        // An icon replaces both the label and any chip.
        if (iconTex != null) {
            int gs = 14;
            ctx.method_25302(class_10799.field_56883, iconTex,
                    x + (w - gs) / 2, y + (h - gs) / 2, 0.0F, 0.0F, gs, gs, 32, 32, 32, 32);
        } else if (anyChip) {
            int cxp = x + 5, cyp = y + (h - 7) / 2;
            if (chipThumbKey != null) {
                if (!ThemeBg.drawThumb(ctx, chipThumbKey, cxp, cyp, 10, 7))
                    ctx.method_25294(cxp, cyp, cxp + 10, cyp + 7, 0xFF3B4B63);
                roundBorder(ctx, cxp - 1, cyp - 1, 12, 9, 0x44FFFFFF);
            } else if (hasChipGrad) Ui.gradStrip(ctx, cxp, cyp + 1, 8, 6, chipG1, chipG2);
            else if (chipTagText != null) {
                float ts = Ui.tagScale(chipTagText);
                Matrix3x2fStack s = ctx.method_51448();
                s.pushMatrix();
                s.translate(cxp, y + (h - 8f * ts) / 2f);
                s.scale(ts, ts);
                ctx.method_27535(class_310.method_1551().field_1772,
                        class_2561.method_43470(chipTagText), 0, 0, 0xFFFFFFFF);
                s.popMatrix();
            } else Ui.chip(ctx, cxp, cyp, 7, chipColor);
            // A tag pushes the label past the tag's unscaled width. Every other chip uses a fixed
            // 16px label indent.
            int lx = chipTagText != null
                    ? cxp + class_310.method_1551().field_1772.method_1727(chipTagText) + 3
                    : x + 16;
            ctx.method_27535(class_310.method_1551().field_1772,
                    this.method_25369(), lx, y + (h - 8) / 2, 0xFFFFFFFF);
        } else
            ctx.method_27534(class_310.method_1551().field_1772,
                this.method_25369(), x + w / 2, y + (h - 8) / 2, 0xFFFFFFFF);

        if (badge) {
            // A small ribbon rotated 45° over the top-right corner.
            class_327 tr = class_310.method_1551().field_1772;
            int bw = tr.method_1727("NEW") + 6, bh = 10;
            // The ribbon is rotated about the top-right corner point, so it straddles the corner
            // at 45 degrees.
            float cx = x + w - 5, cy = y + 1;
            int bx = Math.round(cx - bw / 2f), by = Math.round(cy - bh / 2f);
            Matrix3x2fStack s = ctx.method_51448();
            s.pushMatrix();
            s.translate(cx, cy);
            s.rotate((float) Math.PI / 4);
            s.translate(-cx, -cy);
            roundFill(ctx, bx, by, bw, bh, 0xFFE23B3B);
            roundBorder(ctx, bx, by, bw, bh, 0xFFFF8A8A);
            ctx.method_27535(tr, class_2561.method_43470("§f§lNEW"), bx + 3, by + 1, 0xFFFFFFFF);
            s.popMatrix();
        }

        // The tooltip is drawn last so it sits above the badge and the body.
        if (this.method_49606() && tooltip != null)
            ctx.method_51434(class_310.method_1551().field_1772, tooltip, mouseX, mouseY);
    }

    @Override
    protected void method_47399(class_6382 builder) {
        this.method_37021(builder);
    }

    /**
     * Two overlapping rectangles, each missing one pixel at both ends, leave the four corner
     * pixels empty and give a 1px rounded look.
     */
    static void roundFill(class_332 ctx, int x, int y, int w, int h, int color) {
        ctx.method_25294(x + 1, y, x + w - 1, y + h, color);
        ctx.method_25294(x, y + 1, x + w, y + h - 1, color);
    }

    static void roundBorder(class_332 ctx, int x, int y, int w, int h, int color) {
        ctx.method_25294(x + 1, y, x + w - 1, y + 1, color);
        ctx.method_25294(x + 1, y + h - 1, x + w - 1, y + h, color);
        ctx.method_25294(x, y + 1, x + 1, y + h - 1, color);
        ctx.method_25294(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /** Blend two ARGB colors, t in [0,1]. */
    static int lerpColor(int a, int b, float t) {
        // t is clamped to [0,1]. Each channel is then interpolated and truncated toward zero, so
        // lerpColor(0xFF000000, 0xFFFFFFFF, 0.5f) gives 0xFF7F7F7F.
        t = t < 0f ? 0f : (t > 1f ? 1f : t);
        // Unsigned shifts keep the alpha correct for colours with the sign bit set, such as
        // 0xFF....
        int aa = (a >>> 24) & 0xFF, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF, br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int oa = (int) (aa + (ba - aa) * t);
        int or = (int) (ar + (br - ar) * t);
        int og = (int) (ag + (bg - ag) * t);
        int ob = (int) (ab + (bb - ab) * t);
        return (oa << 24) | (or << 16) | (og << 8) | ob;
    }

    /** Unthrottled click — for the settings preview, so flipping the sound audibly fires. */
    static void previewClick() { lastClickSound = 0; playClick(); }

    private static long lastClickSound = 0;

    /** Plays the chosen UI click, unless the user turned it off. */
    static void playClick() {
        // At most one click per 80ms, so overlapping clicks don't stack up.
        long now = System.currentTimeMillis();
        // This throttle is shared across all buttons, so two clicks within 80ms play only one
        // sound.
        if (now - lastClickSound < 80) return;
        lastClickSound = now;
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.method_1483() == null) return;
        class_3414 sound;
        float pitch = 1.25f, vol = 0.35f;
        switch (MarketConfig.get().clickSound) {
            case "off" -> { return; }
            case "pling" -> { sound = class_3417.field_14622.comp_349(); pitch = 1.5f; }
            case "bell" -> { sound = class_3417.field_14793.comp_349(); pitch = 1.8f; }
            case "soft" -> { sound = ModSounds.SOFT_CLICK; pitch = 1.0f; vol = 0.6f; }
            case "ui" -> { sound = ModSounds.UI_CLICK; pitch = 1.0f; vol = 0.6f; }
            case "drip" -> { sound = ModSounds.DRIP; pitch = 1.0f; vol = 0.6f; }
            case "thock" -> { sound = ModSounds.THOCK; pitch = 1.0f; vol = 0.7f; }
            case "tick" -> { sound = ModSounds.TICK; pitch = 1.0f; vol = 0.55f; }
            case "pop" -> { sound = ModSounds.POP; pitch = 1.0f; vol = 0.6f; }
            case "marimba" -> { sound = ModSounds.MARIMBA; pitch = 1.0f; vol = 0.55f; }
            case "coin" -> { sound = ModSounds.COIN; pitch = 1.0f; vol = 0.5f; }
            default -> sound = class_3417.field_15015.comp_349();
        }
        // A custom sound that is not registered comes back null, so it falls back to the default
        // vanilla click.
        if (sound == null) sound = class_3417.field_15015.comp_349();
        mc.method_1483().method_4873(class_1109.method_4757(sound, pitch, vol));
    }

}
