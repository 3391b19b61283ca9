// Stand-in for Minecraft's StringNbtReader (class_2522): reads the SNBT the NBT stand-ins write
// (compounds, lists, quoted or bare strings, ints; a b/s/l suffix on an int is accepted).
// Malformed text throws IllegalArgumentException.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_2522 {
    private final String s;
    private int pos;

    private class_2522(String s) {
        this.s = s;
    }

    /**
     * Malformed text throws IllegalArgumentException in this stub, unlike Minecraft's reader,
     * which throws CommandSyntaxException.
     */
    public static class_2487 method_67315(String snbt) {
        class_2522 r = new class_2522(snbt);
        class_2520 v = r.value();
        r.skipSpace();
        if (r.pos != snbt.length()) throw r.error("trailing text");
        if (!(v instanceof class_2487 c)) throw r.error("expected a compound");
        return c;
    }

    private class_2520 value() {
        skipSpace();
        if (pos >= s.length()) throw error("value expected");
        char c = s.charAt(pos);
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return new class_2519(quoted());
        String word = bare();
        if (word.isEmpty()) throw error("value expected");
        // A b, s or l suffix is dropped and the number is read as an int here, where Minecraft
        // makes a byte, short or long; true, false and decimals stay strings in this stub, unlike
        // Minecraft.
        String num = word.matches("-?\\d+[bBsSlL]") ? word.substring(0, word.length() - 1) : word;
        if (num.matches("-?\\d+")) {
            try {
                return new class_2497(Integer.parseInt(num));
            } catch (NumberFormatException ignored) {
                // too large for an int: kept as text
            }
        }
        return new class_2519(word);
    }

    private class_2487 compound() {
        pos++;
        class_2487 out = new class_2487();
        skipSpace();
        if (peek() == '}') { pos++; return out; }
        while (true) {
            skipSpace();
            char c = peek();
            String key = (c == '"' || c == '\'') ? quoted() : bare();
            if (key.isEmpty()) throw error("key expected");
            skipSpace();
            expect(':');
            out.put(key, value());
            skipSpace();
            if (peek() == ',') { pos++; continue; }
            expect('}');
            return out;
        }
    }

    private class_2499 list() {
        pos++;
        List<class_2520> items = new ArrayList<>();
        skipSpace();
        if (peek() == ']') { pos++; return new class_2499(items); }
        while (true) {
            items.add(value());
            skipSpace();
            if (peek() == ',') { pos++; continue; }
            expect(']');
            return new class_2499(items);
        }
    }

    private String quoted() {
        char q = s.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            if (c == q) return sb.toString();
            if (c == '\\' && pos < s.length()) c = s.charAt(pos++);
            sb.append(c);
        }
        throw error("unclosed string");
    }

    private String bare() {
        int start = pos;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '+')) break;
            pos++;
        }
        return s.substring(start, pos);
    }

    private void skipSpace() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
    }

    private char peek() {
        return pos < s.length() ? s.charAt(pos) : '\0';
    }

    private void expect(char c) {
        if (peek() != c) throw error("'" + c + "' expected");
        pos++;
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException(what + " at " + pos + ": " + s);
    }
}
