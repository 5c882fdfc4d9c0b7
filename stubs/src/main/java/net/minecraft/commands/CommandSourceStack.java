// Minecraft stand-in.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final CommandSource source;
    private final int level;
    private final MinecraftServer server;

    public CommandSourceStack(CommandSource source, int level, MinecraftServer server) { this.source = source; this.level = level; this.server = server; }
    public boolean hasPermission(int level) { return this.level >= level; }
    public CommandSourceStack withPermission(int level) { return new CommandSourceStack(source, level, server); }
    public CommandSourceStack withSource(CommandSource source) { return new CommandSourceStack(source, level, server); }
    public MinecraftServer getServer() { return server; }
    /**
     * allowLogging is ignored here; Minecraft also echoes the message to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) { if (source.acceptsSuccess()) source.sendSystemMessage(message.get()); }
    /**
     * The message is sent unstyled here; Minecraft shows failures in red.
     */
    public void sendFailure(Component message) { if (source.acceptsFailure()) source.sendSystemMessage(message); }
}
