// Stand-in for Forge's event bus: dispatches @SubscribeEvent methods and addListener lambdas by event type.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class EventBus implements IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(method.getModifiers()) != isClass) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take one Event");
            }
            method.setAccessible(true);
            Object receiver = isClass ? null : target;
            Class<?> eventType = method.getParameterTypes()[0];
            listeners.add(new Listener(eventType, event -> invoke(method, receiver, event)));
        }
    }

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        listeners.add(new Listener(eventType, event -> listener.accept(eventType.cast(event))));
    }

    /**
     * A lambda keeps no reflective trace of the event type it takes, so the type is learnt from the first
     * event it accepts without a cast failure at its own entry.
     */
    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new LambdaListener(listener));
    }

    @Override
    public boolean post(Event event) {
        // Forge orders listeners by priority first; there is no priority here.
        for (Listener listener : listeners) {
            listener.offer(event);
        }
        // Always false, as nothing here can be canceled; Forge returns whether a listener canceled
        // the event.
        return false;
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
        }
    }

    private static class Listener {
        private final Class<?> eventType;
        private final Consumer<Event> target;

        Listener(Class<?> eventType, Consumer<Event> target) {
            this.eventType = eventType;
            this.target = target;
        }

        void offer(Event event) {
            if (eventType.isInstance(event)) {
                target.accept(event);
            }
        }
    }

    private static final class LambdaListener extends Listener {
        private final Consumer<Event> lambda;
        private final Map<Class<?>, Boolean> accepts = new ConcurrentHashMap<>();

        @SuppressWarnings("unchecked")
        LambdaListener(Consumer<? extends Event> lambda) {
            super(Event.class, null);
            this.lambda = (Consumer<Event>) lambda;
        }

        @Override
        void offer(Event event) {
            Boolean known = accepts.get(event.getClass());
            if (Boolean.FALSE.equals(known)) {
                return;
            }
            try {
                // Forge reads the lambda's event type when it is added and never hands it another
                // type; here each event class not yet known is first tried on the lambda itself.
                lambda.accept(event);
                accepts.put(event.getClass(), true);
            } catch (ClassCastException exception) {
                // A cast failing at the lambda's own entry (whose frame is hidden, so the first visible
                // frame is this method) means the listener takes another event type.
                StackTraceElement top = exception.getStackTrace().length == 0 ? null : exception.getStackTrace()[0];
                if (known == null && top != null && top.getClassName().equals(LambdaListener.class.getName())
                        && top.getMethodName().equals("offer")) {
                    accepts.put(event.getClass(), false);
                    return;
                }
                throw exception;
            }
        }
    }
}
