package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

/** Stand-in do Minecraft 1.20.6: uma pilha de um item (o ícone da aba). */
public final class ItemStack {
    public ItemStack(ItemLike item) {}
}
