// Stand-in for Minecraft's ItemStack (class_1799): an item, a count and item components.
// Its name is the custom name if set, else the item's name (with the potion for potion items).
// field_24671 encodes to and from any DynamicOps; with NbtOps (class_2509) it gives
// {id:"minecraft:diamond",count:3,components:{"minecraft:custom_name":"..","minecraft:lore":[".."],
//  "minecraft:container":[{slot:0,item:{..}}],"minecraft:max_damage":1561,"minecraft:potion_contents":"swiftness"}}
// Stand-in-only: new class_1799(item, count); stubSet(type, value) sets a component (null removes it)
// and returns the stack; stubName(String) and stubLore(String...) for the common ones.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);

    public static final Codec<class_1799> field_24671 = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_1799 input) {
            if (input == null || input.method_7960()) return DataResult.error("Empty stack");
            return DataResult.success(encode(ops, input));
        }

        @Override
        public <T> DataResult<class_1799> parse(DynamicOps<T> ops, T input) {
            try {
                class_1799 st = decode(ops, input);
                return st.method_7960() ? DataResult.error("Empty stack") : DataResult.success(st);
            } catch (RuntimeException e) {
                return DataResult.error(String.valueOf(e.getMessage()));
            }
        }
    };

    private final class_1792 item;
    private int count;
    private final Map<class_9331<?>, Object> components = new LinkedHashMap<>();

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? class_1802.field_8162 : item.method_8389();
        this.count = count;
    }

    /** isEmpty. */
    public boolean method_7960() {
        return this == field_8037 || item == class_1802.field_8162 || count <= 0;
    }

    /** getCount. */
    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    /** setCount. */
    public void method_7939(int count) {
        if (this != field_8037) this.count = count;
    }

    /** copy. */
    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 c = new class_1799(item, count);
        c.components.putAll(components);
        return c;
    }

    /** getItem. */
    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    /** getName. */
    public class_2561 method_7964() {
        class_2561 custom = method_58694(class_9334.CUSTOM_NAME);
        if (custom != null) return custom;
        class_1844 potion = method_58694(class_9334.POTION_CONTENTS);
        if (potion != null) return class_2561.method_43470(potion.stubName(item));
        return method_7909().method_63680();
    }

    /** get(component): null when absent. */
    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<? extends T> type) {
        return (T) components.get(type);
    }

    /** contains(component). */
    public boolean method_57826(class_9331<?> type) {
        return components.containsKey(type);
    }

    /** getTooltip: the name, then the lore lines. */
    public List<class_2561> method_7950(class_1792.class_9635 context, class_1657 player, class_1836 type) {
        List<class_2561> lines = new ArrayList<>();
        lines.add(method_7964());
        class_9290 lore = method_58694(class_9334.field_49632);
        if (lore != null) lines.addAll(lore.comp_2400());
        return lines;
    }

    public <T> class_1799 stubSet(class_9331<T> type, T value) {
        if (this == field_8037) return this;
        if (value == null) components.remove(type);
        else components.put(type, value);
        return this;
    }

    public class_1799 stubName(String name) {
        return stubSet(class_9334.CUSTOM_NAME, class_2561.method_43470(name));
    }

    public class_1799 stubLore(String... lines) {
        return stubSet(class_9334.field_49632, class_9290.stubOf(lines));
    }

    @Override
    public String toString() {
        return method_7947() + " " + method_7909().stubId();
    }

    private static <T> T encode(DynamicOps<T> ops, class_1799 st) {
        Map<String, T> comps = new LinkedHashMap<>();
        for (Map.Entry<class_9331<?>, Object> e : st.components.entrySet()) {
            Object v = e.getValue();
            T out;
            // Text is written as its plain string, so any style is dropped; the game's codec
            // writes styled text as a compound.
            if (v instanceof class_2561 text) out = ops.createString(text.getString());
            else if (v instanceof class_9290 lore) {
                List<T> lines = new ArrayList<>();
                for (class_2561 line : lore.comp_2400()) lines.add(ops.createString(line.getString()));
                out = ops.createList(lines);
            } else if (v instanceof class_9288 box) {
                List<T> slots = new ArrayList<>();
                List<class_1799> stacks = box.stubStacks();
                for (int i = 0; i < stacks.size(); i++) {
                    if (stacks.get(i).method_7960()) continue;
                    Map<String, T> slot = new LinkedHashMap<>();
                    slot.put("slot", ops.createInt(i));
                    slot.put("item", encode(ops, stacks.get(i)));
                    slots.add(ops.createMap(slot));
                }
                out = ops.createList(slots);
            } else if (v instanceof class_1844 potion) out = ops.createString(potion.potion().stubId());
            else if (v instanceof Integer n) out = ops.createInt(n);
            else out = ops.createString(String.valueOf(v));
            comps.put(e.getKey().stubId(), out);
        }
        Map<String, T> map = new LinkedHashMap<>();
        map.put("id", ops.createString(st.item.stubId()));
        map.put("count", ops.createInt(st.count));
        if (!comps.isEmpty()) map.put("components", ops.createMap(comps));
        return ops.createMap(map);
    }

    private static <T> class_1799 decode(DynamicOps<T> ops, T input) {
        Map<String, T> map = ops.getMap(input).orElseThrow(() -> new IllegalArgumentException("Not a map: " + input));
        String id = ops.getStringValue(map.get("id")).orElseThrow(() -> new IllegalArgumentException("No id"));
        // Counts are not range-checked here, so a count of 0 or less decodes to an empty stack and
        // an error, and 100 passes; the game's codec accepts only 1 to 99.
        int count = map.containsKey("count") ? ops.getNumberValue(map.get("count")).map(Number::intValue).orElse(1) : 1;
        class_1799 st = new class_1799(class_1802.byId(id), count);
        T comps = map.get("components");
        if (comps == null) return st;
        // The game's codec keeps every registered component instead of dropping the unlisted ones.
        for (Map.Entry<String, T> e : ops.getMap(comps).orElse(Map.of()).entrySet()) {
            T v = e.getValue();
            switch (e.getKey()) {
                case "minecraft:custom_name" -> ops.getStringValue(v).ifPresent(st::stubName);
                case "minecraft:lore" -> {
                    List<class_2561> lines = new ArrayList<>();
                    for (T line : ops.getList(v).orElse(List.of())) {
                        lines.add(class_2561.method_43470(ops.getStringValue(line).orElse("")));
                    }
                    st.stubSet(class_9334.field_49632, new class_9290(lines));
                }
                case "minecraft:container" -> {
                    List<class_1799> stacks = new ArrayList<>();
                    for (T slot : ops.getList(v).orElse(List.of())) {
                        Map<String, T> sm = ops.getMap(slot).orElse(Map.of());
                        int i = Optional.ofNullable(sm.get("slot")).flatMap(ops::getNumberValue).map(Number::intValue).orElse(stacks.size());
                        while (stacks.size() <= i) stacks.add(field_8037);
                        if (sm.containsKey("item")) stacks.set(i, decode(ops, sm.get("item")));
                    }
                    st.stubSet(class_9334.field_49622, new class_9288(stacks));
                }
                case "minecraft:max_damage" -> ops.getNumberValue(v).ifPresent(n -> st.stubSet(class_9334.field_50072, n.intValue()));
                case "minecraft:potion_contents" -> ops.getStringValue(v).ifPresent(p -> {
                    class_1842 potion = class_7923.field_41179.method_63535(class_2960.method_60654(p));
                    st.stubSet(class_9334.POTION_CONTENTS, new class_1844(potion != null ? potion : new class_1842(p)));
                });
                default -> { } // other components are not kept
            }
        }
        return st;
    }
}
