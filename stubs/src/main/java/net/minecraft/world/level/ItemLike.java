package net.minecraft.world.level;

/** Stand-in do Minecraft 1.20.6: o que vira um item. */
public interface ItemLike {
}
