// Stand-in for Minecraft's Text (class_2561): styled text with siblings.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public interface class_2561 extends class_5348 {
    /** literal. */
    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }

    /** empty. */
    static class_5250 method_43473() {
        return new class_5250("");
    }

    /** Own content, without siblings. */
    String stubContent();

    /** getStyle. */
    class_2583 method_10866();

    /** getSiblings. */
    List<class_2561> method_10855();

    /** copy. */
    class_5250 method_27661();

    /** The plain string: own content then every sibling. */
    default String getString() {
        StringBuilder sb = new StringBuilder();
        method_27658((style, s) -> {
            sb.append(s);
            return Optional.empty();
        }, class_2583.field_24360);
        return sb.toString();
    }

    @Override
    default <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 style) {
        class_2583 own = method_10866().stubWithParent(style);
        Optional<T> r = visitor.accept(own, stubContent());
        if (r.isPresent()) return r;
        for (class_2561 sibling : method_10855()) {
            r = sibling.method_27658(visitor, own);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }
}
