// Stand-in for Paper's services manager: one provider per service class.
package standin.paper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/**
 * Keeps only the last provider registered for each service and ignores plugin and priority, unlike
 * Bukkit, which keeps several and loads the highest-priority one.
 */
final class StandInServices implements ServicesManager {
    private final Map<Class<?>, Object> providers = new ConcurrentHashMap<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.put(service, provider);
    }

    @Override
    public <T> T load(Class<T> service) {
        return service.cast(providers.get(service));
    }
}
