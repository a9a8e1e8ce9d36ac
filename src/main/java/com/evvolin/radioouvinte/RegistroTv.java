/*
 * Declares deferred registers for blocks, items, block entity types and creative tabs under the
 * mod ID. It fills them with the TV block, its block item, its block entity type and a creative
 * tab that lists that item. registrar attaches all four registers to the mod event bus. The
 * suppliers run later, when registration fires, which is why each entry reaches the others through
 * get() inside a lambda.
 */
package com.evvolin.radioouvinte;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registro do bloco de TV. */
public final class RegistroTv {

    static final DeferredRegister<Block> BLOCOS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, RadioOuvinte.ID);
    static final DeferredRegister<Item> ITENS =
            DeferredRegister.create(ForgeRegistries.ITEMS, RadioOuvinte.ID);
    static final DeferredRegister<BlockEntityType<?>> ENTIDADES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, RadioOuvinte.ID);
    static final DeferredRegister<CreativeModeTab> ABAS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, RadioOuvinte.ID);

    /**
     * The light level is 3 for every block state, and noOcclusion keeps neighbouring faces from
     * being culled behind the block.
     */
    public static final RegistryObject<Block> TV = BLOCOS.register("tv",
            () -> new TvBloco(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(1.5f)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(s -> 3)));

    public static final RegistryObject<Item> ITEM_TV = ITENS.register("tv",
            () -> new BlockItem(TV.get(), new Item.Properties()));

    /**
     * The block entity type is valid only on the TV block, and build(null) passes no data-fixer
     * type.
     */
    public static final RegistryObject<BlockEntityType<TvBlocoEntidade>> ENTIDADE_TV = ENTIDADES.register("tv",
            () -> BlockEntityType.Builder.of(TvBlocoEntidade::new, TV.get()).build(null));

    /**
     * The tab's icon and its contents both point at the TV item, so the tab shows just that one
     * entry.
     */
    public static final RegistryObject<CreativeModeTab> ABA = ABAS.register("radio_tv", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.radio_ouvinte"))
            .icon(() -> new ItemStack(ITEM_TV.get()))
            .displayItems((params, saida) -> saida.accept(ITEM_TV.get()))
            .build());

    private RegistroTv() {
    }

    static void registrar(IEventBus bus) {
        BLOCOS.register(bus);
        ITENS.register(bus);
        ENTIDADES.register(bus);
        ABAS.register(bus);
    }
}
