package net.minecraftforge.network;

/** Stand-in do Forge 50: para quem vai um pacote (o stand-in só tem o servidor integrado). */
public final class PacketDistributor<T> {
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>();

    private PacketDistributor() {}

    public PacketTarget noArg() { return new PacketTarget(this); }

    public record PacketTarget(PacketDistributor<?> distribuidor) {}
}
