package net.minecraft.world.level.material;

/** Stand-in do Minecraft 1.20.6: cor do bloco no mapa. */
public class MapColor {
    public static final MapColor COLOR_BLACK = new MapColor();
}
