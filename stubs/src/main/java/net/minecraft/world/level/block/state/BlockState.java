package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

/** Stand-in do Minecraft 1.20.6: um bloco com os valores das suas propriedades. */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> valores;

    BlockState(Block block, Map<Property<?>, Comparable<?>> valores) {
        this.block = block;
        this.valores = valores;
    }

    public Block getBlock() { return block; }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        if (!valores.containsKey(p)) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return (T) valores.get(p);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V v) {
        if (!valores.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + block);
        // Each call builds a new state, even for an unchanged or disallowed value, unlike
        // Minecraft, which returns one shared state per combination of values and rejects values
        // the property does not list.
        Map<Property<?>, Comparable<?>> novos = new LinkedHashMap<>(valores);
        novos.put(p, v);
        return new BlockState(block, novos);
    }

    /** Clique direito sem item: o jogo chama o bloco com este estado. */
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }
}
