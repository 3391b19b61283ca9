// Stand-in for Minecraft's Screen (class_437): keeps its children, hands them clicks, keys, typed characters
// and scrolling, and draws them. Buttons live in one list (fabricButtons()); other children beside it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.lwjgl.glfw.GLFW;

public abstract class class_437 {
    private final class_2561 title;
    /** client. */
    protected class_310 field_22787;
    /** width. */
    public int field_22789;
    /** height. */
    public int field_22790;
    /** textRenderer. */
    protected class_327 field_22793;

    private final List<class_339> buttons = new ArrayList<>();
    private final List<class_364> others = new ArrayList<>();
    private class_364 focused;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    /** init(client, width, height): clears the children and runs init. */
    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
    }

    /** init. */
    protected void method_25426() {}

    /** resize: re-inits at the new size. */
    public void method_25410(int width, int height) {
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
    }

    /** clearAndInit. */
    public void method_41843() {
        buttons.clear();
        others.clear();
        method_25395(null);
        method_25426();
    }

    /** getTitle. */
    public class_2561 method_25440() {
        return title;
    }

    /** addDrawableChild. */
    public <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
        if (child instanceof class_339 w) buttons.add(w);
        else others.add(child);
        return child;
    }

    /** children: the buttons, then the other children. */
    public List<? extends class_364> method_25396() {
        // Buttons come first whatever the order added; Minecraft keeps children in the order
        // added.
        List<class_364> all = new ArrayList<>(buttons);
        all.addAll(others);
        return all;
    }

    /** Stand-in only: the live list of buttons (Fabric's Screens.getButtons). */
    public List<class_339> fabricButtons() {
        return buttons;
    }

    /** getFocused. */
    public class_364 method_25399() {
        return focused;
    }

    /** setFocused. */
    public void method_25395(class_364 element) {
        if (focused != null && focused != element) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    /** render: background, then every child. */
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        method_25420(ctx, mouseX, mouseY, delta);
        for (class_364 child : method_25396())
            if (child instanceof class_4068 d) d.method_25394(ctx, mouseX, mouseY, delta);
    }

    /** renderBackground. */
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    /** mouseClicked: the first child taking the click gets the focus. */
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_364 child : method_25396()) {
            if (child.method_25402(click, doubled)) {
                method_25395(child);
                return true;
            }
        }
        return false;
    }

    /** mouseReleased. */
    public boolean method_25406(class_11909 click) {
        return focused != null && focused.method_25406(click);
    }

    /** mouseDragged. */
    public boolean method_25403(class_11909 click, double dx, double dy) {
        return focused != null && focused.method_25403(click, dx, dy);
    }

    /** mouseScrolled: to the child under the point. */
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        for (class_364 child : method_25396())
            if (child.stubIsMouseOver(mouseX, mouseY) && child.method_25401(mouseX, mouseY, horizontal, vertical)) return true;
        return false;
    }

    /** keyPressed: Esc (256) closes when allowed, other keys go to the focused child. */
    public boolean method_25404(class_11908 key) {
        if (key.comp_4795() == GLFW.GLFW_KEY_ESCAPE && method_25422()) {
            method_25419();
            return true;
        }
        // Tab and arrow navigation are left out; Minecraft moves focus with them.
        return focused != null && focused.method_25404(key);
    }

    /** charTyped: to the focused child. */
    public boolean method_25400(class_11905 ch) {
        return focused != null && focused.method_25400(ch);
    }

    /** tick. */
    public void method_25393() {}

    /** removed. */
    public void method_25432() {}

    /** shouldCloseOnEsc. */
    public boolean method_25422() {
        return true;
    }

    /** close. */
    public void method_25419() {
        field_22787.method_1507(null);
    }
}
