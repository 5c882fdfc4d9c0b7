// Stand-in for NeoForge's IPayloadContext (NeoForge can't be had here).
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface IPayloadContext {
    Player player();
}
