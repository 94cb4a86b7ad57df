// Stand-in for the host's com.mojang.brigadier.context.CommandContext: holds only what the mod uses.
package com.mojang.brigadier.context;

import java.util.Map;

/** The source running a command and the arguments parsed from its line. */
public class CommandContext<S> {
    /**
     * Byte, short and char are absent, so asking for those primitive classes throws here, while
     * Brigadier maps them to their wrapper classes.
     */
    private static final Map<Class<?>, Class<?>> BOXED = Map.of(
            int.class, Integer.class, long.class, Long.class, float.class, Float.class,
            double.class, Double.class, boolean.class, Boolean.class);

    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Class<?> boxed = BOXED.getOrDefault(type, type);
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + type);
        }
        return (V) value;
    }
}
