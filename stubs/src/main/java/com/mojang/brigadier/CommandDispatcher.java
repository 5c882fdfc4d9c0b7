// Brigadier stand-in: parse errors throw IllegalArgumentException; words after a leaf command are
// left to it (vanilla say reads them).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public LiteralArgumentBuilder<S> getRoot() { return root; }
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) { root.then(command); return command; }

    public int execute(String input, S source) {
        LiteralArgumentBuilder<S> node = root;
        for (String rest = input.strip(); !rest.isEmpty(); ) {
            String word = rest.split(" ", 2)[0];
            // A node the source may not use is invisible, as in brigadier
            var next = node.children.stream().filter(c -> c.name.equals(word) && c.requirement.test(source)).findFirst();
            if (next.isEmpty() && node != root && node.children.isEmpty()) break;
            if (next.isEmpty()) throw new IllegalArgumentException(node == root ? "Unknown or incomplete command" : "Incorrect argument for command");
            node = next.get();
            rest = rest.substring(word.length()).strip();
        }
        if (node.command == null) throw new IllegalArgumentException("Unknown or incomplete command");
        return node.command.run(new CommandContext<>(source, input.strip()));
    }
}
