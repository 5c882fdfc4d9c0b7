// Minecraft stand-in: the one sound this mod plays, by its id.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final ResourceLocation EXPERIENCE_ORB_PICKUP = ResourceLocation.fromNamespaceAndPath("minecraft", "entity.experience_orb.pickup");
}
