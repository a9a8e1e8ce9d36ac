package net.minecraftforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Stand-in do Forge 50: os registros do jogo que o mod usa. */
public final class ForgeRegistries {
    /**
     * Each registry here is a separate empty map, not backed by the game's built-in registries as
     * in Forge.
     */
    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>(ResourceKey.createRegistryKey(new ResourceLocation("block")));
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>(ResourceKey.createRegistryKey(new ResourceLocation("item")));
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            new ForgeRegistry<>(ResourceKey.createRegistryKey(new ResourceLocation("block_entity_type")));

    private ForgeRegistries() {}
}
