/*
 * Checks the audio side: mixing and volume per source type, the limiter, decoder cleanup, song
 * requests, calling the station, the settings tab, reconnecting, reserve centrals, pausing in the
 * menu and the HUD. Output is measured from raw files that grow while audio plays, and microphone
 * input is read from microfone.raw. gravar marks a file's current end, runs an action and returns
 * the new 16-bit little-endian samples, which rms, pico and tom turn into numbers. Before each
 * test, pronto takes a deep copy of the config. After each test, repor hangs up, closes screens,
 * copies the fields back, saves and reconnects if needed.
 */
package com.evvolin.radioouvinte;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.maxhenkel.voicechat.VozConcentus;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;
import net.minecraft.client.Minecraft;

/** Jobs 7 (som), 11 (pedidos), 12 (ligar), 13 (ajustes), 14 (pausa no menu), 15 (HUD) e as reservas do job 2. */
class SomTest {
    /**
     * SAIDA receives the default output, and FONE receives it once the output is switched to the
     * second device. MIC is read when the capture line opens.
     */
    static final Path SAIDA = Path.of("som-saida.raw"), FONE = Path.of("som-fone.raw"), MIC = Path.of("microfone.raw");
    static final Gson GSON = new Gson();
    Conexao.Config guardada;

    @BeforeEach
    void pronto() throws Exception {
        Jogo.pronto();
        // A JSON round trip makes a copy that shares no objects with the live config, so later
        // edits cannot change the snapshot.
        guardada = GSON.fromJson(GSON.toJson(Conexao.config), Conexao.Config.class);
    }

    @AfterEach
    void repor() {
        // Hangs up any call still open, so the next test starts without a line.
        if (Conexao.linha != null) Conexao.comando("/radio/desligar", null, null);
        Jogo.esperar(() -> Conexao.linha == null, 8000);
        // Up to two ESCAPE presses, because a nested screen needs two to close.
        for (int i = 0; i < 2 && Minecraft.getInstance().screen != null; i++) Jogo.cmd("tecla ESCAPE");
        if (Minecraft.getInstance().options.hideGui) Jogo.cmd("tecla F1");
        Conexao.Config c = Conexao.config, g = guardada;
        // Copies back every field these tests change, one by one. favoritas and ultimaEstacao are
        // not restored here.
        c.host = g.host; c.porta = g.porta; c.reservas = g.reservas; c.volume = g.volume;
        c.volumeMusica = g.volumeMusica; c.volumeVozes = g.volumeVozes; c.volumeTv = g.volumeTv;
        c.tocarNoMenu = g.tocarNoMenu; c.hud = g.hud; c.avisosTv = g.avisosTv; c.saida = g.saida;
        c.microfone = g.microfone; c.ganhoMic = g.ganhoMic; c.sensibilidade = g.sensibilidade; c.sincTv = g.sincTv;
        Conexao.salvar();
        String nossa = "127.0.0.1:" + Jogo.porta;
        // Reconnects only when a test left the link down or on another address, as the reserve
        // test does.
        if (!Conexao.conectado || !nossa.equals(Conexao.enderecoAtual)) {
            Conexao.reconectar();
            Jogo.esperar(() -> Conexao.conectado && nossa.equals(Conexao.enderecoAtual), 15000);
        }
    }

    // ---------- ajudas ----------

    /** Chama `tela` até tudo aparecer (somando as saídas: os sons saem uma vez só). */
    static String juntar(String... textos) {
        StringBuilder visto = new StringBuilder();
        // Each text checked triggers a fresh tela call that is appended before searching, so one
        // poll may add several dumps. The whole history is searched every time.
        Jogo.esperar(() -> Arrays.stream(textos).allMatch(t -> visto.append(Jogo.cmd("tela")).indexOf(t) >= 0), 8000);
        return visto.toString();
    }

    static long tamanho(Path p) {
        // A missing or unreadable file counts as size 0.
        try { return Files.exists(p) ? Files.size(p) : 0; } catch (Exception e) { return 0; }
    }

    static short[] gravar(Path p, int ms) {
        return gravar(p, ms, () -> {});
    }

    /** Marca o fim da saída, faz a ação, deixa crescer ms milissegundos e devolve as amostras novas. */
    static short[] gravar(Path p, int ms, Runnable acao) {
        // Clearing the low bit rounds down to an even byte count, so reading starts on a sample
        // boundary.
        long ini = tamanho(p) & ~1L;
        acao.run();
        // 96 bytes per millisecond is 48 000 samples a second at 2 bytes each, so 700 ms waits for
        // 67 200 new bytes.
        Jogo.esperar(() -> tamanho(p) >= ini + ms * 96L, ms + 8000);
        byte[] b;
        try { b = Files.readAllBytes(p); } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
        // Reads everything written so far, which may be more than ms. An odd trailing byte is
        // dropped by the division.
        short[] s = new short[(int) (b.length - ini) / 2];
        ByteBuffer.wrap(b, (int) ini, s.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    static double rms(Path p) {
        return rms(gravar(p, 700));
    }

    /** RMS típico: mediana dos blocos de 20 ms com som (falhas na chegada não baixam a medida). */
    static double rms(short[] s) {
        // 960 samples is 20 ms at 48 kHz. A trailing partial block is ignored.
        double[] r = new double[s.length / 960];
        for (int b = 0; b < r.length; b++) {
            double soma = 0;
            for (int i = b * 960; i < b * 960 + 960; i++) soma += (double) s[i] * s[i];
            r[b] = Math.sqrt(soma / 960);
        }
        // Blocks at RMS 50 or below count as silence. For blocks 0, 4000, 4500 and 4600, the kept
        // sorted list is 4000, 4500, 4600 and index 1 gives 4500. All-silent input gives 0.
        double[] com = Arrays.stream(r).filter(v -> v > 50).sorted().toArray();
        return com.length == 0 ? 0 : com[com.length / 2];
    }

    static int pico(short[] s) {
        int m = 0;
        // Each short is widened to int before abs, so -32768 gives 32768.
        for (short v : s) m = Math.max(m, Math.abs(v));
        return m;
    }

    /** Amplitude da componente de hz no trecho (DFT de um ponto). */
    static double tom(short[] s, double hz) {
        double re = 0, im = 0;
        for (int i = 0; i < s.length; i++) {
            double a = 2 * Math.PI * hz * i / 48000;
            re += s[i] * Math.cos(a);
            im += s[i] * Math.sin(a);
        }
        // Scaling by 2/N makes a pure sine of amplitude A at exactly hz return about A over whole
        // cycles. For example, 1000 Hz at 3000 gives about 3000.
        return 2 * Math.hypot(re, im) / s.length;
    }

    static short[] seno(int quadro, double hz, int amp) {
        short[] s = new short[960];
        // The phase uses the absolute index quadro*960+i, so consecutive frames join without a
        // jump.
        for (int i = 0; i < 960; i++) s[i] = (short) (amp * Math.sin(2 * Math.PI * hz * (quadro * 960 + i) / 48000));
        return s;
    }

    /** Grava o microfone.raw (lido quando a linha abre) com um seno. */
    static void microfone(double hz, int amp, int segundos) throws Exception {
        // 96 000 bytes per second: 50 frames of 960 samples at 2 bytes each.
        ByteBuffer b = ByteBuffer.allocate(96000 * segundos).order(ByteOrder.LITTLE_ENDIAN);
        for (int q = 0; q < 50 * segundos; q++) for (short v : seno(q, hz, amp)) b.putShort(v);
        Files.write(MIC, b.array());
    }

    /** Manda um seno em Opus por cada fonte a cada 20 ms enquanto grava a saída. */
    static short[] tocarFontes(int amp, UUID... fontes) throws Exception {
        OpusEncoder enc = new VozConcentus().createEncoder(OpusEncoderMode.AUDIO);
        ScheduledExecutorService ex = Executors.newSingleThreadScheduledExecutor();
        int[] n = {0};
        // Every 20 ms one new frame is encoded and the same packet goes to every source. The
        // sources are therefore in phase and their amplitudes add.
        ex.scheduleAtFixedRate(() -> {
            byte[] opus = enc.encode(seno(n[0]++, 440, amp));
            for (UUID u : fontes) Som.receber(u, opus);
        }, 0, 20, TimeUnit.MILLISECONDS);
        try {
            // Waits for more than ten frames (about 200 ms), so the output already carries the
            // sources when recording starts.
            Jogo.esperar(() -> n[0] > 10, 5000);
            return gravar(SAIDA, 700);
        } finally {
            // In finally, so sending stops even when gravar fails.
            ex.shutdownNow();
        }
    }

    /** Linhas de captura abertas no sistema (o microfone em uso). */
    static List<DataLine> microfonesAbertos() {
        // getTargetLines lists the lines currently open on each mixer, so an empty list means no
        // microphone is open.
        return Arrays.stream(AudioSystem.getMixerInfo()).map(AudioSystem::getMixer).map(Mixer::getTargetLines)
                .flatMap(Arrays::stream).map(l -> (DataLine) l).toList();
    }

    /** Amostras capturadas pelo microfone aberto (0 se fechado). */
    static long capturado() {
        // Sums frame positions across open capture lines. 48 000 frames is one second at 48 kHz.
        return microfonesAbertos().stream().mapToLong(DataLine::getLongFramePosition).sum();
    }


    // ---------- job 7: ouvir e testar o som ----------

    @Test
    void sintonizaAutoDjETocaNaSaida() throws Exception {
        // An empty saida selects the default output, which is written to SAIDA.
        Conexao.config.saida = "";
        Conexao.config.volume = 80;
        Conexao.config.volumeMusica = 100;
        Jogo.sintonizar(2, "Mix Noturna");
        Jogo.esperar(() -> Som.nivel > 0.3, 8000);
        // seno de 8000 (RMS 5657) × volume 0,8 ≈ 4525
        double r = rms(SAIDA);
        // The range 3800 to 5300 leaves margin around the expected 4525.
        assertTrue(r > 3800 && r < 5300, "RMS da estação na saída: " + r);
    }

    @Test
    void testarSomESaiEmTrocaODispositivo() throws Exception {
        Conexao.config.saida = "";
        Conexao.config.volume = 80;
        Jogo.abrirRadio();
        Jogo.cmd("clicar ⏻");
        // Waits for silence, so the test tone is not mixed with the station.
        Jogo.esperar(() -> Conexao.ouvindo == null && Som.nivel < 0.01, 8000);
        Jogo.cmd("clicar Som");
        // tom de 9000 × 0,8
        int p = pico(gravar(SAIDA, 800, () -> Jogo.cmd("clicar Testar som")));
        assertTrue(Jogo.esperarTela("Tocou um bipe?").contains("Sai em: Padrão do Windows"));
        // Expected peak is 9000 × 0.8 = 7200, checked between 6000 and 8000.
        assertTrue(p > 6000 && p < 8000, "pico do tom de teste: " + p);

        // Each click moves to the next output device. The third click wraps back to the default.
        Jogo.cmd("clicar Sai em");
        Jogo.esperarTela("Sai em: Placa de som de mentira");
        assertEquals("Placa de som de mentira", Conexao.config.saida);
        Jogo.cmd("clicar Sai em");
        Jogo.esperarTela("Sai em: Fone de mentira");
        assertEquals("Fone de mentira", Jogo.arquivoConfig().get("saida").getAsString());
        // The new device opens only after the change, so recording FONE must wait for
        // dispositivoAberto.
        Jogo.esperar(() -> "Fone de mentira".equals(Som.dispositivoAberto), 8000);
        assertTrue(pico(gravar(FONE, 800, () -> Jogo.cmd("clicar Testar som"))) > 6000, "o tom foi para o fone");

        Jogo.cmd("clicar Sai em");
        Jogo.esperarTela("Sai em: Padrão do Windows");
        // Back on the default, dispositivoAberto is the empty string.
        Jogo.esperar(() -> "".equals(Som.dispositivoAberto), 8000);
        assertEquals("", Conexao.config.saida);
    }

    /** Volume por tipo de fonte: música, voz, tom de teste (mínimo 0,3) e TV. */
    @Test
    void misturaComOVolumeDeCadaTipoDeFonte() throws Exception {
        Conexao.Config c = Conexao.config;
        c.saida = "";
        c.volume = 50;
        c.volumeMusica = 40;
        c.volumeVozes = 120;
        c.volumeTv = 150;
        // música da estação: 5657 × 0,5 × 0,4 ≈ 1131 (como voz daria 3394)
        Jogo.sintonizar(2, "Mix Noturna");
        Jogo.esperar(() -> Som.nivel > 0.1, 8000);
        double musica = rms(SAIDA);
        // Expected 1131 is checked between 900 and 1400. The voice gain would give about 3394, far
        // outside this range.
        assertTrue(musica > 900 && musica < 1400, "música: " + musica);

        Jogo.cmd("clicar ⏻");
        Jogo.esperar(() -> Conexao.ouvindo == null, 8000);
        // voz (fonte desconhecida): 5657 × 0,5 × 1,2 ≈ 3394
        short[] voz = tocarFontes(8000, UUID.randomUUID());
        double rv = rms(voz);
        // Expected 3394 is checked between 2800 and 3900.
        assertTrue(rv > 2800 && rv < 3900, "voz: " + rv);

        // tom de teste com volume 10%: sobe para 0,3 → pico 9000 × 0,3 = 2700
        c.volume = 10;
        // Waits for the voice frames to stop sounding, so the tone is measured alone.
        Jogo.esperar(() -> Som.nivel < 0.01, 8000);
        Jogo.cmd("clicar Som");
        int p = pico(gravar(SAIDA, 900, () -> Jogo.cmd("clicar Testar som")));
        // Volume 10% is raised to the 0.3 floor, giving an expected peak of 2700, checked between
        // 2300 and 3100.
        assertTrue(p > 2300 && p < 3100, "tom de teste: " + p);

        // TV em tela cheia: ganho = volumeTv → 5657 × 0,5 × 1,5 ≈ 4243
        c.volume = 50;
        // ESCAPE closes the radio first, so J reaches the game.
        Jogo.cmd("tecla ESCAPE", "tecla J");
        Jogo.esperar(() -> Som.nivel > 0.3, 10000);
        double tv = rms(SAIDA);
        // Expected 4243 is checked between 3600 and 4900.
        assertTrue(tv > 3600 && tv < 4900, "TV: " + tv);
    }

    /** Soma muito acima de 32767 sai comprimida perto do máximo, sem dar a volta. */
    @Test
    void limitadorNaoDaAVolta() throws Exception {
        Conexao.config.saida = "";
        Conexao.config.volume = 100;
        Conexao.config.volumeVozes = 100;
        Jogo.abrirRadio();
        Jogo.cmd("clicar ⏻");
        Jogo.esperar(() -> Conexao.ouvindo == null, 8000);
        // três vozes de 30000 em fase: soma de ~90000
        short[] s = tocarFontes(30000, UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID());
        int salto = 0;
        // Largest step between neighbouring samples. A wrap from +32767 to -32768 would show as a
        // jump of about 65 000.
        for (int i = 1; i < s.length; i++) salto = Math.max(salto, Math.abs(s[i] - s[i - 1]));
        assertTrue(pico(s) > 31000, "pico: " + pico(s));
        assertTrue(salto < 12000, "salto entre amostras (volta no short): " + salto);
        // Output held near the top keeps RMS above 25 000, well over one 30000 sine's RMS of about
        // 21 213.
        assertTrue(rms(s) > 25000, "RMS comprimido: " + rms(s));
    }

    /** Fonte esquecida (rádio desligado, ou muda há 8 s) fecha o seu decoder. */
    @Test
    void fonteEsquecidaFechaODecoder() throws Exception {
        Jogo.abrirRadio();
        // esperar 10 lets the power-off settle before the decoder factory is swapped.
        Jogo.cmd("clicar ⏻", "esperar 10");
        VoicechatApi real = Som.api;
        List<OpusDecoder> criados = new CopyOnWriteArrayList<>();
        // Wraps the API so every decoder Som creates is recorded in order. Decoder 0 belongs to
        // the first source and decoder 1 to the second.
        Som.api = new VoicechatApi() {
            @Override public OpusEncoder createEncoder(OpusEncoderMode m) { return real.createEncoder(m); }
            @Override public OpusDecoder createDecoder() { OpusDecoder d = real.createDecoder(); criados.add(d); return d; }
        };
        try {
            byte[] opus = new VozConcentus().createEncoder(OpusEncoderMode.AUDIO).encode(seno(0, 440, 8000));
            Som.receber(UUID.randomUUID(), opus);
            Jogo.cmd("clicar ⏻");
            // Toggling the power control makes Som drop the first source and close decoder 0.
            Jogo.esperar(() -> criados.get(0).isClosed(), 5000);
            UUID voz = UUID.randomUUID();
            for (int i = 0; i < 8; i++) Som.receber(voz, opus); // toca e esvazia a fila
            // 12 s covers the 8 s silence timeout plus margin.
            Jogo.esperar(() -> criados.get(1).isClosed(), 12000);
        } finally {
            Som.api = real;
        }
    }

    // ---------- job 11: pedidos de música ----------

    @Test
    void pedeMusicaEVeAFila() throws Exception {
        Jogo.sintonizar(1, "Rádio Vale FM");
        Jogo.cmd("clicar Pedidos", "clicar Pedir");
        Jogo.esperarTela("Cole o link do YouTube.");
        // A unique 11-character video id taken from the clock, so repeated runs do not match an
        // earlier request.
        String meu = String.format("T%010d", System.nanoTime() % 10_000_000_000L);
        Jogo.cmd("clicar Link", "escrever https://youtu.be/" + meu, "rolar 1", "clicar Pedir");
        Jogo.esperarTela("Música adicionada na fila!");
        String tela = Jogo.esperarTela("Pedido " + meu);
        List<String> l = tela.lines().toList();
        int i = l.indexOf("texto: Pedido " + meu);
        int pos = 0;
        var lista = Conexao.ouvindo.getAsJsonObject("pedidos").getAsJsonArray("lista");
        while (!lista.get(pos).getAsJsonObject().get("video").getAsString().equals(meu)) pos++;
        // The line right after the request title shows the queue position and the requester.
        assertEquals("texto: " + (pos + 1) + "º na fila • pedido por Ouvinte", l.get(i + 1));
        // sem rede: a miniatura fica no desenho provisório, sem textura
        assertFalse(tela.contains("textura: radio_ouvinte:yt/"));
    }

    // ---------- job 12: ligar para a rádio ----------

    @Test
    void ligaAoVivoEntraNoArEDesliga() throws Exception {
        Conexao.config.microfone = "";
        Conexao.config.ganhoMic = 100;
        Conexao.config.sensibilidade = 150;
        Conexao.config.volume = 100;
        Conexao.config.volumeVozes = 100;
        // Four seconds of a 1000 Hz tone at amplitude 8000 is what the capture line will read.
        microfone(1000, 8000, 4);
        Jogo.sintonizar(1, "Rádio Vale FM");
        Jogo.cmd("tela", "clicar Ligar para a rádio", "clicar Ligar ao vivo");
        // The first notice is read with the screen open. After ESCAPE, the HUD shows the queue
        // notices.
        String visto = juntar("Você está na fila");
        Jogo.cmd("tecla ESCAPE");
        visto += juntar("Na fila (1º)", "Na fila! Continue ouvindo");
        // The chime appears in the accumulated dumps as a sound line.
        assertTrue(visto.contains("som: minecraft:block.note_block.chime 1.0"), visto);
        // na fila o microfone fica fechado
        assertTrue(microfonesAbertos().isEmpty());
        assertEquals(0f, Microfone.nivel);

        // The console answers the call and puts this listener on the air.
        Jogo.central.console("atender");
        juntar("VOCÊ ESTÁ NO AR 0:0", "VOCÊ ESTÁ NO AR! Pode falar",
                "note_block.pling 1.6", "note_block.pling 2.0");
        // Capture starts only once the call is answered, and a level above 0.5 shows it running.
        Jogo.esperar(() -> Microfone.nivel > 0.5, 8000);
        assertEquals(1, microfonesAbertos().size());
        // a central devolve a voz de quem está no ar: 1000 Hz na saída, junto da música de 440 Hz
        Jogo.esperar(() -> tom(gravar(SAIDA, 300), 1000) > 3000, 8000);

        Jogo.abrirRadio();
        Jogo.cmd("clicar Desligar");
        // Hanging up clears linha.
        Jogo.esperar(() -> Conexao.linha == null, 8000);
        Jogo.cmd("tecla ESCAPE");
        juntar("Ligação encerrada", "note_block.bass");
        // The capture line closes once the call ends.
        Jogo.esperar(() -> microfonesAbertos().isEmpty(), 8000);
    }

    /** Recado: ganho do microfone e porta de silêncio; estação sem recados. */
    @Test
    void recadoComGanhoEPortaDeSilencio() throws Exception {
        Conexao.config.microfone = "";
        Conexao.config.ganhoMic = 200;
        Conexao.config.sensibilidade = 150;
        // estação 3 fora do ar e sem recados: nada a ligar; ao vivo, só a ligação
        Jogo.sintonizar(3, "Comunitária Serra");
        // The exact position and the inactive flag are part of the expected line.
        assertTrue(Jogo.cmd("tela").contains("controle: \"Sem ligações\" 280,248 112x18 inativo"));
        try {
            Jogo.central.console("aovivo 3 sim");
            Jogo.esperarTela("controle: \"Ligar para a rádio\"");
            Jogo.cmd("clicar Ligar para a rádio");
            String t = Jogo.esperarTela("Gravar recado");
            // With station 3 live, only Ligar ao vivo is enabled. Gravar recado stays inactive.
            assertTrue(t.contains("Gravar recado\" 492,336 176x18 inativo"), t);
            assertTrue(t.contains("Ligar ao vivo\" 292,336 176x18\n"), t);
            Jogo.cmd("clicar Cancelar");
        } finally {
            Jogo.central.console("aovivo 3 nao");
        }

        // seno de 3000 (RMS 2121) × ganho 2 → nível 4243 / 6000 ≈ 0,71
        microfone(1000, 3000, 4);
        Jogo.sintonizar(2, "Mix Noturna");
        Jogo.cmd("clicar Ligar para a rádio", "clicar Gravar recado");
        // 1 s capturado: o áudio já chegou à central
        Jogo.esperar(() -> capturado() > 48000 && Microfone.nivel > 0.5, 8000);
        // The expected level of about 0.71 must lie between 0.5 and 0.8.
        assertTrue(Microfone.nivel < 0.8, "nível com ganho 200%: " + Microfone.nivel);
        Jogo.esperarTela("controle: \"Enviar recado\"");
        Jogo.cmd("clicar Enviar recado");
        Jogo.esperarTela("Recado enviado para a rádio!");

        // ganho 50% → RMS 1060, abaixo da sensibilidade 2000: nada pode sair
        Conexao.config.ganhoMic = 50;
        // RMS 2121 × 0.5 ≈ 1060 stays below the sensitivity of 2000.
        Conexao.config.sensibilidade = 2000;
        Jogo.cmd("clicar Ligar para a rádio", "clicar Gravar recado");
        Jogo.esperar(() -> capturado() > 48000, 8000);
        Jogo.esperarTela("controle: \"Enviar recado\"");
        Jogo.cmd("clicar Enviar recado");
        String[] tela = {""};
        // Waits for either reply, so a wrong "Recado enviado" fails the assertion below instead of
        // timing out.
        Jogo.esperar(() -> (tela[0] = Jogo.cmd("tela")).contains("Nada foi gravado.") || tela[0].contains("Recado enviado"), 8000);
        assertTrue(tela[0].contains("Nada foi gravado."), "a porta de silêncio deixou passar áudio");
    }

    // ---------- job 13: aba Ajustes ----------

    @Test
    void ajustesGravamMicrofoneGanhoSensibilidadeHudEMenu() throws Exception {
        Conexao.config.microfone = "";
        Conexao.config.hud = true;
        Conexao.config.tocarNoMenu = false;
        Jogo.abrirRadio();
        String t = Jogo.cmd("clicar Ajustes", "tela");
        // The Ajustes tab shows the connection state, received audio and the voice chat status.
        assertTrue(t.contains("conectado | áudio recebido: ") && t.contains("Voice Chat ok"), t);
        // Three clicks cycle through both devices and back to the default, which leaves microfone
        // empty.
        for (String m : new String[] {"Placa de som de mentira", "Fone de mentira", "Padrão do Windows"}) {
            Jogo.cmd("clicar Microfone");
            Jogo.esperarTela("Microfone: " + m);
        }
        assertEquals("", Conexao.config.microfone);
        // meio de cada controle deslizante: ganho 0..300 → 150; sensibilidade 50..2000 → 1025 (gravados ao soltar)
        t = Jogo.cmd("clicar Microfone", "clicar 576 304", "clicar 456 323", "tela");
        assertTrue(t.contains("Ganho: 150%") && t.contains("(para ligar): 1025"), t);
        JsonObject arq = Jogo.arquivoConfig();
        assertEquals("Placa de som de mentira", arq.get("microfone").getAsString());
        assertEquals(150, arq.get("ganhoMic").getAsInt());
        assertEquals(1025, arq.get("sensibilidade").getAsInt());
        // Each toggle saves at once: HUD turns off and Menu turns playing on.
        Jogo.cmd("clicar HUD", "clicar Menu");
        assertTrue(Jogo.esperarTela("Menu: toca").contains("HUD: NÃO"));
        arq = Jogo.arquivoConfig();
        assertFalse(arq.get("hud").getAsBoolean());
        assertTrue(arq.get("tocarNoMenu").getAsBoolean());
    }

    /** Salvar reconecta no endereço digitado; volta quando a central volta; reserva quando a principal cai. */
    @Test
    void salvarReconectaEReservasAssumem() throws Exception {
        // A second central on another free port, reading the same data file.
        central.Central outra = new central.Central(0, Jogo.dados), volta = null;
        int porta = outra.iniciar();
        try {
            Jogo.abrirRadio();
            Jogo.cmd("clicar Ajustes", "clicar Central");
            // 25 backspaces clear the address field.
            for (int i = 0; i < 25; i++) Jogo.cmd("tecla BACKSPACE");
            Jogo.cmd("escrever 127.0.0.1:" + porta, "rolar 1", "clicar Salvar");
            String ok = "Sinal ok (127.0.0.1:" + porta + ")";
            Jogo.esperar(() -> ok.equals(Conexao.situacao), 10000);
            // Saving also writes the typed port to the file.
            assertEquals(porta, Jogo.arquivoConfig().get("porta").getAsInt());

            // a central cai e volta na mesma porta: o mod reconecta sozinho
            outra.parar();
            Jogo.esperar(() -> !Conexao.conectado, 8000);
            // A new central on the same port brings the link back without any user action.
            volta = new central.Central(porta, Jogo.dados);
            volta.iniciar();
            Jogo.esperar(() -> ok.equals(Conexao.situacao) && Conexao.conectado, 10000);

            // a principal cai de vez: a reserva assume
            Conexao.config.reservas = List.of("127.0.0.1:" + Jogo.porta);
            volta.parar();
            String reserva = "Sinal ok (127.0.0.1:" + Jogo.porta + ")";
            Jogo.esperar(() -> reserva.equals(Conexao.situacao) && Conexao.conectado, 15000);

            // e o endereço digitado de volta
            Jogo.cmd("clicar Central");
            for (int i = 0; i < 25; i++) Jogo.cmd("tecla BACKSPACE");
            // Saving the original address changes porta at once. The link then drops and comes
            // back on that address.
            Jogo.cmd("escrever 127.0.0.1:" + Jogo.porta, "clicar Salvar");
            assertEquals(Jogo.porta, Conexao.config.porta);
            Jogo.esperar(() -> !Conexao.conectado, 8000);
            Jogo.esperar(() -> reserva.equals(Conexao.situacao) && Conexao.conectado, 10000);
        } finally {
            // Stops the extra centrals whatever point the test reached.
            outra.parar();
            if (volta != null) volta.parar();
        }
    }

    // ---------- job 14: pausa no menu ----------

    @Test
    void menuParaSilenciaEVoltaAoEntrar() throws Exception {
        Conexao.config.tocarNoMenu = false;
        Jogo.sintonizar(2, "Mix Noturna");
        // Leaving the world with tocarNoMenu off stops listening and sets pausadoNoMenu.
        Jogo.cmd("tecla ESCAPE", "menu");
        Jogo.esperar(() -> Conexao.ouvindo == null, 8000);
        assertTrue(Conexao.pausadoNoMenu);
        // a central parou de mandar: 300 ms sem nenhum pacote
        long[] antes = {-1};
        // Each round stores the count, lets 6 ticks pass and succeeds only if no packet arrived
        // meanwhile. The -1 start makes the first round always fail.
        Jogo.esperar(() -> {
            long a = antes[0];
            antes[0] = Som.pacotes;
            Jogo.cmd("esperar 6");
            return a == Som.pacotes;
        }, 5000);
        // Re-entering a world resumes station 2 by itself.
        Jogo.cmd("mundo Teste");
        Jogo.esperar(() -> Conexao.ouvindo != null && Conexao.ouvindo.get("id").getAsInt() == 2, 8000);
        long p = Som.pacotes;
        Jogo.esperar(() -> Som.pacotes > p + 10, 8000);

        // "Menu: toca": sair do mundo não silencia
        Conexao.config.tocarNoMenu = true;
        // With tocarNoMenu on, packets keep arriving in the menu and the station stays tuned.
        Jogo.cmd("menu", "esperar 4");
        long q = Som.pacotes;
        Jogo.esperar(() -> Som.pacotes > q + 10, 8000);
        assertEquals(2, Conexao.ouvindo.get("id").getAsInt());
        // Goes back into the world, so repor and later tests start in the game.
        Jogo.cmd("mundo Teste");
    }

    // ---------- job 15: HUD ----------

    @Test
    void hudMostraEstacaoEAvisoESomeComF1ETelaAberta() throws Exception {
        Conexao.config.hud = true;
        Conexao.config.volume = 80;
        Jogo.sintonizar(1, "Rádio Vale FM");
        // The HUD station line is hidden while the radio screen is open.
        assertFalse(Jogo.cmd("tela").contains("texto: ● 99.1 Rádio Vale FM"), "HUD com o rádio aberto");
        // Keypad + from 80 gives 90.
        Jogo.cmd("tecla ESCAPE", "tecla KP_ADD");
        String t = Jogo.esperarTela("Volume do rádio: 90%");
        assertTrue(t.contains("texto: ● 99.1 Rádio Vale FM"), t);
        // F1 hides both the station box and the notice, and a second F1 brings both back.
        t = Jogo.cmd("tecla F1", "tela");
        assertFalse(t.contains("● 99.1 Rádio Vale FM") || t.contains("Volume do rádio"), t);
        t = Jogo.cmd("tecla F1", "tela");
        assertTrue(t.contains("texto: ● 99.1 Rádio Vale FM") && t.contains("Volume do rádio: 90%"), t);
        // HUD desligado nos ajustes: some a caixa da estação, o aviso fica
        Conexao.config.hud = false;
        t = Jogo.cmd("tela");
        assertTrue(!t.contains("● 99.1 Rádio Vale FM") && t.contains("Volume do rádio: 90%"), t);
    }
}
