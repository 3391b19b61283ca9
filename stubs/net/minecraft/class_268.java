// Stand-in for Minecraft's Team (class_268): a scoreboard team whose prefix and suffix decorate names.
// Stand-in-only: public constructor (name, prefix, suffix).
package net.minecraft;

public class class_268 {
    private final String name;
    private final class_2561 prefix;
    private final class_2561 suffix;

    public class_268(String name, class_2561 prefix, class_2561 suffix) {
        this.name = name;
        this.prefix = prefix == null ? class_2561.method_43473() : prefix;
        this.suffix = suffix == null ? class_2561.method_43473() : suffix;
    }

    /** decorateName: prefix + name + suffix. */
    public class_5250 method_1198(class_2561 name) {
        // No team colour is applied, unlike Minecraft.
        return class_2561.method_43473().method_10852(prefix).method_10852(name).method_10852(suffix);
    }

    @Override
    public String toString() {
        return name;
    }
}
