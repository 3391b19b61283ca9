// Stand-in for Minecraft's Element (class_364): a GUI element taking input; every handler declines by default.
package net.minecraft;

public interface class_364 {
    /** mouseClicked. */
    default boolean method_25402(class_11909 click, boolean doubled) { return false; }

    /** mouseReleased. */
    default boolean method_25406(class_11909 click) { return false; }

    /** mouseDragged. */
    default boolean method_25403(class_11909 click, double dx, double dy) { return false; }

    /** mouseScrolled. */
    default boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) { return false; }

    /** keyPressed. */
    default boolean method_25404(class_11908 key) { return false; }

    /** charTyped. */
    default boolean method_25400(class_11905 ch) { return false; }

    /** Stand-in only: isMouseOver. */
    default boolean stubIsMouseOver(double mouseX, double mouseY) { return false; }

    /** setFocused. */
    void method_25365(boolean focused);

    /** isFocused. */
    boolean method_25370();
}
