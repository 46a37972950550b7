// Stand-in for the Bukkit server API.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(Listener listener, Method method, EventPriority priority) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    /**
     * Ignores the plugin argument and never honours ignoreCancelled, unlike Bukkit.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) handlers.add(new Handler(listener, method, annotation.priority()));
        }
    }

    // Every handler whose parameter fits runs, by priority and then in registration order,
    // cancelled or not.
    public <T extends Event> T callEvent(T event) {
        List<Handler> fitting = handlers.stream()
                .filter(h -> h.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(Handler::priority))
                .toList();
        for (Handler handler : fitting) {
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                // Bukkit logs a handler's exception and goes on; this stub rethrows, stopping
                // dispatch.
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName() + " to " + handler.method(), e);
            }
        }
        return event;
    }
}
