// Minecraft stand-in.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public record SimpleSoundInstance(ResourceLocation sound, float pitch, float volume) {
    /**
     * Takes a sound's id; Minecraft takes a sound event.
     */
    public static SimpleSoundInstance forUI(ResourceLocation sound, float pitch, float volume) { return new SimpleSoundInstance(sound, pitch, volume); }
}
