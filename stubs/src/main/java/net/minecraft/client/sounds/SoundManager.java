package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Stand-in do Minecraft 1.20.6: sem motor de som; anota os sons tocados para o comando "tela". */
public class SoundManager {
    private final List<String> tocados = new ArrayList<>();

    public synchronized void play(SoundInstance som) { tocados.add(som.getLocation() + " " + som.getPitch()); }

    /** Os sons tocados desde a última chamada. */
    public synchronized List<String> retirar() {
        List<String> l = List.copyOf(tocados);
        tocados.clear();
        return l;
    }
}
