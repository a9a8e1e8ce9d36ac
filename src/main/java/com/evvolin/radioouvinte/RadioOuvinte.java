/*
 * Mod entry point: registers the TV block content and the settings network channel on every side,
 * and starts client setup only on a client. The nested voice chat plugin hands its API to Som,
 * which ignores audio packets until then.
 */
package com.evvolin.radioouvinte;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod(RadioOuvinte.ID)
public class RadioOuvinte {
    public static final String ID = "radio_ouvinte";

    public RadioOuvinte() {
        RegistroTv.registrar(FMLJavaModLoadingContext.get().getModEventBus());
        RedeTv.registrar();
        // The distribution check keeps this constructor from touching Cliente on a dedicated
        // server.
        if (FMLEnvironment.dist.isClient()) {
            Cliente.iniciar(FMLJavaModLoadingContext.get().getModEventBus());
        }
    }

    // Plugin do Simple Voice Chat: entrega a API para o Som decodificar os pacotes.
    @ForgeVoicechatPlugin
    public static class Voz implements VoicechatPlugin {
        @Override
        public String getPluginId() {
            return ID;
        }

        @Override
        public void initialize(VoicechatApi api) {
            Som.api = api;
        }
    }
}
