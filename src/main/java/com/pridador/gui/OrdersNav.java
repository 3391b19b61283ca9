package com.pridador.gui;

import com.pridador.NetworthTracker;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1713;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_465;

/** "See orders" handoff: arms a trigger for a just-posted listing, then watches
 *  for a container screen whose title matches and clicks the slot whose item
 *  matches that listing, so the player lands on it without re-clicking. */
@Environment(EnvType.CLIENT)
public final class OrdersNav {
    private OrdersNav() {}

    /** Give up if the list never shows. */
    private static final long WINDOW_MS = 6000;
    /** Wait this long after the list opens so its slots are populated. */
    private static final long SETTLE_MS = 350;

    private static volatile String wanted = null; // norm()'d item name
    private static volatile String wantedRaw = ""; // for the not-found chat line
    private static volatile String needle = "order";
    private static volatile long deadline = 0;
    private static volatile long sawScreenAt = 0;
    // The exact screen object last seen with a matching title, so the settle
    // delay restarts whenever a new screen opens.
    private static volatile Object lastScreen = null;

    /** Arm the trigger with the just-submitted listing and the title text of the
     *  screen to look for it on. */
    public static void want(String item, String titleNeedle) {
        // wantedRaw is kept un-normalised for the chat message, with null shown as empty.
        wantedRaw = item == null ? "" : item;
        wanted = item == null ? null : NetworthTracker.norm(item);
        needle = titleNeedle == null || titleNeedle.isBlank()
                ? "order" : titleNeedle.toLowerCase(Locale.ROOT);
        deadline = System.currentTimeMillis() + WINDOW_MS;
        sawScreenAt = 0;
        lastScreen = null;
    }

    /** Forget any pending trigger. */
    public static void cancel() {
        // Leaves the deadline and lastScreen as they are; want() resets both when it re-arms.
        wanted = null;
    }

    /** Per-tick: once a screen whose title matches has been open for SETTLE_MS,
     *  click the slot carrying the wanted item, or tell the player it isn't there. */
    public static void tick(class_310 client, long now) {
        // Read once into a local because the volatile field can be cleared by cancel() or another
        // tick.
        String target = wanted;
        if (target == null) return;
        // After the 6s window the trigger disarms silently, with no chat line.
        if (now > deadline) { wanted = null; return; }
        if (!(client.field_1755 instanceof class_465<?> hs)) return;
        if (client.field_1724 == null) return;
        String title = hs.method_25440().getString().toLowerCase(Locale.ROOT);
        if (!title.contains(needle)) return;
        // First tick on a new screen: note when it appeared and let its slots settle.
        if (hs != lastScreen) { lastScreen = hs; sawScreenAt = now; return; }
        if (now - sawScreenAt < SETTLE_MS) return;

        var handler = hs.method_17577();
        var inv = client.field_1724.method_31548();
        for (var slot : handler.field_7761) {
            // Skips the player's own inventory slots so only the container's items can match.
            if (slot.field_7871 == inv) continue;
            var st = slot.method_7677();
            if (st == null || st.method_7960()) continue;
            if (!NetworthTracker.norm(st.method_7964().getString()).equals(target)) continue;
            // Fire once, so a later tick can't click the same slot again.
            wanted = null;
            if (client.field_1761 != null) {
                client.field_1761.method_2906(handler.field_7763, slot.field_7874, 0,
                        class_1713.field_7790, client.field_1724);
            }
            return;
        }
        // Reached only when no container slot matched after settling. The trigger is dropped and
        // the player is told once.
        wanted = null;
        client.field_1724.method_7353(class_2561.method_43470("\u00a7b[Market] \u00a77Couldn't find \u00a7f"
                + wantedRaw + "\u00a77 on this page — pick it from the list."), false);
    }
}
