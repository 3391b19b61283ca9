// Stand-in for Minecraft's NativeImage (class_1011): reads an image and keeps its size.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;

    public class_1011(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** read (PNG); throws when the bytes are no image. */
    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Bad image");
        return new class_1011(img.getWidth(), img.getHeight());
    }

    /** getWidth. */
    public int method_4307() {
        return width;
    }

    /** getHeight. */
    public int method_4323() {
        return height;
    }

    /**
     * Frees nothing here; the game's NativeImage frees its native pixel memory on close.
     */
    @Override
    public void close() {
    }
}
