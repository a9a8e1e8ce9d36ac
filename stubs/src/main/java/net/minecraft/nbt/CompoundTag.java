package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in do Minecraft 1.20.6: NBT com as chaves inteiras que o mod grava. */
public class CompoundTag {
    private final Map<String, Object> valores = new LinkedHashMap<>();

    public void putInt(String chave, int v) { valores.put(chave, v); }

    /** Chave ausente (ou de outro tipo) lê 0, como no jogo. */
    public int getInt(String chave) { return valores.get(chave) instanceof Integer i ? i : 0; }

    public boolean contains(String chave) { return valores.containsKey(chave); }
}
