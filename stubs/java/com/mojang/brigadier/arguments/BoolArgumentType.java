package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for Brigadier's {@code BoolArgumentType}: {@code true} or {@code false}. Plain. */
public class BoolArgumentType implements ArgumentType<Boolean> {
    private BoolArgumentType() {
    }

    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(StringReader reader) throws CommandSyntaxException {
        // Brigadier also accepts a quoted "true" or "false", but this stub does not.
        String word = reader.readUnquotedString();
        if (word.equals("true") || word.equals("false")) {
            return word.equals("true");
        }
        throw new CommandSyntaxException("Expected true or false, found '" + word + "'");
    }
}
