package net.minecraftforge.api.distmarker;

/** Stand-in do Forge 50: cliente ou servidor dedicado. */
public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() { return this == CLIENT; }
}
