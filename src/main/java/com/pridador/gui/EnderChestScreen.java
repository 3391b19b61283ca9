/*
 * Shows a read-only snapshot of another player's shared slots, fetched once through
 * EnderShare.fetch when the screen first initialises. method_25426 sizes a 9-column panel to the
 * highest occupied slot and computes uiScale. method_25394 then scales everything about the screen
 * centre. Mouse positions are mapped back through toGuiX and toGuiY so hit-testing happens in
 * unscaled layout coordinates. Each frame, renderInner fills cells with the drawn slot positions
 * and then uses them to find the hovered slot, storing its tooltip in hoverTip. method_25394 draws
 * that tooltip after popping the scale, at the raw mouse position.
 */
package com.pridador.gui;

import com.pridador.Coins;
import com.pridador.EnderShare;
import com.pridador.MarketConfig;
import com.pridador.NetworthTracker;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1836;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_6903;
import net.minecraft.class_7923;

import org.joml.Matrix3x2fStack;

/**
 * Read-only view of another player's shared Ender Chest. Fetches the snapshot
 * and renders it as a slot grid. Slots can't be interacted with; hovering
 * shows the item tooltip and its current market value.
 */
@Environment(EnvType.CLIENT)
public class EnderChestScreen extends class_437 {
    private static final int COLS = 9;
    /**
     * Pixel pitch of one slot: a 16-pixel item plus a 2-pixel gap.
     */
    private static final int CELL = 18;

    private final class_437 parent;
    private final String owner;

    /**
     * Placeholder colours until method_25426 replaces them with the configured theme.
     */
    private int C_ACCENT = 0xFF39D0FF;
    private int C_ACC_DIM = 0x5539D0FF;

    /**
     * rows is never below 3.
     */
    private int px, py, pw, ph, gridX, gridY, rows = 3;
    private double uiScale = 1.0;
    private final long openedAt = System.currentTimeMillis();

    /**
     * Stays null until the fetch callback delivers a snapshot; until then status supplies the
     * centred message.
     */
    private EnderShare.Chest chest;
    private String status = "Loading…";

    // Drawn slots, for finding the one under the cursor
    private final List<Object[]> cells = new ArrayList<>(); // x, y, stack, slot
    /**
     * Rebuilt by renderInner each frame; null means nothing is hovered.
     */
    private List<class_2561> hoverTip;

    public EnderChestScreen(class_437 parent, String owner) {
        super(class_2561.method_43470(owner + "'s Ender Chest"));
        this.parent = parent;
        this.owner = owner;
    }

    /**
     * Runs on first open and again after load triggers method_41843, so the layout picks up the
     * loaded slot count.
     */
    @Override
    protected void method_25426() {
        int accent = MarketConfig.themeColor(MarketConfig.get().theme);
        C_ACCENT = accent;
        C_ACC_DIM = (accent & 0xFFFFFF) | 0x55000000;

        rows = 3;
        // Grows rows to cover the highest slot index, e.g. slot 30 gives 30/9+1 = 4 rows.
        if (chest != null) for (EnderShare.Slot s : chest.items()) rows = Math.max(rows, s.slot() / COLS + 1);
        pw = COLS * CELL + 16;
        // Panel size, e.g. 178×88 pixels for 3 rows.
        ph = 16 + rows * CELL + 18;

        double frac = MarketConfig.guiFrac();
        // Largest scale that keeps the panel within frac of the screen, capped at 2.1×guiSize. For
        // example, a 480×270 screen with frac 0.8 gives min(2.16, 2.45), which is then capped to
        // 2.1 when guiSize is 1.
        uiScale = Math.min(Math.min(field_22789 * frac / pw, field_22790 * frac / ph),
                2.1 * MarketConfig.get().guiSize);

        // Centred in unscaled coordinates; scaling about the screen centre keeps the panel
        // centred.
        px = (field_22789 - pw) / 2;
        py = (field_22790 - ph) / 2;
        gridX = px + 8;
        gridY = py + 14;

        // Fetches only while nothing has loaded and status still starts with "Loading". A later
        // re-init, or one after "market offline", does not fetch again.
        if (chest == null && status.startsWith("Loading")) load();
    }

    private void load() {
        EnderShare.fetch(owner, c -> {
            // A null snapshot is reported as "market offline".
            if (c == null) { status = "market offline"; return; }
            chest = c;
            status = c.shared() ? "" : "not shared";
            // Re-running init recomputes rows and panel size for the new slots.
            method_41843();
        });
    }

    /**
     * The stack a slot actually holds. The full item serialization is
     * authoritative — enchantments, custom names and every modded component —
     * and {@link #stackOf(EnderShare.Slot)} only falls back to a generic item
     * when there is nothing to decode.
     */
    private static class_1799 decodeStack(EnderShare.Slot s) {
        String raw = s.nbt();
        // No serialized data means an empty stack, which sends stackOf to its id-based fallback.
        if (raw == null || raw.isEmpty()) return class_1799.field_8037;
        try {
            class_310 mc = class_310.method_1551();
            // Decoding needs the loaded world's registries; without them the result is empty.
            if (mc == null || mc.field_1687 == null) return class_1799.field_8037;
            class_2487 tag = class_2522.method_67315(raw);
            class_6903<class_2520> ops =
                    mc.field_1687.method_30349().method_57093(class_2509.field_11560);
            // A failed parse also yields the empty stack instead of throwing.
            return class_1799.field_24671.parse(ops, tag).result().orElse(class_1799.field_8037);
        } catch (Throwable t) {
            return class_1799.field_8037;
        }
    }

    private static class_1799 stackOf(EnderShare.Slot s) {
        class_1799 exact = decodeStack(s);
        // A decoded stack keeps its components, but its count is replaced by the slot count, with
        // a minimum of 1.
        if (!exact.method_7960()) { exact.method_7939(Math.max(1, s.count())); return exact; }
        class_1799 st = class_1799.field_8037;
        try {
            // Unparsable or unregistered ids leave st empty.
            class_2960 id = class_2960.method_12829(s.id());
            if (id != null && class_7923.field_41178.method_10250(id))
                st = new class_1799(class_7923.field_41178.method_63535(id));
        } catch (Exception ignored) {}
        // Last resort: field_8407 stands in for items that cannot be resolved.
        if (st.method_7960()) st = new class_1799(class_1802.field_8407);
        st.method_7939(Math.max(1, s.count()));
        return st;
    }

    /**
     * Inverse of the centre scale: with width 480 and uiScale 2, screen x 340 maps to
     * (340-240)/2+240 = 290.
     */
    private double toGuiX(double x) { return (x - field_22789 / 2.0) / uiScale + field_22789 / 2.0; }
    private double toGuiY(double y) { return (y - field_22790 / 2.0) / uiScale + field_22790 / 2.0; }

    @Override
    public void method_25419() { Ui.escBack(this.field_22787, parent); }

    @Override
    public boolean method_25402(class_11909 event, boolean doubled) {
        // Clicks are remapped to layout coordinates before they reach the child widgets.
        double gx = toGuiX(event.comp_4798());
        double gy = toGuiY(event.comp_4799());
        return super.method_25402(new class_11909(gx, gy, event.comp_4800()), doubled);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        ThemeBg.draw(ctx, this.field_22789, this.field_22790);
        int mx = (int) Math.round(toGuiX(mouseX));
        int my = (int) Math.round(toGuiY(mouseY));

        Matrix3x2fStack m = ctx.method_51448();
        float cxp = field_22789 / 2f, cyp = field_22790 / 2f;
        // The opening animation factor multiplies the base scale.
        double eff = uiScale * Ui.openPop(openedAt);
        m.pushMatrix();
        m.translate(cxp, cyp);
        m.scale((float) eff, (float) eff);
        m.translate(-cxp, -cyp);
        // The finally block pops the matrix even if rendering throws, so the stack stays balanced.
        try { renderInner(ctx, mx, my, delta); } finally { m.popMatrix(); }

        if (hoverTip != null) ctx.method_51434(this.field_22793, hoverTip, mouseX, mouseY);
    }

    private void renderInner(class_332 ctx, int mx, int my, float delta) {
        StyledButton.roundFill(ctx, px, py, pw, ph, 0xFF0A0E18);
        StyledButton.roundBorder(ctx, px, py, pw, ph, C_ACC_DIM);

        // Without a shared snapshot, only the status line and the child widgets are drawn.
        if (chest == null || !chest.shared()) {
            ctx.method_27534(this.field_22793, class_2561.method_43470("§8" + Ui.fit(this.field_22793, status, pw - 12)),
                    px + pw / 2, py + ph / 2 - 4, 0xFFFFFFFF);
            super.method_25394(ctx, mx, my, delta);
            return;
        }

        // The owner name is clipped to leave room for the worth at the right.
        ctx.method_27535(this.field_22793, class_2561.method_43470("§f" + Ui.fit(this.field_22793, owner, pw - 70)), px + 8, py + 4, 0xFFFFFFFF);
        // Chest worth now, from local prices; falls back to the stored value when nothing is priced.
        long live = 0;
        for (EnderShare.Slot s : chest.items())
            live += com.pridador.NetworthTracker.INSTANCE.stackValue(s.ticker(), s.count());
        // A non-positive live total falls back to the value stored with the snapshot.
        if (live <= 0) live = chest.value();
        String worth = "§e" + Coins.fmt(live);
        ctx.method_27535(this.field_22793, class_2561.method_43470(worth),
                px + pw - 8 - field_22793.method_1727(Ui.strip(worth)), py + 4, 0xFFFFFFFF);

        // Grid
        cells.clear();
        // Every cell is drawn empty first, with a 1-pixel highlight on its top edge.
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < COLS; c++) {
                int x = gridX + c * CELL, y = gridY + r * CELL;
                ctx.method_25294(x, y, x + CELL - 1, y + CELL - 1, 0x33000000);
                ctx.method_25294(x, y, x + CELL - 1, y + 1, 0x18FFFFFF);
            }
        }
        for (EnderShare.Slot s : chest.items()) {
            // Slot index to grid position, e.g. slot 13 gives row 1, column 4; slots past the last
            // row are skipped.
            int r = s.slot() / COLS, c = s.slot() % COLS;
            if (r >= rows) continue;
            // The +1 offset centres the 16-pixel item inside the 18-pixel cell.
            int x = gridX + c * CELL + 1, y = gridY + r * CELL + 1;
            class_1799 st = stackOf(s);
            ctx.method_51427(st, x, y);
            ctx.method_51431(this.field_22793, st, x, y);
            cells.add(new Object[]{x, y, st, s});
        }

        // Age of the snapshot
        String age = chest.updated() > 0 ? ago(System.currentTimeMillis() - chest.updated()) : "—";
        ctx.method_27535(this.field_22793, class_2561.method_43470("§8" + age), px + 8, py + ph - 11, 0xFFFFFFFF);
        if (chest.items().isEmpty())
            ctx.method_27534(this.field_22793, class_2561.method_43470("§8not opened yet"),
                    px + pw / 2, gridY + rows * CELL / 2 - 4, 0xFFFFFFFF);

        super.method_25394(ctx, mx, my, delta);

        // Tooltip for hovered slot
        hoverTip = null;
        for (Object[] cell : cells) {
            int x = (int) cell[0], y = (int) cell[1];
            // Half-open 16×16 bounds; the first matching cell wins because of the break below.
            if (mx < x || mx >= x + 16 || my < y || my >= y + 16) continue;
            EnderShare.Slot s = (EnderShare.Slot) cell[3];
            class_1799 hovered = (class_1799) cell[2];
            List<class_2561> tip = new ArrayList<>();
            try {
                class_310 mc = class_310.method_1551();
                // The full item tooltip needs a loaded world and a non-empty stack.
                if (mc != null && mc.field_1687 != null && !hovered.method_7960())
                    tip.addAll(hovered.method_7950(
                            class_1792.class_9635.method_59528(mc.field_1687), mc.field_1724,
                            class_1836.field_41070));
            } catch (Throwable ignored) {}
            if (tip.isEmpty()) {
                // Fallback name: the slot's stored name unless it is blank, otherwise the stack's
                // own name.
                String nm = (s.name() != null && !s.name().isBlank()) ? s.name() : hovered.method_7964().getString();
                tip.add(class_2561.method_43470("§f" + nm));
            }
            if (s.count() > 1) tip.add(class_2561.method_43470("§7x" + s.count()));
            long v = com.pridador.NetworthTracker.INSTANCE.stackValue(s.ticker(), s.count());
            tip.add(class_2561.method_43470(v > 0 ? "§8worth §e" + Coins.fmt(v) : "§8no price yet"));
            hoverTip = tip;
            break;
        }
    }

    /**
     * Coarsest unit that keeps the number small: under 90 s shows seconds, under 90 minutes shows
     * minutes, under 48 hours shows hours, and anything older shows days. For example, 5400 s
     * reads as "1h ago".
     */
    private static String ago(long ms) {
        // A future timestamp clamps to "0s ago".
        long s = Math.max(0, ms / 1000);
        if (s < 90) return s + "s ago";
        if (s < 90 * 60) return (s / 60) + "m ago";
        if (s < 48 * 3600) return (s / 3600) + "h ago";
        return (s / 86400) + "d ago";
    }
}
