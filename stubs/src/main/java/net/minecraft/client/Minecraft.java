/*
 * Unlike the game, which runs a task at once when execute is called on its own thread, execute
 * here always queues it; runAllTasks then drains the queue, including tasks queued while it runs.
 */
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/** Stand-in do Minecraft 1.20.6: o estado do cliente (mundo, jogador, tela aberta, mira) e a fila da thread do jogo. */
public class Minecraft {
    private static Minecraft instancia;

    public Level level;
    public Player player;
    public Screen screen;
    public HitResult hitResult;
    public final Options options = new Options();
    public final Font font = new Font();
    private final User user;
    private final Window window = new Window(960, 540);
    private final TextureManager texturas = new TextureManager();
    private final SoundManager sons = new SoundManager();
    private final RenderBuffers buffers = new RenderBuffers();
    private final Queue<Runnable> tarefas = new ConcurrentLinkedQueue<>();
    private IntegratedServer servidor;

    public Minecraft(User user) {
        this.user = user;
        instancia = this;
    }

    public static Minecraft getInstance() { return instancia; }

    public User getUser() { return user; }
    public Window getWindow() { return window; }
    public TextureManager getTextureManager() { return texturas; }
    public SoundManager getSoundManager() { return sons; }
    public RenderBuffers renderBuffers() { return buffers; }

    public IntegratedServer getSingleplayerServer() { return servidor; }
    public void setSingleplayerServer(IntegratedServer s) { servidor = s; }

    /** O stand-in só joga singleplayer. */
    public ServerData getCurrentServer() { return null; }

    /** Enfileira para a thread do jogo (roda no próximo tick). */
    public void execute(Runnable r) { tarefas.add(r); }

    public void runAllTasks() {
        for (Runnable r; (r = tarefas.poll()) != null; ) r.run();
    }

    public void setScreen(Screen nova) {
        if (screen != null) screen.removed();
        screen = nova;
        if (nova != null) nova.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }
}
