// Stand-in for Minecraft's Util (class_156): the operating-system handle that opens links (reported as open-url).
package net.minecraft;

public class class_156 {
    /** getOperatingSystem. */
    public static class_158 method_668() {
        return class_158.CURRENT;
    }

    /** Stand-in for Util.OperatingSystem. */
    public enum class_158 {
        CURRENT;

        /** open(url): reported instead of starting a browser. */
        public void method_670(String url) {
            class_310.report("open-url", url);
        }
    }
}
