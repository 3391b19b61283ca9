// Stand-in for Brigadier's CommandNode: a node of the command tree (name, children, command).
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.Command;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    protected CommandNode(Command<S> command) {
        this.command = command;
    }

    public abstract String getName();

    /** Stand-in only: how many characters of {@code rest} this node takes; 0 = no match. */
    public abstract int match(String rest);

    public Command<S> getCommand() {
        return command;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /** Adds a child; one with the same name is merged (its command and children carried over). */
    public void addChild(CommandNode<S> node) {
        // Adding a root node as a child is not rejected here; Brigadier throws for it.
        CommandNode<S> old = children.get(node.getName());
        if (old == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.getCommand() != null) old.command = node.getCommand();
        for (CommandNode<S> grandChild : node.getChildren()) old.addChild(grandChild);
    }
}
