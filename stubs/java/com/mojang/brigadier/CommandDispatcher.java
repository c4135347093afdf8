package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Brigadier's {@code CommandDispatcher}: holds the registered command trees and runs command lines
 * against them. Plain; written from Ultra Fast Pregen's calls.
 */
public class CommandDispatcher<S> {
    private final Map<String, LiteralCommandNode<S>> roots = new LinkedHashMap<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        // Brigadier merges a second tree of the same root name into the first; this put replaces
        // it.
        roots.put(node.getName(), node);
        return node;
    }

    /** Parses {@code input} (words and arguments separated by single spaces) and runs the command it selects. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = parse(roots.values(), new StringReader(input), source, arguments);
        return command.run(new CommandContext<>(source, arguments));
    }

    /**
     * The command that the rest of the input selects below one of {@code nodes}. Literals are tried before arguments;
     * a branch that fails gives way to its next sibling, and the first failure is reported if none succeeds.
     */
    private Command<S> parse(Collection<? extends CommandNode<S>> nodes, StringReader reader, S source,
            Map<String, Object> arguments) throws CommandSyntaxException {
        CommandSyntaxException unknown = new CommandSyntaxException(
            "Unknown or incomplete command: " + reader.getString());
        if (!reader.canRead()) {
            throw unknown;
        }
        int start = reader.getCursor();
        CommandSyntaxException failure = null;
        for (boolean literals : new boolean[] {true, false}) {
            for (CommandNode<S> node : nodes) {
                if (node instanceof LiteralCommandNode != literals || !node.canUse(source)) {
                    continue;
                }
                reader.setCursor(start);
                try {
                    if (!node.parse(reader, arguments)) {
                        continue;
                    }
                    if (!reader.canRead()) {
                        if (node.getCommand() == null) {
                            throw unknown;
                        }
                        return node.getCommand();
                    }
                    if (reader.peek() != ' ') {
                        throw new CommandSyntaxException("Expected a space after <" + node.getName() + ">, found '"
                            + reader.getString().substring(reader.getCursor()) + "'");
                    }
                    reader.skip();
                    return parse(node.getChildren(), reader, source, arguments);
                } catch (CommandSyntaxException e) {
                    failure = failure == null ? e : failure;
                }
            }
        }
        throw failure == null ? unknown : failure;
    }
}
