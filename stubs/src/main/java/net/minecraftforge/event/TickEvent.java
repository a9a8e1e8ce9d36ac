package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

/** Stand-in do Forge 50: eventos de tick. */
public abstract class TickEvent extends Event {
    public abstract static class ClientTickEvent extends TickEvent {
        /** Fim de cada tick do cliente (20 por segundo). */
        public static class Post extends ClientTickEvent {
        }
    }
}
