// Stand-in for Minecraft's TextRenderer (class_327): every character is 6 px wide (§ codes take none), lines are 9 px.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;

public class class_327 {
    /** fontHeight. */
    public final int field_2000 = 9;

    /** getWidth(String). */
    public int method_1727(String text) {
        if (text == null) return 0;
        String s = stubStrip(text);
        // Every code point counts 6 px here, while Minecraft's font gives characters their own
        // widths.
        return s.codePointCount(0, s.length()) * 6;
    }

    /** getWidth(Text). */
    public int method_27525(class_2561 text) {
        return text == null ? 0 : method_1727(text.getString());
    }

    /** wrapLines: greedy word wrap at the width; newlines always break. */
    public List<class_5481> method_1728(class_2561 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                String next = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && method_1727(next) > width) {
                    lines.add(ordered(line.toString()));
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(next);
                }
            }
            lines.add(ordered(line.toString()));
        }
        return lines;
    }

    /** draw: recorded when the consumers are a recording class_332; returns the end x. */
    public int method_27522(class_2561 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                            class_4597 consumers, class_6415 layer, int backgroundColor, int light) {
        if (consumers instanceof class_332 ctx) ctx.stubRecord((int) x, (int) y, text.getString());
        return (int) x + method_27525(text);
    }

    /** Stand-in only: the text without its § formatting codes. */
    public static String stubStrip(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '§' && i + 1 < s.length()) { i++; continue; }
            sb.append(c);
        }
        return sb.toString();
    }

    private static class_5481 ordered(String s) {
        return () -> s;
    }

    /** Stand-in for TextRenderer.TextLayerType. */
    public enum class_6415 {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
