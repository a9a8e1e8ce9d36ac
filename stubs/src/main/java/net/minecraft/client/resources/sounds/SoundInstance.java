package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

/** Stand-in do Minecraft 1.20.6: um som a tocar. */
public interface SoundInstance {
    ResourceLocation getLocation();

    float getPitch();
}
