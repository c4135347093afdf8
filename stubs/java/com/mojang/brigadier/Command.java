package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for Brigadier's {@code Command}: what a node runs. Plain; written from Ultra Fast Pregen's calls. */
@FunctionalInterface
public interface Command<S> {
    /** Runs the command; the result is the command's count of successes. */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
