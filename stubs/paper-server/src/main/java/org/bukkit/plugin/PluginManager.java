// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Hands each event to the handlers of exactly its class, and answers permissions by their defaults. */
public final class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler settings) {
    }

    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();

    public void registerEvents(final Listener listener, final JavaPlugin plugin) {
        for (final Method method : listener.getClass().getMethods()) {
            final EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                // A listener class need not be public, as in Bukkit.
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, settings));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.settings().priority()));
    }

    public void callEvent(final Event event) {
        for (final Handler handler : List.copyOf(handlers)) {
            if (handler.method().getParameterTypes()[0] != event.getClass()
                    || handler.settings().ignoreCancelled() && event instanceof Cancellable cancellable
                    && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (final InvocationTargetException exception) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), exception.getCause());
            } catch (final IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    /** Host side: a permission of plugin.yml with its default: true, false, op or not op. */
    public void addPermission(final String permission, final String defaultValue) {
        permissionDefaults.put(permission, defaultValue);
    }

    /** A permission that no plugin.yml names is granted to operators only, as in Bukkit. */
    public boolean isPermitted(final boolean op, final String permission) {
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }
}
