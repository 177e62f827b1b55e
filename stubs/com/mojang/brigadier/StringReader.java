// Stand-in for brigadier's StringReader (host API, not the real code).
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A cursor over the command input; words are separated by single spaces. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    /** Reads up to the next space or the end of the input. */
    public String readWord() {
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String word = readWord();
        if (word.isEmpty()) throw error("Expected double");
        if (!word.matches("-?(\\d+\\.?\\d*|\\.\\d+)")) {
            cursor = start;
            throw error("Invalid double '" + word + "'");
        }
        return Double.parseDouble(word);
    }

    /** An error whose message shows the input read so far, marked where it went wrong. */
    public CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + ": " + string.substring(0, cursor) + "<--[HERE]");
    }
}
