// Stand-in for Brigadier's StringArgumentType: word() takes one token, greedyString() the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public int length(String rest) {
        if (greedy) return rest.length();
        // Everything up to the next space is taken, whereas Brigadier's word() accepts only
        // letters, digits and _ - . +.
        int sp = rest.indexOf(' ');
        return sp < 0 ? rest.length() : sp;
    }

    @Override
    public String parse(String text) {
        return text;
    }

    @Override
    public boolean greedy() {
        return greedy;
    }
}
