// Stand-in for Minecraft's ChatScreen (class_408): the chat input screen, opened with some starting text.
package net.minecraft;

public class class_408 extends class_437 {
    private final String originalText;

    public class_408(String originalText) {
        super(class_2561.method_43470("Chat screen"));
        this.originalText = originalText;
    }

    /** Stand-in only: the text the chat was opened with. */
    public String stubText() {
        return originalText;
    }
}
