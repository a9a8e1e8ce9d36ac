package com.evvolin.radioouvinte;

import com.google.gson.JsonObject;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.sound.sampled.SourceDataLine;

/**
 * Toca o áudio recebido no alto-falante escolhido, misturando todas as fontes
 * (vozes, músicas, TV e o tom de teste) numa única saída.
 */
public final class Som {

    /**
     * Samples per packet and per mix pass: 960 at the 48 kHz the test tone assumes is 20 ms.
     */
    private static final int AMOSTRAS = 960;
    /** Chave da fonte do tom de teste. */
    private static final UUID TESTE = new UUID(0L, 32343L);

    /** null = API do voice chat ainda não disponível; os pacotes são ignorados. */
    static volatile VoicechatApi api;

    /** Nível de saída suavizado, de 0 a 1. */
    public static volatile float nivel;
    public static volatile String erro = "";
    /**
     * Counted before the api check, so this includes packets that were ignored.
     */
    public static volatile long pacotes, ultimoPacote;
    public static volatile String dispositivoAberto;

    private static final class Fonte {
        final ConcurrentLinkedQueue<short[]> fila = new ConcurrentLinkedQueue<>();
        final OpusDecoder decoder; // teste gera amostras direto, por isso pode vir nulo
        volatile long ultimo = System.currentTimeMillis();
        /**
         * Read and written only by the mixer thread.
         */
        boolean tocando; // esperando encher antes de soltar o primeiro pacote

        Fonte(OpusDecoder d) {
            decoder = d;
        }
    }

    private static final Map<UUID, Fonte> fontes = new ConcurrentHashMap<>();
    /** fonte → multiplicador que a TV aplica em cima do volume geral. */
    static volatile Map<UUID, Float> ganhos = Map.of();
    /** Músicas da estação ouvida — refeito quando a estação muda. */
    private static JsonObject estacaoVista;
    private static Set<UUID> musicas = Set.of();

    /**
     * The rebuild compares by reference, so it happens only when Conexao.ouvindo is replaced by
     * another object.
     */
    private static Set<UUID> musicasAgora() {
        JsonObject o = Conexao.ouvindo;
        if (o != estacaoVista) {
            estacaoVista = o;
            Set<UUID> s = new HashSet<>();
            if (o != null && o.has("musicas"))
                o.getAsJsonArray("musicas").forEach(e -> s.add(UUID.fromString(e.getAsString())));
            musicas = s;
        }
        return musicas;
    }

    private static boolean rodando;

    private Som() {
    }

    /** Decodifica um pacote Opus de uma fonte e põe o PCM na fila dela. */
    static void receber(UUID origem, byte[] opus) {
        pacotes++;
        ultimoPacote = System.currentTimeMillis();
        VoicechatApi a = api;
        if (a == null) return;
        try {
            // One decoder per source, created on that source's first packet; decoding is
            // serialized per source.
            Fonte f = fontes.computeIfAbsent(origem, k -> new Fonte(a.createDecoder()));
            short[] pcm;
            synchronized (f) {
                // A fonte pode ter sido descartada (e o decoder fechado) logo depois de achada.
                pcm = f.decoder.isClosed() ? null : f.decoder.decode(opus);
            }
            if (pcm == null || pcm.length == 0) return;
            f.fila.add(pcm);
            f.ultimo = System.currentTimeMillis();
            while (f.fila.size() > 120) f.fila.poll();
            // The mixer thread starts lazily, on the first decoded packet.
            iniciar();
        } catch (Throwable t) {
            erro = "Erro no som: " + t.getMessage();
        }
    }

    /** Toca um tom de teste sem precisar do servidor — só pra saber se a saída funciona. */
    public static void testar() {
        // A null decoder is what marks this source as the test tone throughout the mixer.
        Fonte f = new Fonte(null);
        for (int q = 0; q < 30; q++) { // ~0,6 s de tom com fade
            short[] pcm = new short[AMOSTRAS];
            for (int i = 0; i < AMOSTRAS; i++) {
                int n = q * AMOSTRAS + i;
                // fade de entrada e saída; metade em 660 Hz, metade em 880 Hz
                double env = Math.min(1.0, Math.min(n, 30 * AMOSTRAS - n) / 2000.0);
                double freq = q < 15 ? 660.0 : 880.0;
                pcm[i] = (short) (9000 * Math.sin(2 * Math.PI * freq * n / 48000.0) * env);
            }
            f.fila.add(pcm);
        }
        // Replaces any earlier test source, restarting the tone.
        fontes.put(TESTE, f);
        iniciar();
    }

    /** Esquece todas as fontes. */
    public static void limpar() {
        fontes.keySet().forEach(Som::descartar);
    }

    /** Tira a fonte do mapa e fecha o decoder dela (memória nativa). */
    private static void descartar(UUID origem) {
        Fonte f = fontes.remove(origem);
        if (f != null && f.decoder != null) synchronized (f) { f.decoder.close(); }
    }

    private static synchronized void iniciar() {
        // rodando is never cleared, so at most one mixer thread exists.
        if (rodando) return;
        rodando = true;
        Thread t = new Thread(Som::mixar, "Radio-Alto-falante");
        t.setDaemon(true);
        t.start();
    }

    private static short limitar(int amostra) {
        // Example: a sum of 30000 gives x ≈ 0.916, is softened to about 0.904 and becomes about
        // 29600. Because tanh stays below 1, any int sum lands inside the short range.
        float x = amostra / 32768.0f;
        float a = Math.abs(x);
        // Compressão suave acima de 0,8 em vez de corte seco.
        if (a > 0.8f) x = Math.signum(x) * (0.8f + 0.2f * (float) Math.tanh((a - 0.8f) / 0.2f));
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(x * Short.MAX_VALUE)));
    }

    private static void mixar() {
        SourceDataLine alto = null;
        int[] soma = new int[AMOSTRAS];
        byte[] saida = new byte[AMOSTRAS * 2];
        while (true) {
            try {
                // A null setting becomes "" so it compares equal to dispositivoAberto once the
                // line is opened.
                String escolhido = Conexao.config.saida == null ? "" : Conexao.config.saida;
                // Changing the chosen output reopens the line on the next pass.
                if (alto != null && !Objects.equals(escolhido, dispositivoAberto)) {
                    alto.close();
                    alto = null;
                }
                if (alto == null) {
                    alto = Dispositivos.abrirSaida(escolhido);
                    // Buffer de dez pacotes para absorver atrasos da mistura.
                    alto.open(Dispositivos.FORMATO, AMOSTRAS * 2 * 10);
                    alto.start();
                    dispositivoAberto = escolhido;
                    erro = "";
                }
                Arrays.fill(soma, 0);
                long agora = System.currentTimeMillis();
                // Settings are percentages: volume 80 with music at 50 gives 0.4.
                float vol = Conexao.config.volume / 100f;
                float volMus = vol * Conexao.config.volumeMusica / 100f;
                float volVoz = vol * Conexao.config.volumeVozes / 100f;
                Set<UUID> mus = musicasAgora();

                for (Map.Entry<UUID, Fonte> e : fontes.entrySet()) {
                    Fonte f = e.getValue();
                    // Removal while iterating is allowed by ConcurrentHashMap.
                    if (agora - f.ultimo > 8000 && f.fila.isEmpty()) { // mudo faz 8s: a fonte sumiu
                        descartar(e.getKey());
                        continue;
                    }
                    boolean daTv = ganhos.containsKey(e.getKey());
                    // Tom de teste toca logo; a TV espera conforme o ajuste de sincronia;
                    // vozes e músicas juntam seis pacotes antes de começar.
                    int alvo = f.decoder == null
                            ? 1
                            : daTv
                            ? Math.max(3, 3 + Conexao.config.sincTv / 20)
                            : 6;
                    if (!f.tocando && f.fila.size() < alvo) continue;
                    // Só corta o excesso se já estava tocando, e nunca no tom de teste.
                    while (f.decoder != null && f.tocando && f.fila.size() > alvo + 4) f.fila.poll();
                    short[] pcm = f.fila.poll();
                    if (pcm == null) { // a fila esvaziou: volta a esperar encher
                        f.tocando = false;
                        continue;
                    }
                    f.tocando = true;
                    Float tv = ganhos.get(e.getKey());
                    float v = f.decoder == null ? Math.max(vol, 0.3f) // tom de teste: nunca fica inaudível
                            : tv != null ? vol * tv
                            : mus.contains(e.getKey()) ? volMus
                            : volVoz;
                    // Samples past 960 are ignored; shorter packets leave the rest of the pass
                    // silent. The int sum may exceed the short range until limitar.
                    for (int i = 0; i < Math.min(AMOSTRAS, pcm.length); i++) soma[i] += Math.round(pcm[i] * v);
                }

                long energia = 0;
                for (int i = 0; i < AMOSTRAS; i++) {
                    int v = limitar(soma[i]);
                    energia += (long) v * v;
                    // 16-bit little-endian: low byte first.
                    saida[i * 2] = (byte) v;
                    saida[i * 2 + 1] = (byte) (v >> 8);
                }
                // RMS is scaled so 7000 reads as full, then smoothed as 70% old and 30% new per
                // pass.
                nivel = nivel * 0.7f + 0.3f * (float) Math.min(1.0, Math.sqrt(energia / (double) AMOSTRAS) / 7000.0);
                alto.write(saida, 0, saida.length); // bloqueia até haver espaço: dá o ritmo da mistura
            } catch (Throwable t) {
                erro = "Alto-falante indisponível: " + t.getMessage();
                if (alto != null) {
                    alto.close();
                    alto = null;
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException i) {
                    /* tenta de novo */
                }
            }
        }
    }
}
