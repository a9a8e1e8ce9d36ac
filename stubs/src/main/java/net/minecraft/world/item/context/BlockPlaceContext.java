package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/** Stand-in do Minecraft 1.20.6: onde e como o jogador coloca um bloco. */
public class BlockPlaceContext {
    private final Level level;
    private final BlockPos pos;
    private final Direction olhando;

    public BlockPlaceContext(Level level, BlockPos pos, Direction olhando) {
        this.level = level;
        this.pos = pos;
        this.olhando = olhando;
    }

    public Level getLevel() { return level; }
    public BlockPos getClickedPos() { return pos; }

    /** Para onde o jogador olha. */
    public Direction getHorizontalDirection() { return olhando; }
}
