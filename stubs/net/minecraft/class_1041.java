// Stand-in for Minecraft's Window (class_1041): only the scaled size (480x270 by default).
package net.minecraft;

public class class_1041 {
    private int scaledWidth;
    private int scaledHeight;

    public class_1041(int scaledWidth, int scaledHeight) {
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
    }

    /** getScaledWidth. */
    public int method_4486() {
        return scaledWidth;
    }

    /** getScaledHeight. */
    public int method_4502() {
        return scaledHeight;
    }

    /** Stand-in only: changes the scaled size. */
    public void stubSetSize(int width, int height) {
        this.scaledWidth = width;
        this.scaledHeight = height;
    }
}
