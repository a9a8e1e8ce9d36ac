/*
 * Keeps block states and block entities in two maps keyed by position.
 */
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in do Minecraft 1.20.6: um mundo que guarda blocos e block entities por posição. */
public class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, new ResourceLocation("overworld"));
    private static final HolderLookup.Provider REGISTROS = new HolderLookup.Provider() {};

    public final boolean isClientSide;
    private final ResourceKey<Level> dimensao;
    private final Map<BlockPos, BlockState> blocos = new HashMap<>();
    private final Map<BlockPos, BlockEntity> entidades = new HashMap<>();

    public Level(boolean isClientSide, ResourceKey<Level> dimensao) {
        this.isClientSide = isClientSide;
        this.dimensao = dimensao;
    }

    public ResourceKey<Level> dimension() { return dimensao; }

    public HolderLookup.Provider registryAccess() { return REGISTROS; }

    /** Todo o mundo dentro da altura de construção está carregado. */
    public boolean isLoaded(BlockPos pos) { return pos.getY() >= -64 && pos.getY() < 320; }

    /**
     * An unset position gives null here, where the game gives air.
     */
    public BlockState getBlockState(BlockPos pos) { return blocos.get(pos); }

    /** Põe o bloco e, se ele tiver block entity, cria a dela, como o chunk do jogo. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored and true is always returned; the game returns false when the state
        // does not change.
        blocos.put(pos, state);
        entidades.remove(pos);
        if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity be = eb.newBlockEntity(pos, state);
            if (be != null) {
                be.setLevel(this);
                entidades.put(pos, be);
            }
        }
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return entidades.get(pos); }

    public Iterable<BlockEntity> blockEntities() { return entidades.values(); }

    public void sendBlockUpdated(BlockPos pos, BlockState antes, BlockState depois, int flags) {}
}
