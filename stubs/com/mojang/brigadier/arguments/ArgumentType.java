// Stand-in for Brigadier's ArgumentType<T>: how an argument node reads its part of the input.
package com.mojang.brigadier.arguments;

/**
 * Parsing here cannot fail, unlike in Brigadier.
 */
public interface ArgumentType<T> {
    /** Stand-in only: how many characters of {@code rest} (the input from this argument on) it takes; 0 = none. */
    int length(String rest);

    /** Stand-in only: the value of the text it took. */
    T parse(String text);

    /** Stand-in only: true when the argument takes the rest of the line. */
    default boolean greedy() {
        return false;
    }
}
