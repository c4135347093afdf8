package com.mojang.brigadier.context;

import java.util.Map;

/** Stand-in for Brigadier's {@code CommandContext}: the source and the parsed arguments of one command run. Plain. */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    /** The parsed value of the argument node {@code name}. */
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No argument '" + name + "' in this command");
        }
        // Wrong type: ClassCastException here, IllegalArgumentException in Brigadier.
        return type.cast(value);
    }
}
