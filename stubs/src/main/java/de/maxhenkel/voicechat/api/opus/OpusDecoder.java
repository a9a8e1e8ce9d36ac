package de.maxhenkel.voicechat.api.opus;

/** Stand-in da API do Simple Voice Chat: pacote Opus para PCM 48 kHz mono. */
public interface OpusDecoder {
    short[] decode(byte[] opus);

    void close();

    boolean isClosed();
}
