package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** Stand-in do Minecraft 1.20.6: as propriedades de estado de um bloco. */
public class StateDefinition<O, S> {
    private final O dono;
    private final List<Property<?>> propriedades;

    private StateDefinition(O dono, List<Property<?>> propriedades) {
        this.dono = dono;
        this.propriedades = propriedades;
    }

    /** Um estado com o primeiro valor de cada propriedade. */
    @SuppressWarnings("unchecked")
    public S any() {
        Map<Property<?>, Comparable<?>> valores = new LinkedHashMap<>();
        for (Property<?> p : propriedades) valores.put(p, p.getPossibleValues().get(0));
        // A new state is built on every call, whereas Minecraft returns the same stored default
        // state.
        return (S) new BlockState((Block) dono, valores);
    }

    public static class Builder<O, S> {
        private final O dono;
        private final List<Property<?>> propriedades = new ArrayList<>();

        public Builder(O dono) { this.dono = dono; }

        public Builder<O, S> add(Property<?>... ps) {
            // Duplicate properties are accepted here, whereas Minecraft's builder rejects them.
            propriedades.addAll(List.of(ps));
            return this;
        }

        public StateDefinition<O, S> create() { return new StateDefinition<>(dono, List.copyOf(propriedades)); }
    }
}
