// Stand-in for brigadier's CommandSyntaxException (host API, not the real code).
package com.mojang.brigadier.exceptions;

/** A command that could not be parsed or run; the message says what is wrong. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message, null, false, false);
    }
}
