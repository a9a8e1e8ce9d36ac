/*
 * Unlike the game's entry point, which opens a window, this reads text commands from standard
 * input and hands each one to a daemon render thread through a queue. executar blocks on the
 * request's future until that thread answers. Every 50 ms the thread ticks and draws, then takes
 * at most one queued command, so a command sees the frame drawn just before it.
 */
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import de.maxhenkel.voicechat.VozConcentus;
import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatPlugin;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Stand-in do jogo: Minecraft 1.20.6 com Forge 50 e Simple Voice Chat, que não podem ser baixados aqui. Faz só a
 * parte do jogo: carrega o mod como o Forge (e entrega a API de voz como o Simple Voice Chat), roda o cliente a 20
 * ticks por segundo desenhando um quadro por tick, e lê comandos digitados, um por linha, até o fim da entrada.
 * A pasta atual é a pasta do jogo. Uso: Main [--username NOME] [--uuid UUID]; comandos no README.
 */
public final class Main {
    private static final Map<String, Integer> TECLAS = Map.ofEntries(
            Map.entry("F1", GLFW.GLFW_KEY_F1), Map.entry("ENTER", GLFW.GLFW_KEY_ENTER),
            Map.entry("KP_ENTER", GLFW.GLFW_KEY_KP_ENTER), Map.entry("ESCAPE", GLFW.GLFW_KEY_ESCAPE),
            Map.entry("BACKSPACE", GLFW.GLFW_KEY_BACKSPACE), Map.entry("LEFT", GLFW.GLFW_KEY_LEFT),
            Map.entry("RIGHT", GLFW.GLFW_KEY_RIGHT), Map.entry("UP", GLFW.GLFW_KEY_UP), Map.entry("DOWN", GLFW.GLFW_KEY_DOWN),
            Map.entry("PAGE_UP", GLFW.GLFW_KEY_PAGE_UP), Map.entry("PAGE_DOWN", GLFW.GLFW_KEY_PAGE_DOWN),
            Map.entry("KP_ADD", GLFW.GLFW_KEY_KP_ADD), Map.entry("KP_SUBTRACT", GLFW.GLFW_KEY_KP_SUBTRACT),
            Map.entry("LEFT_BRACKET", GLFW.GLFW_KEY_LEFT_BRACKET), Map.entry("RIGHT_BRACKET", GLFW.GLFW_KEY_RIGHT_BRACKET),
            Map.entry("SPACE", GLFW.GLFW_KEY_SPACE), Map.entry("TAB", GLFW.GLFW_KEY_TAB));

    private record Pedido(String linha, CompletableFuture<String> resposta) {}

    private static Minecraft mc;
    private static final BlockingQueue<Pedido> pedidos = new LinkedBlockingQueue<>();
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> fabricas = new HashMap<>();
    private static final Map<BlockEntityType<?>, BlockEntityRenderer<?>> desenhistas = new HashMap<>();
    private static Pedido esperando;
    private static int espera;
    private static double mouseX, mouseY;

    private Main() {}

    public static void main(String[] args) throws Exception {
        iniciar(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String linha; (linha = in.readLine()) != null; ) {
            if (linha.isBlank()) continue;
            try {
                System.out.print(executar(linha));
            } catch (CompletionException e) {
                System.out.println("erro: " + e.getCause().getMessage());
            }
        }
        System.exit(0);
    }

    /** Carrega os mods e começa a rodar o cliente (uma vez só). */
    public static synchronized void iniciar(String... args) throws Exception {
        if (mc != null) return;
        String nome = argumento(args, "--username", "Jogador");
        String uuid = argumento(args, "--uuid", UUID.nameUUIDFromBytes(("OfflinePlayer:" + nome).getBytes(StandardCharsets.UTF_8)).toString());
        mc = new Minecraft(new User(nome, UUID.fromString(uuid)));
        carregarMods();
        Thread t = new Thread(Main::rodar, "Render thread");
        t.setDaemon(true);
        t.start();
    }

    /** Roda um comando na thread do jogo e espera o fim; devolve o que ele imprime. */
    public static String executar(String linha) {
        Pedido p = new Pedido(linha.trim(), new CompletableFuture<>());
        pedidos.add(p);
        return p.resposta().join();
    }

    private static String argumento(String[] args, String nome, String padrao) {
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(nome)) return args[i + 1];
        return padrao;
    }

    // ===== carga dos mods, como o Forge e o Simple Voice Chat =====

    private static void carregarMods() throws Exception {
        // Mod classes are built in classpath order, each after a new loading context on the single
        // mod bus. Only four registries then get a RegisterEvent, followed by key mappings, block
        // entity renderers and, last, the voice plugins.
        List<Class<?>> classes = classesDosMods();
        IEventBus modBus = BusBuilder.builder().build();
        for (Class<?> c : classes) {
            if (!c.isAnnotationPresent(Mod.class)) continue;
            new FMLJavaModLoadingContext(modBus);
            c.getConstructor().newInstance();
        }
        ForgeRegistry<CreativeModeTab> abas = new ForgeRegistry<>(Registries.CREATIVE_MODE_TAB);
        for (Object r : List.of(ForgeRegistries.BLOCKS, ForgeRegistries.ITEMS, ForgeRegistries.BLOCK_ENTITY_TYPES, abas))
            modBus.post(new RegisterEvent((ForgeRegistry<?>) r));
        modBus.post(new RegisterKeyMappingsEvent(mc.options));
        modBus.post(new EntityRenderersEvent.RegisterRenderers(fabricas));
        fabricas.forEach((tipo, f) -> desenhistas.put(tipo, f.create(new BlockEntityRendererProvider.Context())));
        for (Class<?> c : classes)
            if (c.isAnnotationPresent(ForgeVoicechatPlugin.class))
                ((VoicechatPlugin) c.getConstructor().newInstance()).initialize(new VozConcentus());
    }

    /** As classes de cada raiz do classpath que tem META-INF/mods.toml. */
    private static List<Class<?>> classesDosMods() throws Exception {
        ClassLoader cl = Main.class.getClassLoader();
        List<Class<?>> classes = new ArrayList<>();
        for (URL u : Collections.list(cl.getResources("META-INF/mods.toml"))) {
            Path raiz = u.getProtocol().equals("jar")
                    ? FileSystems.newFileSystem(u.toURI(), Map.of()).getPath("/")
                    : Path.of(u.toURI()).getParent().getParent();
            try (Stream<Path> s = Files.walk(raiz)) {
                for (Path p : s.filter(p -> p.toString().endsWith(".class") && !p.toString().endsWith("-info.class")).toList()) {
                    String nome = raiz.relativize(p).toString().replace('/', '.').replace('\\', '.');
                    classes.add(Class.forName(nome.substring(0, nome.length() - 6), false, cl));
                }
            }
        }
        return classes;
    }

    // ===== o cliente =====

    private static void rodar() {
        long proximo = System.nanoTime();
        while (true) {
            tick();
            // The deadline advances by a fixed 50 ms, so short ticks are padded. When a tick
            // overruns, the deadline resets to now rather than running extra ticks to catch up.
            proximo += 50_000_000L;
            long falta = proximo - System.nanoTime();
            if (falta > 0) LockSupport.parkNanos(falta);
            else proximo = System.nanoTime();
        }
    }

    private static void tick() {
        try {
            mc.runAllTasks();
            if (mc.screen != null) mc.screen.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent.Post());
            desenhar();
        } catch (Throwable t) {
            t.printStackTrace(); // o erro do mod aparece, e os comandos seguem
        }
        // While an esperar request is pending, no other command is taken. With esperar 3, the next
        // three ticks count down to 0 and the empty reply arrives on the third. A zero or negative
        // count answers at once. A failing command completes exceptionally, which main prints as
        // an erro line.
        if (espera > 0) {
            if (--espera == 0) esperando.resposta().complete("");
            return;
        }
        Pedido p = pedidos.poll();
        if (p == null) return;
        try {
            String[] a = p.linha().split(" ", 2);
            if (a[0].equals("esperar")) {
                espera = Integer.parseInt(a[1].trim());
                esperando = p;
                if (espera <= 0) p.resposta().complete("");
            } else {
                p.resposta().complete(comando(a[0], a.length > 1 ? a[1].trim() : ""));
            }
        } catch (Throwable t) {
            p.resposta().completeExceptionally(t);
        }
    }

    /** Um quadro: block entities, o mundo, o HUD e a tela aberta. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void desenhar() {
        Quadro.limpar();
        GuiGraphics g = new GuiGraphics();
        if (mc.level != null && mc.player != null) {
            Camera cam = new Camera(mc.player.getEyePosition());
            Vec3 c = cam.getPosition();
            for (BlockEntity be : mc.level.blockEntities()) {
                BlockEntityRenderer r = desenhistas.get(be.getType());
                if (r == null || be.getBlockPos().getCenter().distanceTo(c) > r.getViewDistance()) continue;
                PoseStack ps = new PoseStack();
                ps.translate(be.getBlockPos().getX() - c.x, be.getBlockPos().getY() - c.y, be.getBlockPos().getZ() - c.z);
                r.render(be, 0f, ps, mc.renderBuffers().bufferSource(), 0xF000F0, 0);
            }
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, cam, new Matrix4f()));
            if (!mc.options.hideGui) MinecraftForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.Chat(g));
        }
        if (mc.screen != null) mc.screen.render(g, (int) mouseX, (int) mouseY, 0f);
    }

    // ===== comandos digitados =====

    private static String comando(String nome, String resto) {
        String[] a = resto.isEmpty() ? new String[0] : resto.split("\\s+");
        switch (nome) {
            case "tecla" -> tecla(codigo(resto.toUpperCase()));
            case "clicar" -> clicar(resto);
            case "escrever" -> { for (char ch : resto.toCharArray()) tela().charTyped(ch, 0); }
            case "rolar" -> tela().mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(resto));
            case "mundo" -> entrarNoMundo(resto);
            case "menu" -> {
                mc.level = null;
                mc.player = null;
                mc.hitResult = null;
                mc.setSingleplayerServer(null);
                mc.setScreen(null);
            }
            case "ir" -> {
                Vec3 olho = vec(a, 0);
                // The given point is the eye, so the feet go 1.62 lower, on both the client player
                // and the server player.
                for (Player p : jogadores()) p.moveTo(olho.x, olho.y - 1.62, olho.z);
            }
            case "mirar" -> {
                BlockPos pos = pos(a);
                Direction face = direcao(a[3]);
                // The hit point is the center of the named face: block 0 64 0 with face up gives
                // 0.5, 65.0, 0.5.
                mc.hitResult = new BlockHitResult(pos.getCenter().add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5), face, pos, false);
            }
            case "usar" -> usar();
            case "colocar" -> colocar(pos(a), direcao(a[3]));
            case "tela" -> { return descreverTela(); }
            case "sair" -> System.exit(0);
            default -> throw new IllegalArgumentException("comando desconhecido: " + nome);
        }
        return "";
    }

    private static int codigo(String nome) {
        if (TECLAS.containsKey(nome)) return TECLAS.get(nome);
        if (nome.length() == 1 && Character.isLetterOrDigit(nome.charAt(0))) return nome.charAt(0); // GLFW usa o ASCII
        throw new IllegalArgumentException("tecla desconhecida: " + nome);
    }

    /** Com tela aberta, a tecla vai para ela; senão vira evento e aperta os atalhos. */
    private static void tecla(int key) {
        if (mc.screen != null) {
            mc.screen.keyPressed(key, 0, 0);
            return;
        }
        if (key == GLFW.GLFW_KEY_F1) mc.options.hideGui = !mc.options.hideGui;
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, 0, InputConstants.PRESS, 0));
        KeyMapping.click(key);
    }

    private static Screen tela() {
        if (mc.screen == null) throw new IllegalStateException("nenhuma tela aberta");
        return mc.screen;
    }

    private static void clicar(String alvo) {
        String[] xy = alvo.split("\\s+");
        // Two integers set the pointer directly. Any other text picks the first control whose
        // label, with § codes removed, contains it, and aims at its center: a 100x20 control at
        // 10,20 gets the pointer at 60,30. The release is sent only if a screen is still open
        // after the press.
        if (xy.length == 2 && xy[0].matches("-?\\d+") && xy[1].matches("-?\\d+")) {
            mouseX = Integer.parseInt(xy[0]);
            mouseY = Integer.parseInt(xy[1]);
        } else {
            AbstractWidget w = tela().children().stream().filter(c -> rotulo(c).contains(alvo)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("nenhum controle com \"" + alvo + "\""));
            mouseX = w.getX() + w.getWidth() / 2.0;
            mouseY = w.getY() + w.getHeight() / 2.0;
        }
        tela().mouseClicked(mouseX, mouseY, 0);
        if (mc.screen != null) mc.screen.mouseReleased(mouseX, mouseY, 0);
    }

    private static String rotulo(AbstractWidget w) { return w.getMessage().getString().replaceAll("§.", ""); }

    private static void entrarNoMundo(String nome) {
        Level cliente = new Level(true, Level.OVERWORLD);
        ServerLevel servidor = new ServerLevel(Level.OVERWORLD, cliente);
        Vec3 inicio = new Vec3(0, 64, 0);
        mc.setSingleplayerServer(new IntegratedServer(nome, servidor, new ServerPlayer(servidor, inicio)));
        mc.level = cliente;
        mc.player = new Player(cliente, inicio);
        mc.hitResult = null;
        mc.setScreen(null);
    }

    private static List<Player> jogadores() {
        if (mc.player == null) throw new IllegalStateException("fora de um mundo");
        return List.of(mc.player, mc.getSingleplayerServer().jogador);
    }

    /** Clique direito: o evento vem antes; se ninguém cancelar, usa o bloco na mira. */
    private static void usar() {
        jogadores();
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1))) return;
        if (mc.hitResult instanceof BlockHitResult b && mc.level.getBlockState(b.getBlockPos()) != null)
            mc.level.getBlockState(b.getBlockPos()).useWithoutItem(mc.level, mc.player, b);
    }

    /** Põe o bloco do item (o primeiro item de bloco registrado) no servidor e no cliente. */
    private static void colocar(BlockPos pos, Direction olhando) {
        jogadores();
        BlockItem item = null;
        for (Item i : ForgeRegistries.ITEMS.getValues()) if (i instanceof BlockItem b) { item = b; break; }
        if (item == null) throw new IllegalStateException("nenhum item de bloco registrado");
        item.place(new BlockPlaceContext(mc.getSingleplayerServer().level, pos, olhando));
        item.place(new BlockPlaceContext(mc.level, pos, olhando));
    }

    private static String descreverTela() {
        StringBuilder s = new StringBuilder("tela: " + (mc.screen == null ? "nenhuma" : mc.screen.getClass().getSimpleName()) + "\n");
        if (mc.screen != null) for (AbstractWidget w : mc.screen.children()) {
            s.append("controle: \"").append(rotulo(w)).append('"');
            if (w instanceof EditBox e) s.append(" = \"").append(e.getValue()).append('"');
            s.append(' ').append(w.getX()).append(',').append(w.getY()).append(' ').append(w.getWidth()).append('x').append(w.getHeight());
            s.append(w.active ? "" : " inativo").append('\n');
        }
        for (String t : Quadro.textos) s.append("texto: ").append(t.replaceAll("§.", "")).append('\n');
        for (String t : Quadro.texturas) s.append("textura: ").append(t).append('\n');
        for (String t : mc.getSoundManager().retirar()) s.append("som: ").append(t).append('\n');
        return s.toString();
    }

    private static Vec3 vec(String[] a, int i) {
        return new Vec3(Double.parseDouble(a[i]), Double.parseDouble(a[i + 1]), Double.parseDouble(a[i + 2]));
    }

    private static BlockPos pos(String[] a) {
        return new BlockPos(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
    }

    private static Direction direcao(String nome) {
        Direction d = Direction.byName(nome.toLowerCase());
        if (d == null) throw new IllegalArgumentException("direção desconhecida: " + nome);
        return d;
    }
}
