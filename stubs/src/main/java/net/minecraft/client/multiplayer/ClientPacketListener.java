// Stand-in for Minecraft's ClientPacketListener (the game can't be had here): the client's end of
// its server player's connection.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    public final ServerPlayer serverPlayer;

    public ClientPacketListener(ServerPlayer serverPlayer) { this.serverPlayer = serverPlayer; }
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return serverPlayer.connection.hasChannel(type); }
}
