package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

/** Stand-in do Minecraft 1.20.6: um item. */
public class Item implements ItemLike {
    public Item(Properties properties) {}

    public static class Properties {
    }
}
