// Stand-in for Minecraft's StringVisitable (class_5348): text that can be visited part by part with its style.
package net.minecraft;

import java.util.Optional;

public interface class_5348 {
    /** visit(styled visitor, starting style): stops at the first part whose visitor returns a value. */
    <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 style);

    /** Stand-in for StringVisitable.StyledVisitor. */
    @FunctionalInterface
    interface class_5246<T> {
        Optional<T> accept(class_2583 style, String asString);
    }
}
