package de.maxhenkel.voicechat.api;

/** Stand-in da API do Simple Voice Chat: um plugin. */
public interface VoicechatPlugin {
    String getPluginId();

    default void initialize(VoicechatApi api) {}
}
