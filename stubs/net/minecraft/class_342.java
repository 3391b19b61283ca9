// Stand-in for Minecraft's TextFieldWidget (class_342): an editable line of text (typing appends, backspace deletes).
package net.minecraft;

import java.util.function.Consumer;
import org.lwjgl.glfw.GLFW;

/**
 * Unlike the game's text field, which keeps a cursor and selection and handles arrow keys, Delete
 * and editing shortcuts, this stub only appends typed characters at the end and only lets
 * Backspace remove the last code point; it also has no text predicate, so setText accepts any
 * string up to the length limit.
 */
public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private boolean editable = true;
    private boolean drawsBackground = true;
    private class_2561 placeholder;
    private Consumer<String> changedListener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 narration) {
        super(x, y, width, height, narration);
        this.textRenderer = textRenderer;
    }

    /** setPlaceholder. */
    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }

    /** setMaxLength: cuts the text down to it. */
    public void method_1880(int max) {
        maxLength = max;
        if (text.length() > max) {
            text = text.substring(0, max);
            changed();
        }
    }

    /** setText. */
    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        changed();
    }

    /** getText. */
    public String method_1882() { return text; }

    /** setChangedListener. */
    public void method_1863(Consumer<String> listener) { this.changedListener = listener; }

    /** setDrawsBackground. */
    public void method_1858(boolean drawsBackground) { this.drawsBackground = drawsBackground; }

    /** setEditable. */
    public void method_1888(boolean editable) { this.editable = editable; }

    /** keyPressed: backspace (259) deletes the last character. */
    @Override
    public boolean method_25404(class_11908 key) {
        if (!editable || !visible || !active) return false;
        if (key.comp_4795() == GLFW.GLFW_KEY_BACKSPACE) {
            if (!text.isEmpty()) {
                text = text.substring(0, text.offsetByCodePoints(text.length(), -1));
                changed();
            }
            return true;
        }
        return false;
    }

    /** charTyped: appends a printable character while there is room. */
    @Override
    public boolean method_25400(class_11905 ch) {
        if (!editable || !visible || !active) return false;
        int cp = ch.codepoint();
        if (cp < 32 || cp == 127 || cp == '§') return false;
        String add = new String(Character.toChars(cp));
        if (text.length() + add.length() <= maxLength) {
            text += add;
            changed();
        }
        return true;
    }

    /** renderWidget: the text, or the placeholder when empty. */
    @Override
    protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
        int tx = drawsBackground ? method_46426() + 4 : method_46426();
        int ty = drawsBackground ? method_46427() + (method_25364() - 8) / 2 : method_46427();
        if (!text.isEmpty()) ctx.method_51439(textRenderer, class_2561.method_43470(text), tx, ty, 0xFFE0E0E0, true);
        else if (placeholder != null) ctx.method_51439(textRenderer, placeholder, tx, ty, 0xFF707070, true);
    }

    @Override
    protected void method_47399(class_6382 builder) {}

    private void changed() {
        if (changedListener != null) changedListener.accept(text);
    }
}
