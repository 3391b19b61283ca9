// Stand-in for Brigadier's LiteralCommandNode: a node matched by its exact name.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    /**
     * Brigadier's constructor also takes a requirement, a redirect, a modifier and forks.
     */
    public LiteralCommandNode(String literal, Command<S> command) {
        super(command);
        this.literal = literal;
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public int match(String rest) {
        if (!rest.startsWith(literal)) return 0;
        return rest.length() == literal.length() || rest.charAt(literal.length()) == ' ' ? literal.length() : 0;
    }
}
