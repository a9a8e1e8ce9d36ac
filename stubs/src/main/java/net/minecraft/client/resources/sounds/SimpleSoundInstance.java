package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** Stand-in do Minecraft 1.20.6: som simples de interface. */
public record SimpleSoundInstance(ResourceLocation getLocation, float getPitch) implements SoundInstance {
    /**
     * Keeps only the name and pitch, while the game's UI sound also sets a volume and sound
     * source.
     */
    public static SimpleSoundInstance forUI(SoundEvent som, float tom) {
        return new SimpleSoundInstance(som.getLocation(), tom);
    }
}
