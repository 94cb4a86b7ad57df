// Stand-in for the host's com.mojang.brigadier.CommandDispatcher: holds only what the mod uses.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds the command tree; execute parses a line word by word down the tree and runs the command it ends on. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // The Brigadier library's execute does not remove a leading slash, since the game strips
        // it before calling. This stub removes one itself.
        StringReader reader = new StringReader(input.startsWith("/") ? input.substring(1) : input);
        CommandNode<S> node = root;
        Map<String, Object> arguments = new LinkedHashMap<>();
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader.getString(), reader.getCursor());
                }
                reader.skip();
            }
            // Brigadier parses every relevant child and keeps the best complete parse. This stub
            // commits to the first child that parses at each level and never backtracks when a
            // later word then fails.
            CommandNode<S> matched = null;
            CommandSyntaxException failure = null;
            for (CommandNode<S> child : orderedChildren(node)) {
                if (!child.canUse(source)) {
                    continue;
                }
                int start = reader.getCursor();
                Map<String, Object> parsed = new LinkedHashMap<>(arguments);
                try {
                    if (child.parse(reader, parsed) && (!reader.canRead() || reader.peek() == ' ')) {
                        matched = child;
                        arguments = parsed;
                        break;
                    }
                } catch (CommandSyntaxException e) {
                    failure = e;
                }
                reader.setCursor(start);
            }
            if (matched == null) {
                if (failure != null) {
                    throw failure;
                }
                throw new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command", reader.getString(), reader.getCursor());
            }
            node = matched;
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", reader.getString(), reader.getCursor());
        }
        return node.getCommand().run(new CommandContext<>(source, reader.getString(), arguments));
    }

    /** Literal children are tried before argument children, as the host does. */
    private List<CommandNode<S>> orderedChildren(CommandNode<S> node) {
        List<CommandNode<S>> ordered = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S>) {
                ordered.add(child);
            }
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode<S>)) {
                ordered.add(child);
            }
        }
        return ordered;
    }
}
