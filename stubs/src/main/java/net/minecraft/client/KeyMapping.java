package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.blaze3d.platform.InputConstants;

/** Stand-in do Minecraft 1.20.6: atalho de teclado que conta os cliques até serem consumidos. */
public class KeyMapping {
    private static final List<KeyMapping> TODAS = new CopyOnWriteArrayList<>();
    private final String name;
    private final int key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type tipo, int key, String category) {
        this.name = name;
        this.key = key;
        TODAS.add(this);
    }

    public String getName() { return name; }

    /** A tecla foi apertada sem tela aberta. */
    public static void click(int key) {
        for (KeyMapping k : TODAS) if (k.key == key) k.clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(int key, int scan) { return key == this.key; }
}
