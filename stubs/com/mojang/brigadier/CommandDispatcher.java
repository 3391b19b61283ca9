// Stand-in for Brigadier's CommandDispatcher: registers command trees, runs input lines and completes them.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Runs {@code input} (without the slash): the command of the last node its words reach. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = root;
        int pos = 0;
        while (pos < input.length()) {
            if (node != root) {
                if (input.charAt(pos) != ' ') break;
                pos++;
            }
            String rest = input.substring(pos);
            CommandNode<S> next = null;
            int len = 0;
            // The first child that matches is taken, literals before arguments, with no
            // backtracking and no requirement check, whereas Brigadier tries every relevant child
            // and keeps the best parse.
            for (CommandNode<S> child : ordered(node)) {
                len = child.match(rest);
                if (len > 0) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                throw node == root
                        ? CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().create()
                        : CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().create();
            }
            if (next instanceof ArgumentCommandNode<S, ?> arg) {
                args.put(arg.getName(), arg.getType().parse(rest.substring(0, len)));
            }
            node = next;
            pos += len;
        }
        if (node == root || node.getCommand() == null) {
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().create();
        }
        return node.getCommand().run(new CommandContext<>(source, input, args));
    }

    /** Stand-in only: the completions for the last word of {@code partialInput} (without the slash). */
    public List<String> complete(String partialInput, S source) {
        List<String> out = new ArrayList<>();
        complete(root, partialInput, 0, source, new HashMap<>(), out);
        return out;
    }

    private void complete(CommandNode<S> node, String input, int pos, S source,
                          Map<String, Object> args, List<String> out) {
        String rest = input.substring(pos);
        for (CommandNode<S> child : ordered(node)) {
            int len = child.match(rest);
            boolean last = child instanceof ArgumentCommandNode<S, ?> a && a.getType().greedy()
                    || rest.indexOf(' ') < 0;
            if (last) {
                if (child instanceof ArgumentCommandNode<S, ?> a) {
                    // An argument without custom suggestions adds nothing here, whereas Brigadier
                    // falls back to its type's own suggestions.
                    if (a.getCustomSuggestions() == null) continue;
                    SuggestionsBuilder b = new SuggestionsBuilder(input, pos);
                    try {
                        out.addAll(a.getCustomSuggestions()
                                .getSuggestions(new CommandContext<>(source, input, args), b).join().getList());
                    } catch (CommandSyntaxException ignored) {}
                } else if (child.getName().toLowerCase(Locale.ROOT).startsWith(rest.toLowerCase(Locale.ROOT))) {
                    out.add(child.getName());
                }
            } else if (len > 0 && len < rest.length() && rest.charAt(len) == ' ') {
                Map<String, Object> more = new HashMap<>(args);
                if (child instanceof ArgumentCommandNode<S, ?> a) {
                    more.put(a.getName(), a.getType().parse(rest.substring(0, len)));
                }
                complete(child, input, pos + len + 1, source, more, out);
            }
        }
    }

    /** Literal children first (an exact name wins over an argument), then argument children. */
    private List<CommandNode<S>> ordered(CommandNode<S> node) {
        List<CommandNode<S>> list = new ArrayList<>();
        for (CommandNode<S> c : node.getChildren()) if (c instanceof LiteralCommandNode) list.add(c);
        for (CommandNode<S> c : node.getChildren()) if (!(c instanceof LiteralCommandNode)) list.add(c);
        return list;
    }
}
