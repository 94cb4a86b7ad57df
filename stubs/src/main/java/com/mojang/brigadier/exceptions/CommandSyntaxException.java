// Stand-in for the host's com.mojang.brigadier.exceptions.CommandSyntaxException: holds only what the mod uses.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        // Appends all the input; Brigadier shows only ten characters before the cursor.
        return input == null || cursor < 0 ? super.getMessage() : super.getMessage() + " at position " + cursor + ": " + input;
    }
}
