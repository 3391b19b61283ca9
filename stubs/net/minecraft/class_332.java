// Stand-in for Minecraft's DrawContext (class_332): draws nothing but records every text with its position
// mapped through the current matrix stack, so a screen can be printed.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Fill, texture, item and scissor calls draw nothing here, unlike Minecraft's DrawContext, which
 * renders them.
 */
public class class_332 implements class_4597 {
    /** Stand-in only: one recorded text (formatting codes removed). */
    public record Drawn(int x, int y, String text) {}

    /** Stand-in only: every text drawn so far, in drawing order. */
    public final List<Drawn> drawn = new ArrayList<>();

    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);

    /** fill. */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {}

    /** fillGradient. */
    public void method_25296(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {}

    /** drawTexture. */
    public void method_25302(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
                             int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {}

    /** drawCenteredTextWithShadow. */
    public void method_27534(class_327 tr, class_2561 text, int centerX, int y, int color) {
        stubRecord(centerX - tr.method_27525(text) / 2, y, text.getString());
    }

    /** drawTextWithShadow. */
    public void method_27535(class_327 tr, class_2561 text, int x, int y, int color) {
        stubRecord(x, y, text.getString());
    }

    /** drawTextWithShadow(OrderedText). */
    public void method_35720(class_327 tr, class_5481 text, int x, int y, int color) {
        stubRecord(x, y, text.stubString());
    }

    /** drawText. */
    public void method_51439(class_327 tr, class_2561 text, int x, int y, int color, boolean shadow) {
        stubRecord(x, y, text.getString());
    }

    /** drawItem. */
    public void method_51427(class_1799 stack, int x, int y) {}

    /** drawStackOverlay. */
    public void method_51431(class_327 tr, class_1799 stack, int x, int y) {}

    /** drawTooltip: one line every 10 px, beside the mouse. */
    public void method_51434(class_327 tr, List<class_2561> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) stubRecord(x + 12, y - 12 + i * 10, lines.get(i).getString());
    }

    /** getMatrices. */
    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    /** enableScissor. */
    public void method_44379(int x1, int y1, int x2, int y2) {}

    /** disableScissor. */
    public void method_44380() {}

    /** Stand-in only: records a text at (x, y) mapped through the current matrix. */
    public void stubRecord(int x, int y, String text) {
        String plain = class_327.stubStrip(text == null ? "" : text);
        if (plain.isBlank()) return;
        Vector2f p = matrices.transformPosition(new Vector2f(x, y));
        drawn.add(new Drawn(Math.round(p.x), Math.round(p.y), plain));
    }

    /** Stand-in only: the recorded texts as lines, top to bottom, each row's texts left to right joined by " | ". */
    public List<String> stubLines() {
        Map<Integer, List<Drawn>> rows = new TreeMap<>();
        for (Drawn d : drawn) rows.computeIfAbsent(d.y(), k -> new ArrayList<>()).add(d);
        List<String> out = new ArrayList<>();
        for (List<Drawn> row : rows.values()) {
            row.sort(Comparator.comparingInt(Drawn::x));
            StringBuilder sb = new StringBuilder();
            for (Drawn d : row) sb.append(sb.length() == 0 ? "" : " | ").append(d.text());
            out.add(sb.toString());
        }
        return out;
    }
}
