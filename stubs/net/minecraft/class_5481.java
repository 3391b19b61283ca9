// Stand-in for Minecraft's OrderedText (class_5481): one wrapped line; the stand-in keeps it as a plain string.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    /** EMPTY. */
    class_5481 field_26385 = () -> "";

    /** Stand-in only: the line's text. */
    String stubString();
}
