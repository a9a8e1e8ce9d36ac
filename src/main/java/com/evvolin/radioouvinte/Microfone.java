package com.evvolin.radioouvinte;

import com.google.gson.JsonObject;

import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

import java.util.Objects;
import java.util.UUID;

import javax.sound.sampled.TargetDataLine;

/**
 * Captura o microfone SÓ quando está em linha (`NA_RADIO` ou `GRAVANDO`),
 * codifica Opus e manda pelo socket DIRETO pro servidor (não pelo pack de voz
 * do jogo). Thread própria; libera o microfone quando a linha cai.
 */
public final class Microfone {

    private static final int AMOSTRAS = 960; // 20 ms @ 48kHz mono
    public static volatile boolean mudo;
    public static volatile float nivel;      // 0..1 nível para o VU-meter
    public static volatile String erro = "";
    private static boolean rodando;

    private Microfone() {}

    static synchronized void iniciar() {
        if (rodando) return;
        rodando = true;
        Thread t = new Thread(Microfone::laco, "Radio-Microfone");
        t.setDaemon(true);
        t.start();
    }

    static boolean aberto() {
        JsonObject l = Conexao.linha;
        if (l == null) return false;
        String e = l.get("estado").getAsString();
        return e.equals("NA_RADIO") || e.equals("GRAVANDO");
    }

    private static void laco() {
        TargetDataLine mic = null;
        String micAberto = null;
        OpusEncoder enc = null;
        byte[] buf = new byte[AMOSTRAS * 2];
        short[] pcm = new short[AMOSTRAS];
        int silencio = 0; // contagem de quadros abaixo do limiar (VAD)
        while (true) {
            try {
                UUID eu = Conexao.meuUuid;
                // troca o dispositivo de captura se o microfone escolhido mudou.
                String escolhido = Conexao.config.microfone == null ? "" : Conexao.config.microfone;
                if (aberto() && eu != null && Som.api != null
                        && (mic == null || Objects.equals(escolhido, micAberto))) {
                    if (mic == null) {
                        mic = Dispositivos.abrirEntrada(escolhido);
                        mic.open(Dispositivos.FORMATO, buf.length * 6);
                        mic.start();
                        micAberto = escolhido;
                        silencio = 26; // linha nova começa com o VAD fechado: só a voz abre
                        erro = "";
                    }
                    if (enc == null) enc = Som.api.createEncoder(OpusEncoderMode.VOIP);
                    int lidos = 0;
                    while (lidos < buf.length)
                        lidos += mic.read(buf, lidos, buf.length - lidos);
                    long soma = 0;
                    float ganho = Conexao.config.ganhoMic / 100f;
                    for (int i = 0; i < AMOSTRAS; i++) {
                        int v = (short) ((buf[i * 2] & 0xFF) | (buf[i * 2 + 1] << 8));
                        pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v * ganho)));
                        soma += (long) pcm[i] * pcm[i];
                    }
                    double rms = Math.sqrt(soma / (double) AMOSTRAS);
                    nivel = mudo ? 0 : (float) Math.min(1.0, rms / 6000.0);
                    if (mudo) continue;
                    // VAD: silêncio prolongado não transmite. ~500ms
                    // de cauda pra não morder o fim das palavras.
                    if (rms >= Conexao.config.sensibilidade) silencio = 0; else silencio++;
                    if (silencio > 25) continue;
                    JsonObject o = Conexao.ouvindo;
                    UUID para = (o != null && o.has("audio"))
                            ? UUID.fromString(o.get("audio").getAsString()) : new UUID(0, 0);
                    Conexao.enviarAudio(eu, para, enc.encode(pcm));
                } else {
                    if (mic != null) { mic.stop(); mic.close(); mic = null; }
                    nivel = 0;
                    Thread.sleep(100);
                }
            } catch (Throwable t) {
                erro = "Microfone: " + t.getMessage();
                if (mic != null) { mic.close(); mic = null; }
                try { Thread.sleep(2000); } catch (InterruptedException e) { /* */ }
            }
        }
    }
}
