package net.minecraft.network.chat;

/** Stand-in do Minecraft 1.20.6: texto de interface (as traduções ficam na chave). */
public interface Component {
    String getString();

    static Component literal(String texto) { return () -> texto; }
    static Component translatable(String chave) { return () -> chave; }
    static Component empty() { return literal(""); }
}
