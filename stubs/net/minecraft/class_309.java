// Stand-in for Minecraft's Keyboard (class_309): the clipboard, reported as clipboard.
package net.minecraft;

public class class_309 {
    private String clipboard = "";

    /** setClipboard. */
    public void method_1455(String text) {
        clipboard = text;
        class_310.report("clipboard", text);
    }

    /** Stand-in only: the last text put on the clipboard. */
    public String stubClipboard() {
        return clipboard;
    }
}
