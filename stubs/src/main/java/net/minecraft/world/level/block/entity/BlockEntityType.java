package net.minecraft.world.level.block.entity;

import com.mojang.datafixers.types.Type;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in do Minecraft 1.20.6: tipo de block entity (no stand-in, o bloco cria a entidade). */
public class BlockEntityType<T extends BlockEntity> {
    private BlockEntityType() {}

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private Builder() {}

        /**
         * Drops the supplier and blocks; the game's type keeps them to create entities and check
         * valid blocks.
         */
        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> fabrica, Block... blocos) {
            return new Builder<>();
        }

        public BlockEntityType<T> build(Type<?> tipo) { return new BlockEntityType<>(); }
    }
}
