/*
 * Runs the client side of in-world TV screens: it keeps the channel and screen lists fetched from
 * the server, turns received JPEG frames into per-channel dynamic textures, and draws the screens
 * with their overlays each frame. Frames arrive through quadro(), are decoded on one daemon thread
 * and queued per channel. textura(), called while drawing, drains the queue after the sync delay
 * and uploads the newest frame. tick() refreshes the lists on a tick cadence, works out which
 * channels are near, sends that set to the server when it changes, drops textures of unwanted
 * channels and sets per-sound gains. A placement mode shows a blinking ghost rectangle at the
 * crosshair, adjusted by keys and confirmed to the server.
 */
package com.evvolin.radioouvinte;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Cliente da TV: mantém a lista de canais, decodifica quadros JPEG em
 * texturas dinâmicas e desenha as telas no mundo (com som por posição).
 */
public final class TvCliente {
    private TvCliente() {}

    /**
     * Chave do mundo atual. sp: inclui o NOME do mundo singleplayer.
     */
    static String mundo() {
        Minecraft mc = Minecraft.getInstance();
        // The key is "sp:" plus the level name when an integrated server exists, "mp:" plus the
        // server address otherwise, and "?" when neither exists; tick() compares it with
        // mundoAtual to detect a world change.
        if (mc.getSingleplayerServer() != null) {
            return "sp:" + mc.getSingleplayerServer().getWorldData().getLevelName();
        }
        return mc.getCurrentServer() != null ? "mp:" + mc.getCurrentServer().ip : "?";
    }

    /**
     * One decoded frame: its arrival time in ms, its size, and row-major ARGB pixels as
     * BufferedImage.getRGB returns them (pixel at index y*largura+x).
     */
    private record Quadro(long quando, int largura, int altura, int[] argb) {}

    /**
     * Per-channel state. fila and ultimoQuadro are written by the decoder thread. tex, rl, largura
     * and altura are only touched from textura(), and released in tick().
     */
    private static final class Textura {
        DynamicTexture tex;
        ResourceLocation rl;
        int largura, altura;
        /**
         * Oldest frame at the head; quadro() appends and trims to 20, and textura() consumes from
         * the head.
         */
        final ConcurrentLinkedDeque<Quadro> fila = new ConcurrentLinkedDeque<>();
        /**
         * Volatile so the render thread sees the decoder thread's last write; textura() stops
         * returning the texture 3000 ms after this time.
         */
        volatile long ultimoQuadro;
    }

    // Dados recebidos do servidor
    public static volatile List<JsonObject> canais = List.of();
    public static volatile List<JsonObject> telas = List.of();
    /**
     * A nonzero value is always subscribed by tick() and gets full gain, wherever the player
     * stands.
     */
    public static volatile int telaCheia; // canal na tela cheia, 0 = nenhum

    // Estado interno
    private static final Map<Integer, Textura> texturas = new ConcurrentHashMap<>();
    /**
     * A single worker decodes and queues a channel's frames in arrival order; the daemon flag
     * keeps it from holding the JVM open.
     */
    private static final ExecutorService decodificador = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TV-Decodificar"); t.setDaemon(true); return t;
    });
    /**
     * Starts empty, which matches the key tick() uses when no level is loaded, so nothing is
     * requested before a world exists.
     */
    private static String mundoAtual = "";
    /**
     * The channel set last sent to /tv/assistir; reconectou() empties it so the next non-empty
     * wanted set is sent again.
     */
    private static Set<Integer> assistindo = Set.of();
    /**
     * Counts every tick, even while disconnected, and drives the reload cadence in tick().
     */
    private static int ticks;
    /**
     * Lets the first channel load announce live channels even though canais is still empty then.
     */
    private static boolean primeiraVez = true;
    /**
     * A 1x1 white texture, created lazily by branco() and used for every solid-color quad.
     */
    private static ResourceLocation branco;

    /** JPEG recebido: decodifica em outra thread e enfileira o quadro. */
    static void quadro(int canal, byte[] jpeg) {
        // Decoding runs on the worker thread; an unreadable image or any exception drops the frame
        // without a trace.
        decodificador.execute(() -> {
            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
                // ImageIO.read returns null when no installed reader recognises the bytes.
                if (img == null) return;
                int w = img.getWidth(), h = img.getHeight();
                int[] px = img.getRGB(0, 0, w, h, null, 0, w);
                // The entry is created on the first frame; if tick() later removes it, a frame
                // arriving afterwards creates it again.
                Textura t = texturas.computeIfAbsent(canal, k -> new Textura());
                t.fila.addLast(new Quadro(System.currentTimeMillis(), w, h, px));
                // Mantém no máximo 20 quadros na fila.
                while (t.fila.size() > 20) t.fila.pollFirst();
                // Refreshed even before the renderer consumes the frame, so a channel counts as
                // live while its frames keep arriving.
                t.ultimoQuadro = System.currentTimeMillis();
            } catch (Exception ignored) {}
        });
    }

    /**
     * The callback replaces canais with a whole new list, so readers holding the old volatile
     * reference never see a half-built list.
     */
    static void carregarCanais() {
        Conexao.comando("/tv/canais", null, r -> {
            if (!r.get("ok").getAsBoolean()) return;
            List<JsonObject> l = new ArrayList<>();
            for (var e : r.getAsJsonArray("canais")) l.add(e.getAsJsonObject());
            // Avisa quando um canal acabou de entrar no ar
            for (JsonObject c : l) {
                // Looked up in the previous snapshot, because canais is replaced only after this
                // loop.
                JsonObject antes = canal(c.get("id").getAsInt());
                boolean vivo = c.get("aoVivo").getAsBoolean();
                // A live channel is announced when it was known and off air before, or when it is
                // new and either the old list was non-empty or this is the first load. For
                // example, on the first load every live channel is announced, but a later reload
                // after an empty list announces nothing for unknown channels.
                if (vivo && (antes == null ? (!canais.isEmpty() || primeiraVez)
                        : !antes.get("aoVivo").getAsBoolean())) {
                    Cliente.aviso("§dTV: §fCanal " + c.get("numero").getAsInt() + " "
                            + c.get("nome").getAsString() + " está §cAO VIVO§f! Aperte §eJ §fpara assistir");
                }
            }
            // Cleared only after a successful response, so a failed first request keeps the
            // first-load rule for the next attempt.
            primeiraVez = false;
            canais = l;
        });
    }

    /**
     * The world key is taken when the request is sent; the callback replaces telas wholesale with
     * the server's list.
     */
    static void carregarTelas() {
        String m = mundo();
        JsonObject c = new JsonObject();
        c.addProperty("mundo", m);
        Conexao.comando("/tv/telas", c, r -> {
            if (!r.get("ok").getAsBoolean()) return;
            List<JsonObject> l = new ArrayList<>();
            for (var e : r.getAsJsonArray("telas")) l.add(e.getAsJsonObject());
            telas = l;
        });
    }

    /** Reconexão: força re-envio da lista de assistindo. */
    static void reconectou() { assistindo = Set.of(); }

    // ── Tick: descobre o que está perto e mantém assinaturas + volumes ──

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ticks++;
        // While disconnected nothing is fetched, subscribed or re-gained; ticks still advances
        // above.
        if (!Conexao.conectado) return;

        // An empty key means no level; moving to or from it clears telas, and only a non-empty key
        // triggers a load.
        String m = mc.level == null ? "" : mundo();
        if (!m.equals(mundoAtual)) {
            mundoAtual = m;
            telas = List.of();
            if (!m.isEmpty()) carregarTelas();
        }
        // Channels reload every 100 ticks, or every 40 while the list is empty; with an empty list
        // that fires at ticks 40, 80, 100, 120, 160 and 200.
        if (ticks % 100 == 0 || (canais.isEmpty() && ticks % 40 == 0)) carregarCanais();
        // Screens reload every 400 ticks in addition to the load on a world change.
        if (ticks % 400 == 0 && !m.isEmpty()) carregarTelas();

        // The wanted set is rebuilt from scratch each tick from the full-screen channel, screens
        // and block TVs.
        Set<Integer> quero = new HashSet<>();
        if (telaCheia != 0) quero.add(telaCheia);
        if (mc.player != null && mc.level != null) {
            // Only screens in the player's current dimension are candidates for subscription.
            String dim = mc.level.dimension().location().toString();
            for (JsonObject t : telas) {
                if (!t.get("dim").getAsString().equals(dim)) continue;
                // Assina as telas num raio de 64 blocos; o volume lá
                // embaixo é que decide quem está ouvindo de verdade.
                if (distancia(t, mc.player.getEyePosition()) < 64) quero.add(t.get("canal").getAsInt());
            }

            // Block TVs not reported by blocoVisto() in the last 2000 ms are forgotten, so they
            // stop counting here and in the gains below.
            long agora = System.currentTimeMillis();
            blocosVistos.values().removeIf(v -> agora - (long) v[2] > 2000);
            // Entries with channel 0 are skipped; the rest count when their center is under 64
            // blocks from the player's eyes.
            for (Object[] v : blocosVistos.values())
                if ((int) v[0] != 0 && ((Vec3) v[1]).distanceTo(mc.player.getEyePosition()) < 64)
                    quero.add((int) v[0]);
        }

        // The subscription is sent only when the wanted set changes. Textures of channels no
        // longer wanted are closed, released and dropped at the same moment.
        if (!quero.equals(assistindo)) {
            // An immutable copy is kept; the next tick compares it by content with a fresh
            // HashSet.
            assistindo = Set.copyOf(quero);
            JsonObject c = new JsonObject();
            JsonArray a = new JsonArray();
            quero.forEach(a::add);
            c.add("canais", a);
            // The response is ignored; the server's reply has no callback here.
            Conexao.comando("/tv/assistir", c, null);
            // Each entry of an unwanted channel is removed; when it has a texture, both the GPU
            // texture and its registration are freed, since textura() sets tex and rl together.
            texturas.entrySet().removeIf(en -> {
                if (quero.contains(en.getKey())) return false;
                Textura t = en.getValue();
                if (t.tex != null) { t.tex.close(); mc.getTextureManager().release(t.rl); }
                return true;
            });
        }

        // Volume de cada som por distância (tela cheia = volume total)
        Map<UUID, Float> ganhos = new HashMap<>();
        for (int canal : quero) {
            JsonObject c = canal(canal);
            // Channels missing from canais get no gain entry at all.
            if (c == null) continue;
            float g = 0f;
            if (canal == telaCheia) g = 1f;
            else if (mc.player != null) {
                // Starting at 999 means a channel with no screen or block TV nearby ends with zero
                // gain after the clamp.
                double d = 999;
                for (JsonObject t : telas)
                    if (t.get("canal").getAsInt() == canal)
                        d = Math.min(d, distancia(t, mc.player.getEyePosition()));
                for (Object[] v : blocosVistos.values())
                    if ((int) v[0] == canal)
                        d = Math.min(d, ((Vec3) v[1]).distanceTo(mc.player.getEyePosition()));
                // Linear falloff: full volume at 4 blocks or closer, silent at 32 or beyond; at d
                // = 18 the gain is 1 - 14/28 = 0.5, and with volumeTv = 80 the stored value is
                // 0.4.
                g = (float) Math.max(0, Math.min(1, 1 - (d - 4) / 28));
            }
            ganhos.put(UUID.fromString(c.get("som").getAsString()), g * Conexao.config.volumeTv / 100f);
        }
        Som.ganhos = ganhos;
    }

    // ── Geometria: a tela é um retângulo num plano ──

    static Direction face(JsonObject t) {
        // Direction.byName returns null for an unknown name, so such screens fall back to facing
        // north.
        Direction d = Direction.byName(t.get("face").getAsString());
        return d == null ? Direction.NORTH : d;
    }

    /**
     * Canto de origem do retângulo da tela no mundo.
     */
    private static Vec3 origem(JsonObject t) {
        // The corner sits on the face plane, at the bottom edge of the base block, on the side
        // opposite r; the screen extends from it along r. For a north face at block (10,64,10), r
        // is west and the corner is (11,64,10), so the screen grows toward smaller x.
        Direction n = face(t);
        Direction r = n.getCounterClockWise();
        return new Vec3(t.get("x").getAsInt() + 0.5, t.get("y").getAsInt() + 0.5,
                t.get("z").getAsInt() + 0.5)
                .add(n.getStepX() * 0.5, 0, n.getStepZ() * 0.5)
                .subtract(r.getStepX() * 0.5, 0.5, r.getStepZ() * 0.5);
    }

    /**
     * Measures to the center of the screen's rectangle: a 2x1 screen on the north face of
     * (10,64,10) has its center at (10,64.5,10).
     */
    private static double distancia(JsonObject t, Vec3 p) {
        Direction n = face(t);
        Direction r = n.getCounterClockWise();
        Vec3 meio = origem(t).add(r.getStepX() * t.get("largura").getAsInt() / 2.0,
                t.get("altura").getAsInt() / 2.0, r.getStepZ() * t.get("largura").getAsInt() / 2.0);
        return meio.distanceTo(p);
    }

    /**
     * The yaw turns local +X onto r and local +Z onto the face normal, so quads drawn at small
     * positive z sit just in front of the wall; any face other than the three listed gets -90.
     */
    private static float giro(Direction n) {
        return switch (n) {
            case SOUTH -> 0; case NORTH -> 180; case EAST -> 90; default -> -90;
        };
    }

    /** Tela registrada que cobre este bloco numa face, ou null. */
    public static JsonObject telaNoBloco(BlockPos pos, Direction lado) {
        for (JsonObject t : telas) {
            Direction n = face(t);
            if (n != lado) continue;
            Direction r = n.getCounterClockWise();
            for (int i = 0; i < t.get("largura").getAsInt(); i++)
                for (int j = 0; j < t.get("altura").getAsInt(); j++) {
                    BlockPos b = new BlockPos(t.get("x").getAsInt() + r.getStepX() * i,
                            t.get("y").getAsInt() + j, t.get("z").getAsInt() + r.getStepZ() * i);
                    if (b.equals(pos)) return t;
                }
        }
        return null;
    }

    // ── Textura dinâmica do canal ──

    static ResourceLocation textura(int canal) {
        // Returns null when the channel has never received a frame or was dropped by tick().
        Textura t = texturas.get(canal);
        if (t == null) return null;
        // Solta os quadros cujo atraso de sincronia já passou e fica com o mais recente.
        long agora = System.currentTimeMillis();
        // Every due frame is popped but only the last one is kept, so a backlog skips straight to
        // the newest due frame. The delay is -sincTv ms when sincTv is negative and 0 otherwise;
        // with sincTv = -500, a frame queued 300 ms ago waits while one queued 600 ms ago is due.
        Quadro q = null;
        while (!t.fila.isEmpty() && agora - t.fila.peekFirst().quando()
                >= Math.max(0, -Conexao.config.sincTv)) q = t.fila.pollFirst();
        if (q != null) {
            // A texture is created when none exists or the frame size changed; the nanoTime suffix
            // gives each registration a distinct name.
            if (t.tex == null || t.largura != q.largura() || t.altura != q.altura()) {
                if (t.tex != null) t.tex.close();
                t.tex = new DynamicTexture(q.largura(), q.altura(), false);
                // Blur on and mipmaps off for the video texture.
                t.tex.setFilter(true, false);
                t.largura = q.largura(); t.altura = q.altura();
                t.rl = new ResourceLocation(RadioOuvinte.ID, "tv/canal" + canal + "_" + System.nanoTime());
                Minecraft.getInstance().getTextureManager().register(t.rl, t.tex);
            }
            // Pixels are written into the texture's own NativeImage, then upload() sends them to
            // the GPU; without the upload the screen keeps showing the previous frame.
            NativeImage img = t.tex.getPixels();
            int[] px = q.argb();
            int w = q.largura();
            for (int y = 0; y < q.altura(); y++)
                for (int x = 0; x < w; x++) {
                    // Red and blue swap places and alpha is forced opaque: ARGB 0xFF112233 becomes
                    // 0xFF332211.
                    int argb = px[y * w + x];
                    // ABGR: a textura usa NativeImage.
                    img.setPixelRGBA(x, y, 0xFF000000 | (argb & 0xFF) << 16 | (argb & 0xFF00)
                            | (argb >> 16 & 0xFF));
                }
            t.tex.upload();
        }
        // Canal parado há 3 s ou mais: para de desenhar (vira barras de teste).
        return t.rl != null && agora - t.ultimoQuadro < 3000 ? t.rl : null;
    }

    /**
     * Created and registered once; with RenderType.text over a white texel, the vertex color alone
     * sets each quad's color.
     */
    static ResourceLocation branco() {
        if (branco == null) {
            NativeImage img = new NativeImage(1, 1, false);
            img.setPixelRGBA(0, 0, 0xFFFFFFFF);
            branco = new ResourceLocation(RadioOuvinte.ID, "tv/branco");
            Minecraft.getInstance().getTextureManager().register(branco, new DynamicTexture(img));
        }
        return branco;
    }

    // ── Renderização das telas no mundo ──

    static void desenhar(RenderLevelStageEvent e) {
        // Screens are drawn once per frame, at this stage only.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        // && binds tighter than ||, so this returns when there is no level, or when there are no
        // screens and the ghost is not shown.
        if (mc.level == null || telas.isEmpty() && !posicionando) return;
        String dim = mc.level.dimension().location().toString();
        Camera cam = e.getCamera();
        Vec3 cp = cam.getPosition();
        // Se a model-view global é identidade, a câmera vem da pose do evento.
        PoseStack ps = new PoseStack();
        // Otherwise ps stays identity and the global model-view matrix already carries the camera
        // rotation.
        if (RenderSystem.getModelViewMatrix().equals(new Matrix4f(), 0.0001f))
            ps.last().pose().set(e.getPoseStack());
        // All quads and text below share this buffer source and are flushed together at the end.
        MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        if (posicionando) desenharFantasma(ps, buf, cp);
        for (JsonObject t : telas) {
            if (!t.get("dim").getAsString().equals(dim)) continue;
            // Screens whose center is more than 96 blocks from the camera are not drawn.
            if (distancia(t, cp) > 96) continue;
            Direction n = face(t);
            Vec3 o = origem(t);
            float w = t.get("largura").getAsInt(), h = t.get("altura").getAsInt();
            ps.pushPose();
            // Positions are camera-relative because the pose only holds the camera rotation.
            ps.translate(o.x - cp.x, o.y - cp.y, o.z - cp.z);
            ps.mulPose(Axis.YP.rotationDegrees(giro(n)));
            desenharTela(ps, buf, w, h, t.get("estilo").getAsString(), t.get("canal").getAsInt());
            ps.popPose();
        }
        // Flushes every buffered quad and glyph of this frame in one batch.
        buf.endBatch();
    }

    // ── Modo "Colocar TV": fantasma que segue a mira ──────────────

    public static volatile boolean posicionando;
    public static int posCanal;
    /**
     * An index into TAMANHOS, clamped by the PAGE_UP and PAGE_DOWN keys.
     */
    public static int posTamanho = 2;
    public static int posEstilo;
    /** Ajuste fino: empurra a TV para os lados (ao longo da parede). */
    public static int posDx;
    /** Ajuste fino: sobe/desce a TV. */
    public static int posDy;
    /**
     * Passed through unchanged as "codigo" when the screen is confirmed.
     */
    public static String posCodigo = "";

    public static final int[][] TAMANHOS = TvComum.TAMANHOS;
    public static final String[][] ESTILOS = TvComum.ESTILOS;

    /**
     * Each start also resets the fine offsets, so an adjustment from an earlier placement never
     * carries over.
     */
    public static void comecarPosicionar(int canal, int tamanho, int estilo, String codigo) {
        posCanal = canal; posTamanho = tamanho; posEstilo = estilo; posCodigo = codigo;
        posDx = 0; posDy = 0;
        posicionando = true;
    }

    /** Onde a tela ficaria se fosse confirmada agora, ou null sem alvo válido. */
    static JsonObject alvoFantasma() {
        // Builds an object shaped like the server's screen entries, so face(), origem() and
        // distancia() work on it unchanged. posDx moves the base block along r and posDy up:
        // aiming at the north face of (10,64,10) with posDx = 2 gives x = 8.
        Minecraft mc = Minecraft.getInstance();
        // Both checks are needed: a miss result has no block face to place against.
        if (!(mc.hitResult instanceof BlockHitResult b) || mc.hitResult.getType() != HitResult.Type.BLOCK)
            return null;
        Direction n = b.getDirection();
        // Floors and ceilings give no target; only walls do.
        if (!n.getAxis().isHorizontal()) return null;
        Direction r = n.getCounterClockWise();
        BlockPos p = b.getBlockPos();
        JsonObject t = new JsonObject();
        t.addProperty("x", p.getX() + r.getStepX() * posDx);
        t.addProperty("y", p.getY() + posDy);
        t.addProperty("z", p.getZ() + r.getStepZ() * posDx);
        t.addProperty("face", n.getName());
        t.addProperty("largura", TAMANHOS[posTamanho][0]);
        t.addProperty("altura", TAMANHOS[posTamanho][1]);
        return t;
    }

    /**
     * Draws the ghost at the current aim with the same transform as a real screen.
     */
    private static void desenharFantasma(PoseStack ps, MultiBufferSource.BufferSource buf, Vec3 cp) {
        JsonObject t = alvoFantasma();
        if (t == null) return;
        Direction n = face(t);
        Vec3 o = origem(t);
        float w = t.get("largura").getAsInt(), h = t.get("altura").getAsInt();
        ps.pushPose();
        ps.translate(o.x - cp.x, o.y - cp.y, o.z - cp.z);
        ps.mulPose(Axis.YP.rotationDegrees(giro(n)));
        Matrix4f m = ps.last().pose();
        // Flips every 400 ms, alternating the body alpha between 0x55 and 0x35.
        boolean pisca = System.currentTimeMillis() / 400 % 2 == 0;
        VertexConsumer vc = buf.getBuffer(RenderType.text(branco()));
        // Corpo translúcido da tela que vai nascer
        quad(vc, m, 0, 0, w, h, 0.010f, pisca ? 0x55_30_A0_FF : 0x35_30_A0_FF, 0, 0, 1, 1);
        // Borda num tom mais forte
        float e = 0.04f;
        // The four border strips sit at z 0.012, in front of the body at 0.010, and stick out 0.04
        // beyond each edge.
        quad(vc, m, -e, -e, w + e, 0, 0.012f, 0xDD_FF_FF_FF, 0, 0, 1, 1);
        quad(vc, m, -e, h, w + e, h + e, 0.012f, 0xDD_FF_FF_FF, 0, 0, 1, 1);
        quad(vc, m, -e, 0, 0, h, 0.012f, 0xDD_FF_FF_FF, 0, 0, 1, 1);
        quad(vc, m, w, 0, w + e, h, 0.012f, 0xDD_FF_FF_FF, 0, 0, 1, 1);
        ps.popPose();
    }

    /** Confirma: pede ao servidor para gravar a tela de verdade. */
    static void confirmarPosicao() {
        // The target is computed again at confirm time, so it follows the current aim and offsets.
        JsonObject alvo = alvoFantasma();
        Minecraft mc = Minecraft.getInstance();
        if (alvo == null || mc.level == null) {
            Cliente.aviso("§cMire numa parede para colocar a TV.");
            return;
        }
        alvo.addProperty("mundo", mundo());
        alvo.addProperty("dim", mc.level.dimension().location().toString());
        // The first column of the chosen style row is the style id the server receives.
        alvo.addProperty("estilo", ESTILOS[posEstilo][0]);
        alvo.addProperty("canal", posCanal);
        alvo.addProperty("codigo", posCodigo);
        // Placement mode ends before the request, so a server error shows its message but does not
        // reopen the ghost.
        posicionando = false;
        Conexao.comando("/tv/tela-colocar", alvo, r -> {
            if (!r.get("ok").getAsBoolean()) {
                Cliente.aviso("§c" + r.get("erro").getAsString());
                return;
            }
            // On success the screen list is reloaded so the new screen appears without waiting for
            // the 400-tick reload.
            carregarTelas();
            Cliente.aviso("§aTV colocada!");
        });
    }

    /**
     * Teclas do modo posicionar; devolve true se a tecla foi usada.
     */
    static boolean teclaPosicionar(int key) {
        // Outside placement mode no key is consumed.
        if (!posicionando) return false;
        switch (key) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> confirmarPosicao();
            case GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_KEY_BACKSPACE -> {
                posicionando = false;
                Cliente.aviso("§7Colocar TV cancelado.");
            }
            case GLFW.GLFW_KEY_PAGE_UP   -> posTamanho = Math.min(TAMANHOS.length - 1, posTamanho + 1);
            case GLFW.GLFW_KEY_PAGE_DOWN -> posTamanho = Math.max(0, posTamanho - 1);
            // Styles cycle and wrap back to the first one.
            case GLFW.GLFW_KEY_T     -> posEstilo = (posEstilo + 1) % ESTILOS.length;
            case GLFW.GLFW_KEY_LEFT  -> posDx--;
            case GLFW.GLFW_KEY_RIGHT -> posDx++;
            case GLFW.GLFW_KEY_UP    -> posDy++;
            case GLFW.GLFW_KEY_DOWN  -> posDy--;
            // Keys not listed return false so the caller can handle them.
            default -> { return false; }
        }
        return true;
    }

    /**
     * Desenha o conteúdo da tela (plano XY). O estilo só muda a moldura.
     */
    static void desenharTela(PoseStack ps, MultiBufferSource buf, float w, float h, String estilo, int canal) {
        // Works in the screen's local plane: x from 0 to w and y from 0 to h in blocks, with z
        // offsets layering frame (0.002), power dot (0.004), picture (0.006) and the text layer
        // (0.012).
        Matrix4f m = ps.last().pose();
        Minecraft mc = Minecraft.getInstance();
        JsonObject info = canal(canal);

        // The "tv" style gets a 0.12 block frame and "telao" a 0.05 one; any other style gets no
        // frame.
        float borda = estilo.equals("tv") ? 0.12f : (estilo.equals("telao") ? 0.05f : 0f);
        if (borda > 0) {
            int cor = estilo.equals("tv") ? 0xFF111114 : 0xFF2A2A30;
            quad(buf.getBuffer(RenderType.text(branco())), m, -borda, -borda, w + borda, h + borda, 0.002f, cor, 0, 0, 1, 1);
            if (estilo.equals("tv")) // pontinho de "power" (ao vivo = vermelho, senão = cinza)
                quad(buf.getBuffer(RenderType.text(branco())), m, w - 0.20f, -borda + 0.03f, w - 0.12f, -borda + 0.08f,
                        0.004f, info != null && info.get("aoVivo").getAsBoolean() ? 0xFFFF3030 : 0xFF303030, 0, 0, 1, 1);
        }

        ResourceLocation img = textura(canal);
        boolean vivo = info != null && info.get("aoVivo").getAsBoolean();
        if (img != null) {
            // The v coordinates run from 1 at the bottom to 0 at the top, because image row 0 is
            // the top while local y grows upward.
            quad(buf.getBuffer(RenderType.text(img)), m, 0, 0, w, h, 0.006f, 0xFFFFFFFF, 0, 1, 1, 0);
        } else {
            // Sem sinal: faixas de cor (barras de teste)
            VertexConsumer vb = buf.getBuffer(RenderType.text(branco()));
            // The width is split into equal stripes, one per color in BARRAS.
            for (int i = 0; i < BARRAS.length; i++)
                quad(vb, m, w * i / BARRAS.length, 0, w * (i + 1) / BARRAS.length, h,
                        0.006f, BARRAS[i], 0, 0, 1, 1);
        }

        Font f = mc.font;
        // Escala dos textos: 160 px de texto na largura útil da tela.
        float esc = Math.min(w, h * (16f / 10f)) / 160f, pw = w / esc, ph = h / esc;
        // The text layer starts at the top edge, 0.012 in front of the picture.
        ps.pushPose();
        ps.translate(0, h, 0.012f);
        // The negative y scale makes text y grow downward from the top edge, as font coordinates
        // expect.
        ps.scale(esc, -esc, esc);
        // For a 2x1 screen, esc = min(2, 1.6)/160 = 0.01, giving a text space of pw = 200 by ph =
        // 100.
        Matrix4f mt = ps.last().pose();

        // Sem imagem: caixa com o nome do canal e a programação.
        if (img == null) {
            // With no channel info only "SEM SINAL" is shown; otherwise the name line is cut to pw
            // - 20 text pixels.
            String l1 = info == null ? "§lSEM SINAL"
                    : "§l" + f.plainSubstrByWidth("CANAL " + info.get("numero").getAsInt() + " • "
                    + info.get("nome").getAsString(), (int) pw - 20);
            String l2 = info == null ? "" : f.plainSubstrByWidth(info.get("fora").getAsString(), (int) pw - 20);
            // Próximos programas da grade.
            List<GradeTv.Programa> prox = GradeTv.proximos(info, 3);
            // A ticker takes 13 px at the bottom, so the box is centered in the height left above
            // it.
            boolean temLetreiro = info != null && info.has("letreiro");
            float util = ph - (temLetreiro ? 13 : 0);
            // One line takes 14 px and two take 26, plus 16 for the header and 10 per programme:
            // two lines and three programmes give 72.
            float alturaCaixa = (l2.isEmpty() ? 14 : 26) + (prox.isEmpty() ? 0 : 16 + prox.size() * 10);
            // Centers the box but keeps it at least 4 px below the top: ph = 100, no ticker and
            // height 72 give y0 = 17.
            float y0 = Math.max(4, (util - alturaCaixa) / 2 + 3);
            // The box fits the widest line plus 16, widens for programme rows (their width plus
            // 60), and never exceeds pw - 8.
            float larguraCaixa = Math.max(f.width(l1), f.width(l2)) + 16;
            for (GradeTv.Programa p : prox)
                larguraCaixa = Math.max(larguraCaixa, Math.min(pw - 8,
                        f.width(p.hora() + "  " + p.titulo()) + 60));
            larguraCaixa = Math.min(pw - 8, larguraCaixa);
            VertexConsumer vc = buf.getBuffer(RenderType.text(branco()));
            // The background is pushed back to z -0.2 in text space, behind the text drawn at z 0.
            quad(vc, mt, (pw - larguraCaixa) / 2, y0 - 4, (pw + larguraCaixa) / 2,
                    y0 - 4 + alturaCaixa + 4, -0.2f, 0xE0000000, 0, 0, 1, 1);
            texto(f, buf, mt, l1, (pw - f.width(l1)) / 2, y0, 0xFFFFFF);
            texto(f, buf, mt, l2, (pw - f.width(l2)) / 2, y0 + 12, 0xCCCCCC);
            if (!prox.isEmpty()) {
                float ly = y0 + (l2.isEmpty() ? 14 : 26) + 2;
                String cab = "§e§lA SEGUIR";
                texto(f, buf, mt, cab, (pw - f.width(cab)) / 2, ly, 0xFFFFFF);
                for (int i = 0; i < prox.size(); i++) {
                    GradeTv.Programa p = prox.get(i);
                    // The first upcoming programme is brighter and shows the time until it starts.
                    String s = (i == 0 ? "§f" : "§7") + p.hora() + "  " + p.titulo()
                            + (i == 0 ? " §e(" + GradeTv.falta(p.inicio()) + ")" : "");
                    s = f.plainSubstrByWidth(s, (int) pw - 8);
                    texto(f, buf, mt, s, (pw - f.width(s)) / 2, ly + 12 + i * 10, 0xFFFFFF);
                }
            }
        } else {
            // The live badge takes precedence; otherwise a non-empty video title is shown.
            if (vivo) texto(f, buf, mt, "§c● §fAO VIVO", 4, 4, 0xFFFFFF);
            else if (info != null && info.has("video") && !info.get("video").getAsString().isEmpty())
                texto(f, buf, mt, f.plainSubstrByWidth("§b▶ §f" + info.get("video").getAsString(),
                        (int) pw - 24), 4, 4, 0xFFFFFF);
            String num = info == null ? "" : String.valueOf(info.get("numero").getAsInt());
            texto(f, buf, mt, num, pw - f.width(num) - 4, 4, 0xFFFFFF);
            // The bottom line for the lower boxes, raised above the ticker band when one is
            // present.
            float base = info != null && info.has("letreiro") ? ph - 15 : ph - 6;

            // Caixa de título (gc) no canto inferior.
            if (info != null && info.has("gc")) {
                JsonObject gc = info.getAsJsonObject("gc");
                String t1 = "§f§l" + gc.get("titulo").getAsString();
                String t2 = gc.get("sub").getAsString().isEmpty() ? ""
                        : "§7" + gc.get("sub").getAsString();
                // Box width is the wider title line plus 14, capped at pw - 8; height is 14 for
                // one line and 24 for two.
                float bw = Math.min(pw - 8, Math.max(f.width(t1), f.width(t2)) + 14);
                float by = base - (t2.isEmpty() ? 14 : 24);
                // The channel color is a 24-bit RGB value made opaque here.
                int cor = 0xFF000000 | info.get("cor").getAsInt();
                VertexConsumer vg = buf.getBuffer(RenderType.text(branco()));
                quad(vg, mt, 4, by, 4 + bw, base, -0.2f, 0xFF101018, 0, 0, 1, 1);
                quad(vg, mt, 4, by, 7, base, -0.3f, cor, 0, 0, 1, 1);     // barra lateral na cor do canal
                quad(vg, mt, 7, by, 4 + bw, by + 1, -0.3f, cor, 0, 0, 1, 1);
                texto(f, buf, mt, f.plainSubstrByWidth(t1, (int) bw - 10), 10, by + 3, 0xFFFFFF);
                if (!t2.isEmpty()) texto(f, buf, mt, f.plainSubstrByWidth(t2, (int) bw - 10), 10, by + 13, 0xFFFFFF);
            }

            // O que está AGORA na grade. Dura ~10s a cada 90s e desliza
            // pra dentro/fora da borda.
            GradeTv.Programa agora = GradeTv.agora(info);
            // Counts tenths of a second in a 90 s cycle; the banner shows only while seg < 100,
            // the first 10 s of each cycle.
            long seg = System.currentTimeMillis() / 100 % 900;
            // The banner is hidden while a title box is shown, so the two never overlap.
            if (agora != null && seg < 100 && (info == null || !info.has("gc"))) {
                // Ramps from 0 to 1 over the first 0.6 s and back over the last 0.6 s; seg = 3 and
                // seg = 97 both give 0.5.
                float entra = Math.min(1f, Math.min(seg, 100 - seg) / 6f);
                List<GradeTv.Programa> prox = GradeTv.proximos(info, 1);
                String a = "§f§l" + agora.titulo();
                String b = prox.isEmpty() ? ""
                        : "§7A SEGUIR §f" + prox.get(0).hora() + " " + prox.get(0).titulo();
                float bw = Math.min(pw - 8, Math.max(f.width(a), f.width(b)) + 46);
                // At entra = 0 the box is shifted fully past the screen's edge by its width plus
                // 8; at 1 it rests at x = 4.
                float bx = 4 - (1 - entra) * (bw + 8);
                float by = base + 6 - (b.isEmpty() ? 22 : 30);
                int cor = 0xFF000000 | info.get("cor").getAsInt();
                VertexConsumer vc = buf.getBuffer(RenderType.text(branco()));
                quad(vc, mt, bx, by, bx + bw, base, -0.2f, 0xFF101018, 0, 0, 1, 1);
                quad(vc, mt, bx, by, bx + 3, base, -0.3f, cor, 0, 0, 1, 1); // barra lateral = cor do canal
                quad(vc, mt, bx + 5, by + 3, bx + 38, by + 12, -0.3f, cor, 0, 0, 1, 1);
                texto(f, buf, mt, "§f§lAGORA", bx + 7, by + 4, 0xFFFFFF);
                texto(f, buf, mt, f.plainSubstrByWidth(a, (int) bw - 46), bx + 42, by + 4, 0xFFFFFF);
                if (!b.isEmpty())
                    texto(f, buf, mt, f.plainSubstrByWidth(b, (int) bw - 10), bx + 7, by + 15, 0xFFFFFF);
            }
        }

        // Tarja de letreiro (rolando) na parte de baixo
        if (info != null && info.has("letreiro")) {
            String txt = info.get("letreiro").getAsString() + "     •     ";
            // The start index advances one character every 120 ms and wraps at the text length.
            int ini = (int) (System.currentTimeMillis() / 120 % txt.length());
            // Tripling the text means a substring from any start index still has enough characters
            // to fill the width: a 30-character text starting at 29 leaves 61.
            String rolando = f.plainSubstrByWidth((txt + txt + txt).substring(ini), ((int) pw - 8));
            VertexConsumer vl = buf.getBuffer(RenderType.text(branco()));
            // The band uses the channel color darkened by escurecer(), with a 1 px line in the
            // full color above it.
            quad(vl, mt, 0, ph - 12, pw, ph, -0.2f, 0xFF000000 | escurecer(info.get("cor").getAsInt()), 0, 0, 1, 1);
            quad(vl, mt, 0, ph - 13, pw, ph - 12, -0.3f, 0xFF000000 | info.get("cor").getAsInt(), 0, 0, 1, 1);
            texto(f, buf, mt, "§f" + rolando, 4, ph - 10, 0xFFFFFF);
        }

        // Pops the text-space pose so the caller's stack is back where it started.
        ps.popPose();
    }

    /**
     * Opaque ARGB colors of the no-signal stripes, in drawing order.
     */
    static final int[] BARRAS = {0xFFC0C0C0, 0xFFC0C000, 0xFF00C0C0, 0xFF00C000,
            0xFFC000C0, 0xFFC00000, 0xFF0000C0};

    /**
     * Linear scan of the current snapshot; null when the id is not in it.
     */
    public static JsonObject canal(int id) {
        for (JsonObject c : canais) if (c.get("id").getAsInt() == id) return c;
        return null;
    }

    /** Canal preferido: informado, o que está ao vivo, ou o primeiro. */
    public static int resolver(int canal) {
        // Zero means no preference; an empty list gives 0 back.
        if (canal != 0) return canal;
        for (JsonObject c : canais) if (c.get("aoVivo").getAsBoolean()) return c.get("id").getAsInt();
        return canais.isEmpty() ? 0 : canais.get(0).get("id").getAsInt();
    }

    // ── TV colocada como BLOCO ──

    /** bloco → {canal, centro no mundo, última vez que foi visto} */
    private static final Map<BlockPos, Object[]> blocosVistos = new ConcurrentHashMap<>();

    /**
     * Stores an immutable copy of the position, since the caller's BlockPos may be mutable; each
     * call refreshes the time that tick() checks against 2000 ms.
     */
    static void blocoVisto(BlockPos pos, int canal, Vec3 meio) {
        blocosVistos.put(pos.immutable(), new Object[]{canal, meio, System.currentTimeMillis()});
    }

    /**
     * Each color channel is divided by 4: 0xFF8040 becomes 0x3F2010.
     */
    private static int escurecer(int rgb) {
        int r = (rgb >> 16 & 0xFF) / 4, g = (rgb >> 8 & 0xFF) / 4, b = (rgb & 0xFF) / 4;
        return r << 16 | g << 8 | b;
    }

    /**
     * Emits one quad whose corners go (x1,y1), (x2,y1), (x2,y2), (x1,y2) with matching UV corners,
     * so swapping v1 and v2 flips the image.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, float x1, float y1, float x2, float y2,
                             float z, int argb, float u1, float v1, float u2, float v2) {
        // The unsigned shift keeps alpha positive: 0xE0000000 gives 224.
        int a = argb >>> 24, r = argb >> 16 & 0xFF, g = argb >> 8 & 0xFF, b = argb & 0xFF;
        // Full block and sky light, so screens stay bright in the dark.
        int luz = 0x00F000F0;
        vc.vertex(m, x1, y1, z).color(r, g, b, a).uv(u1, v1).uv2(luz).endVertex();
        vc.vertex(m, x2, y1, z).color(r, g, b, a).uv(u2, v1).uv2(luz).endVertex();
        vc.vertex(m, x2, y2, z).color(r, g, b, a).uv(u2, v2).uv2(luz).endVertex();
        vc.vertex(m, x1, y2, z).color(r, g, b, a).uv(u1, v2).uv2(luz).endVertex();
    }

    private static void texto(Font f, MultiBufferSource buf, Matrix4f m, String s, float x, float y, int cor) {
        // Draws with a shadow, no background color and full light, using polygon offset so glyphs
        // sit on top of the quads behind them.
        f.drawInBatch(s, x, y, cor, true, m, buf, Font.DisplayMode.POLYGON_OFFSET, 0, 0xF000F0);
    }
}
