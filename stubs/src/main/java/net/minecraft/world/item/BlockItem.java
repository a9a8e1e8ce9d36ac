package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in do Minecraft 1.20.6: item que coloca um bloco. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() { return block; }

    /**
     * Only a null state fails; the game also checks whether the spot allows placing and plays a
     * placing sound.
     */
    public InteractionResult place(BlockPlaceContext ctx) {
        BlockState state = block.getStateForPlacement(ctx);
        if (state == null) return InteractionResult.FAIL;
        ctx.getLevel().setBlock(ctx.getClickedPos(), state, 11);
        return InteractionResult.sidedSuccess(ctx.getLevel().isClientSide);
    }
}
