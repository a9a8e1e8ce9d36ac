/*
 * Gives only the Opus encoder and decoder of the plugin API, built on Concentus at 48 kHz mono
 * with 960-sample frames, and every Concentus error comes back as an IllegalStateException.
 */
package de.maxhenkel.voicechat;

import java.util.Arrays;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

/** Stand-in do Simple Voice Chat: a API que ele entrega aos plugins, com Opus de verdade (Concentus). */
public class VozConcentus implements VoicechatApi {
    private static final int TAXA = 48000, AMOSTRAS = 960;

    @Override
    public OpusEncoder createEncoder(OpusEncoderMode modo) {
        try {
            var enc = new io.github.jaredmdobson.concentus.OpusEncoder(TAXA, 1, switch (modo) {
                case VOIP -> OpusApplication.OPUS_APPLICATION_VOIP;
                case AUDIO -> OpusApplication.OPUS_APPLICATION_AUDIO;
                case RESTRICTED_LOWDELAY -> OpusApplication.OPUS_APPLICATION_RESTRICTED_LOWDELAY;
            });
            byte[] saida = new byte[1276];
            return pcm -> {
                try {
                    return Arrays.copyOf(saida, enc.encode(pcm, 0, AMOSTRAS, saida, 0, saida.length));
                } catch (OpusException e) {
                    throw new IllegalStateException(e);
                }
            };
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public OpusDecoder createDecoder() {
        try {
            var dec = new io.github.jaredmdobson.concentus.OpusDecoder(TAXA, 1);
            short[] pcm = new short[AMOSTRAS * 6];
            return new OpusDecoder() {
                private boolean fechado;

                @Override
                public short[] decode(byte[] opus) {
                    if (fechado) throw new IllegalStateException("decoder fechado");
                    try {
                        // Sem dados: o Opus preenche a perda.
                        int n = opus == null || opus.length == 0
                                ? dec.decode(null, 0, 0, pcm, 0, AMOSTRAS, false)
                                : dec.decode(opus, 0, opus.length, pcm, 0, pcm.length, false);
                        return Arrays.copyOf(pcm, n);
                    } catch (OpusException e) {
                        throw new IllegalStateException(e);
                    }
                }

                @Override public void close() { fechado = true; }

                @Override public boolean isClosed() { return fechado; }
            };
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }
}
