/*
 * Fills its state definition through the overridable hook during construction, then takes any
 * state as default until registerDefaultState replaces it.
 */
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** Stand-in do Minecraft 1.20.6: um bloco, com sua definição de estados. */
public class Block extends BlockBehaviour {
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState estadoPadrao;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> b = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(b);
        stateDefinition = b.create();
        estadoPadrao = stateDefinition.any();
    }

    @Override
    protected MapCodec<? extends Block> codec() { return simpleCodec(Block::new); }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { estadoPadrao = state; }

    public final BlockState defaultBlockState() { return estadoPadrao; }

    public BlockState getStateForPlacement(BlockPlaceContext ctx) { return defaultBlockState(); }
}
