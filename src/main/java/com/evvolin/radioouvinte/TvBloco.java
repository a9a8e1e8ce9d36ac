/*
 * Defines a block that faces horizontally, carries a TvBlocoEntidade block entity and turns toward
 * the player who places it. FACING is its only state property. It is registered in
 * createBlockStateDefinition and defaults to north in the constructor. Placement sets FACING to
 * the opposite of the placer's horizontal look direction. Right-clicking with an empty hand opens
 * the TV menu on the client only and reports success on both sides.
 */
package com.evvolin.radioouvinte;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/** Bloco da TV: a frente olha para quem o colocou; clique direito abre os ajustes da tela. */
public class TvBloco extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Returned by codec(). simpleCodec rebuilds the block from its Properties through the
     * constructor.
     */
    public static final MapCodec<TvBloco> CODEC = simpleCodec(TvBloco::new);

    public TvBloco(BlockBehaviour.Properties p) {
        super(p);
        // Setting FACING here works only because createBlockStateDefinition adds that property to
        // the state definition.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<TvBloco> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING); }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // A player looking north gets a block facing south, so the front points back at them.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new TvBlocoEntidade(pos, state); }

    /** A tela abre só no cliente; o servidor recebe os ajustes pela RedeTv. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the client opens the screen. The server side does nothing more here.
        if (level.isClientSide) Cliente.abrirMenuTv(pos);
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
