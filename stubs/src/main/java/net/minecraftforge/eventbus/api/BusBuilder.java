package net.minecraftforge.eventbus.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;

/** Stand-in do Forge 50: cria barramentos de eventos. */
public final class BusBuilder {
    private BusBuilder() {}

    public static BusBuilder builder() { return new BusBuilder(); }

    public IEventBus build() {
        List<Map.Entry<Class<?>, Consumer<Event>>> ouvintes = new CopyOnWriteArrayList<>();
        return new IEventBus() {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends Event> void addListener(Consumer<T> ouvinte) {
                Class<?> tipo = TypeResolver.resolveRawArgument(Consumer.class, ouvinte.getClass());
                if (tipo == TypeResolver.Unknown.class) throw new IllegalArgumentException("Tipo do evento desconhecido: " + ouvinte);
                ouvintes.add(Map.entry(tipo, (Consumer<Event>) ouvinte));
            }

            @Override
            public boolean post(Event evento) {
                // Listeners run in registration order even after one cancels the event, whereas
                // Forge sorts them by priority and by default skips cancelled events.
                for (var o : ouvintes) if (o.getKey().isInstance(evento)) o.getValue().accept(evento);
                return evento.isCanceled();
            }
        };
    }
}
