package de.maxhenkel.voicechat.api.opus;

/** Stand-in da API do Simple Voice Chat: PCM 48 kHz mono de 20 ms para um pacote Opus. */
public interface OpusEncoder {
    byte[] encode(short[] pcm);
}
