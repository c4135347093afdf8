package com.mojang.brigadier.exceptions;

/** Stand-in for Brigadier's {@code CommandSyntaxException}: a command line that cannot be parsed or run. Plain. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
