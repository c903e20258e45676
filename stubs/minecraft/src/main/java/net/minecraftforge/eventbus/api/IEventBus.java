// Stand-in for Forge's IEventBus.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Adds the @SubscribeEvent methods of an object, or the static ones of a class. */
    void register(Object target);

    /** Adds a listener for the event type its lambda takes. */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /** Calls every listener of the event's type, in the order they were added. */
    boolean post(Event event);
}
