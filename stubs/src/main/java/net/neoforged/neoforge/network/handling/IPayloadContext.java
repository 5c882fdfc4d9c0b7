// NeoForge stand-in.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/**
 * Gives only the player; NeoForge's context also offers reply and enqueueWork.
 */
@FunctionalInterface
public interface IPayloadContext {
    Player player();
}
