/*
 * Covers only the six directions, their unit steps, names and some turns, without most of the
 * game's helpers such as clockwise turns or horizontal indexes.
 */
package net.minecraft.core;

/** Stand-in do Minecraft 1.20.6: as seis direções, com passos e giros como no jogo. */
public enum Direction {
    DOWN("down", 0, -1, 0), UP("up", 0, 1, 0), NORTH("north", 0, 0, -1), SOUTH("south", 0, 0, 1),
    WEST("west", -1, 0, 0), EAST("east", 1, 0, 0);

    private final String nome;
    private final int x, y, z;

    Direction(String nome, int x, int y, int z) {
        this.nome = nome;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getStepX() { return x; }
    public int getStepY() { return y; }
    public int getStepZ() { return z; }
    public String getName() { return nome; }

    public static Direction byName(String nome) {
        for (Direction d : values()) if (d.nome.equals(nome)) return d;
        return null;
    }

    /** Giro anti-horário visto de cima: norte → oeste → sul → leste. */
    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH;
            default -> throw new IllegalStateException("Sem giro no eixo Y: " + this);
        };
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }

    public Axis getAxis() { return x != 0 ? Axis.X : y != 0 ? Axis.Y : Axis.Z; }

    public enum Axis {
        X, Y, Z;

        public boolean isHorizontal() { return this != Y; }
    }
}
