// Stand-in for Paper's plug-in manager: the loaded plug-ins by name, and events passed by reflection
// to the @EventHandler methods of registered listeners, by priority.
package standin.paper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

final class StandInPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
    }

    private final StandInServer server;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            // Takes handlers for any Event type, whereas Bukkit refuses one whose event class and
            // its supertypes have no static getHandlerList.
            if (annotation != null && !method.isBridge() && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, annotation));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    /** Every handler whose parameter type the event is an instance of, so handlers of a supertype get it too. */
    @Override
    public void callEvent(Event event) {
        // No thread check here, whereas Paper throws when a synchronous event is fired off the
        // main thread or an asynchronous one on it.
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)
                    || handler.annotation().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException exception) {
                server.error("Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin().getName(),
                        exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}
