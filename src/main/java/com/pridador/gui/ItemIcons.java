package com.pridador.gui;

import com.pridador.NetworthTracker;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_7923;

import org.joml.Matrix3x2fStack;

/**
 * Renders a real {@link class_1799} for a ticker so the dashboard shows actual
 * item icons. Lookup is layered: a remembered real stack first, then a potion
 * variant by name, then a name match against the registry, then the
 * {@link Venues} material id, then a fallback icon.
 */
@Environment(EnvType.CLIENT)
public final class ItemIcons {
    private ItemIcons() {}

    private static volatile Map<String, class_1792> byName = null;
    private static volatile Map<String, class_1799> byVariant = null;
    private static final Map<String, class_1799> cache = new ConcurrentHashMap<>();
    // Ticker-keyed real stacks. These carry the real components, so
    // enchanted variants render as themselves.
    private static final Map<String, class_1799> seen = new ConcurrentHashMap<>();

    /** Remember a real stack as the icon for its ticker. */
    public static void remember(String ticker, class_1799 real) {
        if (ticker == null || ticker.isEmpty() || real == null || real.method_7960()) return;
        String k = NetworthTracker.norm(ticker);
        // The first stack seen for a ticker wins, and the map stops growing at 4000 entries.
        if (seen.containsKey(k) || seen.size() >= 4000) return;
        // A one-item copy is stored so later changes to the caller's stack do not alter the icon.
        try { class_1799 c = real.method_7972(); c.method_7939(1); seen.put(k, c); } catch (Exception ignored) {}
    }

    /** Display name -> potion-carrying stack for each potion base item. */
    private static Map<String, class_1799> variants() {
        Map<String, class_1799> m = byVariant;
        if (m == null) {
            Map<String, class_1799> built = new HashMap<>();
            try {
                class_1792[] bases = { class_1802.field_8574, class_1802.field_8436,
                        class_1802.field_8150, class_1802.field_8087 };
                class_7923.field_41179.method_42017().forEach(potion -> {
                    for (class_1792 b : bases) {
                        class_1799 st = class_1844.method_57400(b, potion);
                        // putIfAbsent keeps the first base item for a display name when two bases
                        // share one.
                        built.putIfAbsent(st.method_7964().getString().toLowerCase(Locale.ROOT), st);
                    }
                });
            } catch (Exception ignored) {}
            // The published map is filled before assignment; concurrent builders may each build
            // one, which only repeats work.
            m = built; byVariant = built;
        }
        return m;
    }

    private static Map<String, class_1792> names() {
        Map<String, class_1792> m = byName;
        if (m == null) {
            m = new HashMap<>();
            for (class_1792 it : class_7923.field_41178)
                m.putIfAbsent(it.method_63680().getString().toLowerCase(Locale.ROOT), it);
            byName = m;
        }
        return m;
    }

    public static class_1799 stackFor(String ticker) {
        if (ticker == null || ticker.isEmpty()) return class_1799.field_8037;
        String k = NetworthTracker.norm(ticker);
        class_1799 real = seen.get(k);
        // A remembered stack takes precedence over, and is not stored in, the resolved cache, so
        // remembering after a resolve still changes the icon.
        if (real != null) return real; // the item as it actually appears in-game
        return cache.computeIfAbsent(k, key -> resolve(ticker));
    }

    private static class_1799 resolve(String ticker) {
        String base = Venues.plain(ticker).toLowerCase(Locale.ROOT);

        // Potion variants share one item; match them by full display name.
        class_1799 variant = variants().get(base);
        // A copy is returned so the cached variant cannot be mutated through the result.
        if (variant != null) return variant.method_7972();

        // Name match against the registry, then the material id Venues knows
        class_1792 it = names().get(base);
        if (it == null) {
            String mat = Venues.materialFor(ticker);
            if (mat != null && !mat.isEmpty()) {
                try {
                    class_2960 id = class_2960.method_60654(mat);
                    if (class_7923.field_41178.method_10250(id)) it = class_7923.field_41178.method_63535(id);
                } catch (Exception ignored) {}
            }
        }
        // Fallback: enchantments look like books, the rest get a generic item.
        if (it == null || it == class_1802.field_8162) {
            // Tickers containing a middle dot or of at most two words are treated as enchantments
            // and drawn as a book.
            boolean ench = ticker.indexOf('·') >= 0 || base.split(" ").length <= 2;
            it = ench ? class_1802.field_8598 : class_1802.field_8407;
        }
        return new class_1799(it);
    }

    /** Draw the icon of a ticker at (x,y) scaled by {@code scale} (16x16 base). */
    public static boolean draw(class_332 ctx, String ticker, int x, int y, float scale) {
        class_1799 st = stackFor(ticker);
        if (st.method_7960()) return false; // caller draws its own placeholder
        Matrix3x2fStack m = ctx.method_51448();
        m.pushMatrix();
        // Translating before scaling keeps (x,y) as the top-left corner at any scale.
        m.translate(x, y);
        m.scale(scale, scale);
        ctx.method_51427(st, 0, 0);
        m.popMatrix();
        return true;
    }
}
