package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Stand-in do Minecraft 1.20.6: o que vira um item. */
public interface ItemLike {
    Item asItem();
}
