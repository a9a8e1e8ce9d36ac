package net.minecraft.world.level.block;

/** Stand-in do Minecraft 1.20.6: conjunto de sons de um bloco. */
public class SoundType {
    public static final SoundType METAL = new SoundType();
}
