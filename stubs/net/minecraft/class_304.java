// Stand-in for Minecraft's KeyBinding (class_304): counts presses the console adds with stubPress().
package net.minecraft;

public class class_304 {
    private final String translationKey;
    private final int keyCode;
    private final class_11900 category;
    private int presses;

    /**
     * The input type is dropped; Minecraft's binding keeps it.
     */
    public class_304(String translationKey, class_3675.class_307 type, int keyCode, class_11900 category) {
        this.translationKey = translationKey;
        this.keyCode = keyCode;
        this.category = category;
    }

    /** wasPressed: consumes one press. */
    public synchronized boolean method_1436() {
        if (presses == 0) return false;
        presses--;
        return true;
    }

    /** Stand-in only: the bound key code. */
    public int stubKeyCode() {
        return keyCode;
    }

    /** Stand-in only: adds one press for method_1436 to consume. */
    public synchronized void stubPress() {
        presses++;
    }

    /** Stand-in only: the translation key the binding was made with. */
    public String stubName() {
        return translationKey;
    }

    /** Stand-in for KeyBinding.Category. */
    public record class_11900(class_2960 id) {
        /** create category. */
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
