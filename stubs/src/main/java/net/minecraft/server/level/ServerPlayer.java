// Minecraft stand-in.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    /**
     * This is fixed at construction here; Minecraft assigns it when the player joins.
     */
    public final ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, String name, int permissionLevel, ServerGamePacketListenerImpl connection) {
        super(name, permissionLevel);
        this.server = server;
        this.connection = connection;
    }
}
