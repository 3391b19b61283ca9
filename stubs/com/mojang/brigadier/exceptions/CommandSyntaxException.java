// Stand-in for Brigadier's CommandSyntaxException: a checked error raised while running a command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public static final BuiltInExceptionProvider BUILT_IN_EXCEPTIONS = new BuiltInExceptionProvider();

    private final SimpleCommandExceptionType type;

    /**
     * Holds no input or cursor, so the message never gets Brigadier's position suffix.
     */
    public CommandSyntaxException(SimpleCommandExceptionType type, String message) {
        super(message);
        this.type = type;
    }

    public SimpleCommandExceptionType getType() {
        return type;
    }
}
