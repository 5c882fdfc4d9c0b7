// Minecraft stand-in: the server's dispatcher with the vanilla list and say, enough to run commands
// against.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.network.chat.Component;

public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        dispatcher.register(literal("list").executes(c -> {
            List<String> names = c.getSource().getServer().getPlayerList().getPlayers().stream().map(p -> p.getName().getString()).toList();
            // The maximum is fixed at 20 here; Minecraft reports the server's own limit.
            c.getSource().sendSuccess(() -> Component.literal("There are " + names.size() + " of a max of 20 players online: " + String.join(", ", names)), false);
            return names.size();
        }));
        dispatcher.register(literal("say").requires(s -> s.hasPermission(LEVEL_GAMEMASTERS)).executes(c -> {
            // A bare say sends "[Server] " here; Minecraft rejects it as incomplete.
            Component text = Component.literal("[Server] " + c.getInput().substring(3).strip());
            // Each player gets a system message here; Minecraft sends it as chat.
            c.getSource().getServer().getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(text));
            return 1;
        }));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }
    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        try { dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source); }
        catch (IllegalArgumentException e) { source.sendFailure(Component.literal(e.getMessage())); }
    }
}
