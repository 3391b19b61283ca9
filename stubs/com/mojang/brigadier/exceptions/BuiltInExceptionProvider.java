// Stand-in for Brigadier's BuiltInExceptionProvider: the dispatcher's own error kinds.
package com.mojang.brigadier.exceptions;

/**
 * A class with two kinds of error here; in Brigadier this is an interface with many more.
 */
public class BuiltInExceptionProvider {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType("Unknown or incomplete command");
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType("Incorrect argument for command");

    public SimpleCommandExceptionType dispatcherUnknownCommand() {
        return UNKNOWN_COMMAND;
    }

    public SimpleCommandExceptionType dispatcherUnknownArgument() {
        return UNKNOWN_ARGUMENT;
    }
}
