// Stand-in for brigadier's ArgumentType (host API, not the real code).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Parses from the reader's cursor, leaving it at the space or end after the argument. */
    T parse(StringReader reader) throws CommandSyntaxException;
}
