// Stand-in for Mojang's brigadier (not served by any registry here): only what this mod and the host call.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context);
}
