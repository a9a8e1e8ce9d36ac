/*
 * Checks, through the shared Jogo harness, that the mod is loaded and connected. The first test
 * checks the registered TV block, its item and the ENTIDADE_TV and ABA registrations. It also
 * checks the order of the five key bindings, that the radio screen shows no voice-chat warning,
 * and the two background threads by name. The second test checks the connection status text and
 * that Conexao reports the player's profile id as its UUID.
 */
package com.evvolin.radioouvinte;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.BlockItem;

/** Job 1 (carregar o mod) e job 2 (conectar à central). */
class CarregarTest {

    @Test
    void carregaOModComoOForge() throws Exception {
        Jogo.pronto();
        assertInstanceOf(TvBloco.class, RegistroTv.TV.get());
        assertEquals(RegistroTv.TV.get(), ((BlockItem) RegistroTv.ITEM_TV.get()).getBlock());
        assertTrue(RegistroTv.ENTIDADE_TV.isPresent() && RegistroTv.ABA.isPresent());
        // The list is compared in order, so adding or reordering a key binding breaks this test.
        assertEquals(List.of("key.radio_ouvinte.abrir", "key.radio_ouvinte.volmais", "key.radio_ouvinte.tv",
                        "key.radio_ouvinte.guia", "key.radio_ouvinte.volmenos"),
                Minecraft.getInstance().options.keyMappings.stream().map(KeyMapping::getName).toList());
        // Voice chat entregou a API: o rádio não mostra o aviso.
        assertFalse(Jogo.cmd("tecla R", "tela").contains("Simple Voice Chat não carregou"));
        // Threads da conexão e do microfone rodando.
        assertTrue(Thread.getAllStackTraces().keySet().stream().map(Thread::getName).toList()
                .containsAll(List.of("Radio-Conexao", "Radio-Microfone")));
    }

    @Test
    void conectaNaCentralComNomeEUuid() throws Exception {
        Jogo.pronto();
        assertEquals("Sinal ok (127.0.0.1:" + Jogo.porta + ")", Conexao.situacao);
        assertEquals(Minecraft.getInstance().getUser().getProfileId(), Conexao.meuUuid);
    }
}
