package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

/** Stand-in do Minecraft 1.20.6: uma pilha de um item. */
public final class ItemStack {
    private final Item item;

    public ItemStack(ItemLike item) { this.item = item.asItem(); }

    public Item getItem() { return item; }
}
