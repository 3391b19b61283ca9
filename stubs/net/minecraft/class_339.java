// Stand-in for Minecraft's ClickableWidget (class_339): a rectangle with a message that takes left clicks.
package net.minecraft;

public abstract class class_339 implements class_364, class_4068, class_6379 {
    private int x;
    private int y;
    private int width;
    private int height;
    private class_2561 message;
    private boolean hovered;
    private boolean focused;
    /** Stand-in only: active (takes clicks). */
    public boolean active = true;
    /** Stand-in only: visible (drawn, takes clicks). */
    public boolean visible = true;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** render: notes the hover, then renderWidget. */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        hovered = stubIsMouseOver(mouseX, mouseY);
        method_48579(ctx, mouseX, mouseY, delta);
    }

    /** renderWidget. */
    protected abstract void method_48579(class_332 ctx, int mouseX, int mouseY, float delta);

    /** appendClickableNarrations. */
    protected abstract void method_47399(class_6382 builder);

    /** appendDefaultNarrations. */
    protected void method_37021(class_6382 builder) {}

    /** onClick. */
    public void method_25348(class_11909 click, boolean doubled) {}

    /** mouseClicked: a left click inside an active, visible widget runs onClick. */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (!active || !visible || click.method_74245() != 0) return false;
        if (!stubIsMouseOver(click.comp_4798(), click.comp_4799())) return false;
        // No click sound plays here, unlike Minecraft, which plays one before onClick.
        method_25348(click, doubled);
        return true;
    }

    @Override
    public boolean stubIsMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** getMessage. */
    public class_2561 method_25369() { return message; }

    /** getX. */
    public int method_46426() { return x; }

    /** getY. */
    public int method_46427() { return y; }

    /** setX. */
    public void method_46421(int x) { this.x = x; }

    /** setY. */
    public void method_46419(int y) { this.y = y; }

    /** setPosition. */
    public void method_48229(int x, int y) { this.x = x; this.y = y; }

    /** getWidth. */
    public int method_25368() { return width; }

    /** getHeight. */
    public int method_25364() { return height; }

    /** setWidth. */
    public void method_25358(int width) { this.width = width; }

    /** isHovered. */
    public boolean method_49606() { return hovered; }

    @Override
    public void method_25365(boolean focused) { this.focused = focused; }

    @Override
    public boolean method_25370() { return focused; }
}
