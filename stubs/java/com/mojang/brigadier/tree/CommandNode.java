package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Stand-in for Brigadier's {@code CommandNode}: a node of the command tree. Plain; written from Ultra Fast Pregen's calls. */
public abstract class CommandNode<S> {
    private final Command<S> command;
    private final Predicate<S> requirement;
    private final List<CommandNode<S>> children;

    protected CommandNode(Command<S> command, Predicate<S> requirement, List<CommandNode<S>> children) {
        this.command = command;
        this.requirement = requirement;
        // Brigadier keys children by name and merges same-named ones; this list keeps duplicates.
        this.children = List.copyOf(children);
    }

    public abstract String getName();

    /** The command run when the input ends at this node, or null. */
    public Command<S> getCommand() {
        return command;
    }

    /** Whether {@code source} sees this node ({@code requires}). */
    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public List<CommandNode<S>> getChildren() {
        return children;
    }

    /**
     * Reads this node's part of the input at the cursor, putting an argument's value into {@code arguments}.
     * Returns false when a literal does not match; an argument that does not parse throws.
     */
    public abstract boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;
}
