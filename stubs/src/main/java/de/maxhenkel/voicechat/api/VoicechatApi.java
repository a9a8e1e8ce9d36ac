package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

/** Stand-in da API do Simple Voice Chat: codificadores Opus. */
public interface VoicechatApi {
    OpusEncoder createEncoder(OpusEncoderMode modo);

    OpusDecoder createDecoder();
}
