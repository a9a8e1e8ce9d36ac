package net.minecraft.world.phys;

/** Stand-in do Minecraft 1.20.6: o que está na mira. */
public abstract class HitResult {
    protected HitResult(Vec3 location) {}

    public abstract Type getType();

    public enum Type { MISS, BLOCK, ENTITY }
}
