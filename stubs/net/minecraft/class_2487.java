// Stand-in for Minecraft's NbtCompound (class_2487): string keys to NBT values, in insertion order;
// toString() writes SNBT such as {id:"minecraft:diamond",count:3}.
// Stand-in-only: public constructor, put(key, value), get(key), keys().
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class class_2487 implements class_2520 {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    public class_2487() {}

    public class_2487(Map<String, class_2520> entries) {
        this.entries.putAll(entries);
    }

    /**
     * put returns nothing in this stub, unlike Minecraft's NbtCompound.put, which returns the
     * value the key held before.
     */
    public void put(String key, class_2520 value) {
        entries.put(key, value);
    }

    public class_2520 get(String key) {
        return entries.get(key);
    }

    public Set<String> keys() {
        return entries.keySet();
    }

    Map<String, class_2520> map() {
        return entries;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, class_2520> e : entries.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            String k = e.getKey();
            sb.append(PLAIN_KEY.matcher(k).matches() ? k : class_2519.quote(k)).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
