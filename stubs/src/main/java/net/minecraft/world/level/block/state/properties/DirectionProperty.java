package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

/** Stand-in do Minecraft 1.20.6: propriedade de direção. */
public class DirectionProperty extends Property<Direction> {
    protected DirectionProperty(String name, List<Direction> valores) { super(name, valores); }

    /**
     * Empty varargs give no values, unlike Minecraft's create(name).
     */
    public static DirectionProperty create(String name, Direction... valores) {
        return new DirectionProperty(name, List.of(valores));
    }
}
