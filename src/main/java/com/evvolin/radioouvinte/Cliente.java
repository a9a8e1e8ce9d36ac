/*
 * Wires the client side of the radio and TV mod into Forge and drives it on each client tick and
 * each chat-overlay draw. iniciar loads Conexao's settings, registers the TV block renderer and
 * five key mappings on the mod bus, and hooks the tick, HUD, TV drawing and input listeners on the
 * game bus before starting Conexao and Microfone. Each tick pings the server, pauses or resumes
 * listening on world exit and entry, turns key clicks into screens or volume changes, and emits
 * program-start notices. The HUD stacks a call box, a station box and the short-lived notice kept
 * in aviso and avisoAte down the right edge, plus a centred guide while TvCliente is positioning a
 * TV.
 */
package com.evvolin.radioouvinte;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public final class Cliente {

    /**
     * The key mappings stay null until the RegisterKeyMappingsEvent listener builds all five
     * together, which is why tick checks only TECLA before touching the rest.
     */
    static KeyMapping TECLA;
    static KeyMapping VOL_MAIS;
    static KeyMapping VOL_MENOS;
    static KeyMapping TECLA_TV;
    static KeyMapping TECLA_GUIA;
    /**
     * Client tick counter, bumped once per tick in tick; its multiples of 300 and 40 time the
     * server ping and the program notice check.
     */
    private static int ticks;

    /** Abre a tela da TV do bloco. */
    static void abrirMenuTv(BlockPos pos) {
        Minecraft.getInstance().setScreen(new TelaTvBloco(pos));
    }

    private Cliente() {}

    /**
     * Conexao.carregar runs first so Conexao.config is filled before the listeners and services
     * registered below read it.
     */
    static void iniciar(IEventBus modBus) {
        Conexao.carregar();
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerBlockEntityRenderer(RegistroTv.ENTIDADE_TV.get(), TvBlocoRender::new));

        // Default keys: R opens the radio screen, numpad plus and minus step the volume, J opens
        // the TV and G the guide.
        modBus.addListener((RegisterKeyMappingsEvent e) -> {
            TECLA = new KeyMapping("key.radio_ouvinte.abrir", InputConstants.Type.KEYSYM,
                    InputConstants.KEY_R, "key.categories.radio_ouvinte");
            e.register(TECLA);
            VOL_MAIS = new KeyMapping("key.radio_ouvinte.volmais", InputConstants.Type.KEYSYM,
                    InputConstants.KEY_ADD, "key.categories.radio_ouvinte");
            VOL_MENOS = new KeyMapping("key.radio_ouvinte.volmenos", InputConstants.Type.KEYSYM,
                    InputConstants.KEY_SUBTRACT, "key.categories.radio_ouvinte");
            e.register(VOL_MAIS);
            TECLA_TV = new KeyMapping("key.radio_ouvinte.tv", InputConstants.Type.KEYSYM,
                    InputConstants.KEY_J, "key.categories.radio_ouvinte");
            e.register(TECLA_TV);
            TECLA_GUIA = new KeyMapping("key.radio_ouvinte.guia", InputConstants.Type.KEYSYM,
                    InputConstants.KEY_G, "key.categories.radio_ouvinte");
            e.register(TECLA_GUIA);
            e.register(VOL_MENOS);
        });
        MinecraftForge.EVENT_BUS.addListener(Cliente::tick);
        MinecraftForge.EVENT_BUS.addListener(Cliente::hud);
        MinecraftForge.EVENT_BUS.addListener(TvCliente::desenhar);
        // Modo posição de TV: clique direito confirma (captura a mão)
        MinecraftForge.EVENT_BUS.addListener((InputEvent.InteractionKeyMappingTriggered e) -> {
            if (!TvCliente.posicionando) return;
            // While positioning, both attack and use clicks are kept from reaching the world and
            // no arm swing plays; only a use click confirms the placement, and an attack click is
            // simply swallowed.
            e.setCanceled(true);
            e.setSwingHand(false);
            if (e.isUseItem()) TvCliente.confirmarPosicao();
        });
        MinecraftForge.EVENT_BUS.addListener((InputEvent.Key e) -> {
            // Key presses reach placement only while no screen is open, so typing inside a screen
            // never moves the TV; TvCliente decides what each key does.
            if (e.getAction() == InputConstants.PRESS && Minecraft.getInstance().screen == null)
                TvCliente.teclaPosicionar(e.getKey());
        });
        Conexao.iniciar();
        Microfone.iniciar();
    }

    /* ---------------- avisos (toast no canto) ---------------- */
    private static String aviso;
    private static long avisoAte;

    /**
     * A new notice replaces any current one and lasts 6000 ms, e.g. set at 10000 ms it shows until
     * 16000 ms.
     */
    static void aviso(String texto) {
        aviso = texto;
        avisoAte = System.currentTimeMillis() + 6000;
    }

    /** Toca um som de interface. */
    private static void som(SoundEvent s, float tom) {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(s, tom));
    }

    /**
     * agora null means the call ended: if the previous state was GRAVANDO the recording counts as
     * sent, otherwise the call just closed, and the mute flag is reset for the next call. Unknown
     * states play no sound and show no notice.
     */
    static void mudouLigacao(String antes, String agora) {
        if (agora == null) {
            som(SoundEvents.NOTE_BLOCK_BASS.value(), 0.7f);
            aviso("GRAVANDO".equals(antes) ? "Recado enviado para a rádio!" : "Ligação encerrada");
            Microfone.mudo = false;
            return;
        }
        switch (agora) {
            case "FILA" -> { som(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.0f);
                             aviso("Na fila! Continue ouvindo, o apresentador vai te chamar"); }
            case "NA_RADIO" -> { som(SoundEvents.NOTE_BLOCK_PLING.value(), 1.6f);
                                 som(SoundEvents.NOTE_BLOCK_PLING.value(), 2.0f);
                                 aviso("§c§lVOCÊ ESTÁ NO AR! §fPode falar"); }
            case "GRAVANDO" -> { som(SoundEvents.NOTE_BLOCK_PLING.value(), 2.0f);
                                 aviso("Gravando recado: fale e clique em ✔ Enviar"); }
        }
    }

    /** Avisa quando um programa começa em algum canal. */
    private static final Map<Integer, String> programaAvisado = new HashMap<>();

    private static boolean noMundo;

    /**
     * Runs every 40 ticks and only with avisosTv on. For each channel id it stores a key made of
     * the current program's hora plus titulo, empty when nothing is on, and notifies only when a
     * known earlier key changes and the program began at most one minute ago, so the first pass
     * after joining just fills the map.
     */
    private static void avisarProgramas() {
        if (ticks % 40 != 0 || !Conexao.config.avisosTv) return; // ~2s
        int agora = GradeTv.agoraMin();
        for (var c : TvCliente.canais) {
            var p = GradeTv.agora(c);
            int id = c.get("id").getAsInt();
            String chave = p == null ? "" : p.hora() + p.titulo();
            String antes = programaAvisado.put(id, chave);
            // só avisa quando o programa MUDA (evita repetir o mesmo)
            if (p != null && antes != null && !antes.equals(chave)
                    && (agora - p.inicio()) <= 1) {
                aviso("§dTV §f" + c.get("numero").getAsInt() + ": começou §e" + p.titulo()
                        + (c.get("aoVivo").getAsBoolean() ? " §c● AO VIVO" : "")
                        + " §7(J assistir, G guia)");
            }
        }
    }

    /** Texto da ligação atual para o HUD, ou null se não houver ligação. */
    static String textoLigacao(JsonObject l) {
        // Elapsed time is taken from desde in milliseconds, clamped at zero when desde lies ahead
        // of the clock, and shown as m:ss, e.g. 125000 ms gives 125 s and 2:05. pisca flips every
        // 500 ms so the dot alternates between two colours; unknown states return null, which
        // hides the call box.
        if (l == null) return null;
        long s = Math.max(0, (System.currentTimeMillis() - l.get("desde").getAsLong()) / 1000);
        String t = String.format("%d:%02d", s / 60, s % 60);
        boolean pisca = (System.currentTimeMillis() / 500) % 2 == 0;
        return switch (l.get("estado").getAsString()) {
            // The optional ocupada flag switches the queue wording to a busy line while still
            // showing the position.
            case "FILA" -> (l.has("ocupada") && l.get("ocupada").getAsBoolean()
                    ? "§6Na espera: linha ocupada §f(" : "§eNa fila §f(")
                    + l.get("posicao").getAsInt() + "º) " + t;
            case "NA_RADIO" -> (pisca ? "§c§l● " : "§4§l● ") + "§f§lVOCÊ ESTÁ NO AR §r§f" + t
                    + (Microfone.mudo ? " §e(mudo)" : "");
            case "GRAVANDO" -> (pisca ? "§c● " : "§4● ") + "§fGravando recado " + t
                    + " §7/ " + (l.get("maxMs").getAsInt() / 1000) + "s"
                    + (Microfone.mudo ? " §e(mudo)" : "");
            default -> null;
        };
    }

    /** Ping ao servidor a cada ~15s (300 ticks). */
    private static void tick(TickEvent.ClientTickEvent.Post e) {
        if (++ticks % 300 == 0) Conexao.ping();
        /*
         * Silencia ao SAIR do mundo (se tocarNoMenu estiver desligado)
         * e retoma ao ENTRAR de novo.
         */
        boolean agora = Minecraft.getInstance().level != null;
        // Acts only when the in-world flag flips, so silencing and resuming happen once per
        // transition rather than every tick.
        if (agora != noMundo) {
            noMundo = agora;
            // pausadoNoMenu records whether a station was playing at exit, so on re-entry only a
            // listener who was interrupted gets the station back.
            if (!agora && !Conexao.config.tocarNoMenu && Conexao.conectado) {
                boolean tocava = Conexao.ouvindo != null;
                Conexao.silenciar();
                Conexao.pausadoNoMenu = tocava; // só retoma se estava ouvindo
            } else if (agora && Conexao.pausadoNoMenu && Conexao.conectado) {
                Conexao.voltarAEstacao();
            }
        }
        // "agora passando" expira sozinho depois de programaAte
        if (Conexao.programa != null
                && System.currentTimeMillis() > Conexao.programaAte)
            Conexao.programa = null;
        TvCliente.tick();
        // Until keys are registered, everything below is skipped, including program notices and
        // volume keys.
        if (TECLA == null) return;
        // Each loop drains every click queued since the last tick; a screen opens only when none
        // is open, so extra clicks are dropped.
        while (TECLA_TV.consumeClick()) {
            if (Minecraft.getInstance().screen == null)
                Minecraft.getInstance().setScreen(new TelaTv(0));
        }
        while (TECLA_GUIA.consumeClick()) {
            if (Minecraft.getInstance().screen == null)
                Minecraft.getInstance().setScreen(new TelaGuia());
        }
        avisarProgramas();
        // volume com + e − (passo de 10%)
        int dv = 0;
        while (VOL_MAIS.consumeClick()) dv += 10;
        while (VOL_MENOS.consumeClick()) dv -= 10;
        if (dv != 0) {
            // Volume is kept within 0 to 200, e.g. 195 plus 10 is stored as 200.
            Conexao.config.volume = Math.max(0, Math.min(200, Conexao.config.volume + dv));
            Conexao.salvar();
            aviso("Volume do rádio: " + Conexao.config.volume + "%");
        }
        while (TECLA.consumeClick()) {
            if (Minecraft.getInstance().screen == null)
                Minecraft.getInstance().setScreen(new TelaRadio());
        }
    }

    /* ---------------- HUD ---------------- */
    private static void hud(CustomizeGuiOverlayEvent.Chat e) {
        Minecraft mc = Minecraft.getInstance();
        // O HUD da rádio some com o F1 (e enquanto a tela está aberta).
        if (mc.options.hideGui || mc.screen instanceof TelaRadio) return;
        GuiGraphics g = e.getGuiGraphics();
        int larg = mc.getWindow().getGuiScaledWidth();
        // y is the next free row at the right edge; each drawn box advances it by 18 so the boxes
        // stack without overlapping.
        int y = 4;

        // Modo colocar TV: guia flutuante no centro da tela
        if (TvCliente.posicionando) {
            // posTamanho and posEstilo index TvCliente's tables; tam's first two values are shown
            // as a size pair and column 1 of the chosen ESTILOS row as the style label.
            int[] tam = TvCliente.TAMANHOS[TvCliente.posTamanho];
            String[] l = {
                "§b§lCOLOCANDO TV §r§7(" + tam[0] + "×" + tam[1]
                        + ", " + TvCliente.ESTILOS[TvCliente.posEstilo][1] + ")",
                "§fMire na parede • §eClique direito§f ou §eEnter§f: colocar",
                "§eSetas§f: mover 1 bloco • §ePgUp/PgDn§f: tamanho • §eT§f: estilo • §eEsc§f: cancelar"
            };
            // Guide lines start 20 px below the screen centre, 13 px apart, each on a translucent
            // backdrop 4 px wider than the text on both sides.
            int ly = mc.getWindow().getGuiScaledHeight() / 2 + 20;
            for (String s : l) {
                int lw = mc.font.width(s);
                g.fill(larg / 2 - lw / 2 - 4, ly - 2,
                        larg / 2 + lw / 2 + 4, ly + 10, 0xAA000000);
                g.drawString(mc.font, s, larg / 2 - lw / 2, ly, 0xFFFFFF, false);
                ly += 13;
            }
        }

        // A linha é lida uma vez só: a thread da conexão pode anulá-la no meio do desenho.
        JsonObject linha = Conexao.linha;
        String lig = textoLigacao(linha);
        if (lig != null) {
            // Boxes are right-aligned: w is text width plus 12 px of padding, the box ends 4 px
            // from the edge and the text starts 6 px inside it.
            int w = mc.font.width(lig) + 12;
            g.fill(larg - w - 4, y, larg - 4, y + 14,
                    linha.get("estado").getAsString().equals("FILA")
                            ? 0xC0201A08 : 0xD0401010);
            // While the microphone is open, a 1 px bar along the box bottom fills Microfone.nivel
            // as a fraction of the box width.
            if (Microfone.aberto())
                g.fill(larg - w - 4, y + 13, larg - w - 4 + (int) (w * Microfone.nivel), y + 14, 0xFFFF5252);
            g.drawString(mc.font, lig, larg - w + 2, y + 3, 0xFFFFFF, false);
            y += 18;
        }

        // ouvindo is read once into a local, like linha above, so every field below comes from one
        // object.
        JsonObject o = Conexao.ouvindo;
        if (Conexao.config.hud && o != null) {
            boolean vivo = o.get("aoVivo").getAsBoolean();
            // Live stations get a dot blinking every 600 ms; off-air ones show the current track
            // when autoDj is present, otherwise an off-air label.
            String txt = (vivo ? ((System.currentTimeMillis() / 600) % 2 == 0 ? "§c● " : "§4● ") : "§8○ ")
                    + "§f" + o.get("frequencia").getAsString() + " §7" + o.get("nome").getAsString()
                    + (vivo ? "" : o.has("autoDj")
                            ? " §d♪ " + o.get("tocandoAgora").getAsString()
                            : " §8(fora do ar)");
            int w = mc.font.width(txt) + 12;
            g.fill(larg - w - 4, y, larg - 4, y + 14, 0xB0140C08);
            // The level bar scales Som.nivel by 1.5 and caps it at 1, e.g. 0.5 fills 75% of the
            // width and about 0.67 or more fills it all.
            g.fill(larg - w - 4, y + 13, larg - w - 4 + (int) (w * Math.min(1f, Som.nivel * 1.5f)), y + 14, 0xFF7CFFB2);
            g.drawString(mc.font, txt, larg - w + 2, y + 3, 0xFFFFFF, false);
            y += 18;
        }

        // aviso keeps its text after expiry; only this time check hides the notice.
        if (aviso != null && System.currentTimeMillis() < avisoAte) {
            String txt = "§6\uD83D\uDCFB §f" + aviso;
            int w = mc.font.width(txt) + 12;
            g.fill(larg - w - 4, y, larg - 4, y + 14, 0xC0201408);
            g.drawString(mc.font, txt, larg - w + 2, y + 3, 0xFFFFFF, false);
        }
    }
}
