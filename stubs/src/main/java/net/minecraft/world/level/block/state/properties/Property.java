package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** Stand-in do Minecraft 1.20.6: uma propriedade de estado de bloco com seus valores possíveis. */
public class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> valores;

    protected Property(String name, List<T> valores) {
        this.name = name;
        this.valores = valores;
    }

    public List<T> getPossibleValues() { return valores; }

    @Override public String toString() { return name; }
}
