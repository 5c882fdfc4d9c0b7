// Stand-in for Minecraft's LocalPlayer (the game can't be had here): the client's view of its own
// server player, whose level it knows and whose chat it shows.
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final ServerPlayer self;

    public LocalPlayer(ServerPlayer self) { super(self.getName().getString(), 0); this.self = self; }
    @Override public boolean hasPermissions(int level) { return self.hasPermissions(level); }
    @Override public void sendSystemMessage(Component message) { self.sendSystemMessage(message); }
}
