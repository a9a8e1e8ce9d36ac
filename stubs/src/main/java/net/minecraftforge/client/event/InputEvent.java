package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/** Stand-in do Forge 50: entradas do jogador. */
public abstract class InputEvent extends Event {
    /** Tecla apertada ou solta. */
    public static class Key extends InputEvent {
        private final int key, action;

        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
            this.action = action;
        }

        public int getKey() { return key; }
        public int getAction() { return action; }
    }

    /** Clique de atacar (botão 0) ou usar (botão 1), antes do jogo agir; cancelável. */
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final int botao;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(int botao) { this.botao = botao; }

        public boolean isUseItem() { return botao == 1; }
        public void setSwingHand(boolean swingHand) { this.swingHand = swingHand; }
    }
}
