package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** Stand-in do Forge 50: barramento de eventos. */
public interface IEventBus {
    /** O tipo do evento sai do parâmetro do ouvinte (typetools, como no Forge). */
    <T extends Event> void addListener(Consumer<T> ouvinte);

    /** Entrega a cada ouvinte do tipo do evento; devolve se foi cancelado. */
    boolean post(Event evento);
}
