// Stand-in for brigadier's CommandDispatcher (host API, not the real code).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the input through the node tree and runs the command of the node it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = walk(root, new StringReader(input), arguments, source);
        return command.run(new CommandContext<>(source, arguments));
    }

    // Tries the usable children in order (literals first); the first that parses the rest of the
    // input wins. Otherwise the first argument error met is thrown, or "unknown" at this word.
    private Command<S> walk(CommandNode<S> node, StringReader reader, Map<String, Object> arguments, S source)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) throw reader.error("Unknown or incomplete command");
            return node.getCommand();
        }
        if (node != root) reader.skip();
        int start = reader.getCursor();
        CommandSyntaxException failure = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            try {
                if (child.getType() == null) {
                    if (!reader.readWord().equals(child.getName())) continue;
                } else {
                    arguments.put(child.getName(), child.getType().parse(reader));
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw reader.error("Expected whitespace to end one argument, but found trailing data");
                    }
                }
                return walk(child, reader, arguments, source);
            } catch (CommandSyntaxException e) {
                if (child.getType() != null) arguments.remove(child.getName());
                if (failure == null) failure = e;
            }
        }
        if (failure != null) throw failure;
        reader.setCursor(start);
        reader.readWord();
        throw reader.error("Unknown or incomplete command");
    }
}
