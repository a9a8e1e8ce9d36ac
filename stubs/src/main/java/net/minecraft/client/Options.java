package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

/** Stand-in do Minecraft 1.20.6: opções do jogo (F1 e as teclas registradas). */
public class Options {
    public boolean hideGui;
    public final List<KeyMapping> keyMappings = new ArrayList<>();
}
