package de.maxhenkel.voicechat.api.opus;

/** Stand-in da API do Simple Voice Chat: para que o Opus é afinado. */
public enum OpusEncoderMode { VOIP, AUDIO, RESTRICTED_LOWDELAY }
