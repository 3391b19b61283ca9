// Stand-in for Minecraft's ClickEvent (class_2558): the four click actions the mod puts on chat text.
package net.minecraft;

import java.net.URI;

public interface class_2558 {
    /** CopyToClipboard. */
    record class_10606(String value) implements class_2558 {}

    /** OpenUrl. */
    record class_10608(URI uri) implements class_2558 {}

    /** RunCommand (command without or with its slash, as given). */
    record class_10609(String command) implements class_2558 {}

    /** SuggestCommand. */
    record class_10610(String command) implements class_2558 {}
}
