package net.minecraft.client.main;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Stand-in do Minecraft 1.20.6: o que o quadro atual desenhou (textos e texturas), lido pelo comando "tela". */
public final class Quadro {
    public static final List<String> textos = new ArrayList<>();
    public static final Set<String> texturas = new LinkedHashSet<>();

    private Quadro() {}

    public static void limpar() {
        textos.clear();
        texturas.clear();
    }
}
