package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** Stand-in do Minecraft 1.20.6: um som do jogo, pelo nome. */
public class SoundEvent {
    private final ResourceLocation location;

    public SoundEvent(ResourceLocation location) { this.location = location; }

    public ResourceLocation getLocation() { return location; }
}
