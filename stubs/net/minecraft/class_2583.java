// Stand-in for Minecraft's Style (class_2583): colour, bold, click and hover events; unset parts come from the parent.
package net.minecraft;

public final class class_2583 {
    /** EMPTY. */
    public static final class_2583 field_24360 = new class_2583(null, null, null, null);

    private final class_5251 color;
    private final Boolean bold;
    private final class_2558 clickEvent;
    private final class_2568 hoverEvent;

    private class_2583(class_5251 color, Boolean bold, class_2558 clickEvent, class_2568 hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** withClickEvent. */
    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, bold, clickEvent, hoverEvent);
    }

    /** withHoverEvent. */
    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(color, bold, clickEvent, hoverEvent);
    }

    /** withColor. */
    public class_2583 method_27703(class_5251 color) {
        return new class_2583(color, bold, clickEvent, hoverEvent);
    }

    /** withBold. */
    public class_2583 method_10982(Boolean bold) {
        return new class_2583(color, bold, clickEvent, hoverEvent);
    }

    /** Stand-in only: colour or null. */
    public class_5251 stubColor() {
        return color;
    }

    /** Stand-in only: bold flag (unset = false). */
    public boolean stubBold() {
        return bold == Boolean.TRUE;
    }

    /** Stand-in only: click event or null. */
    public class_2558 stubClickEvent() {
        return clickEvent;
    }

    /** Stand-in only: hover event or null. */
    public class_2568 stubHoverEvent() {
        return hoverEvent;
    }

    /** Stand-in only: this style with its unset parts taken from the parent. */
    public class_2583 stubWithParent(class_2583 parent) {
        if (parent == null || parent == field_24360) return this;
        return new class_2583(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }
}
