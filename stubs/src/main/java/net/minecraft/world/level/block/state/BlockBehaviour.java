package net.minecraft.world.level.block.state;

import java.util.function.Function;
import java.util.function.ToIntFunction;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

/** Stand-in do Minecraft 1.20.6: comportamento comum dos blocos. */
public abstract class BlockBehaviour {
    /**
     * The properties are discarded here, and each Properties setter below ignores its argument and
     * returns the same object, whereas Minecraft stores them and applies them to the block.
     */
    protected BlockBehaviour(Properties properties) {}

    protected abstract MapCodec<? extends Block> codec();

    public static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> fabrica) {
        return new MapCodec<>(fabrica);
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** As propriedades só importam ao desenho e à física do jogo, que o stand-in não tem. */
    public static class Properties {
        public static Properties of() { return new Properties(); }
        public Properties mapColor(MapColor cor) { return this; }
        public Properties strength(float forca) { return this; }
        public Properties sound(SoundType som) { return this; }
        public Properties noOcclusion() { return this; }
        public Properties lightLevel(ToIntFunction<BlockState> luz) { return this; }
    }
}
