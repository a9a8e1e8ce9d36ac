package net.minecraft.world.level.storage;

/** Stand-in do Minecraft 1.20.6: dados do mundo salvo. */
public interface WorldData {
    String getLevelName();
}
