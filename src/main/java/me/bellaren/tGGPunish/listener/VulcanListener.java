package me.bellaren.tGGPunish.listener;

import me.bellaren.tGGPunish.TGGPunish;
import me.bellaren.tGGPunish.service.SusService;

import me.frep.vulcan.api.event.VulcanFlagEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Counts Vulcan flags towards the flagged player's suspicion score. Without Vulcan it stays
 * unregistered.
 */
public final class VulcanListener implements Listener {

    private final TGGPunish plugin;
    private final SusService susService;

    public VulcanListener(TGGPunish plugin, SusService susService) {
        this.plugin = plugin;
        this.susService = susService;
    }

    /**
     * Never throws, since it runs during startup before the commands are registered. A Vulcan
     * whose classes cannot be linked is logged and skipped.
     */
    public void register() {
        // Vulcan may not be enabled yet at this point, but it is already loaded if installed.
        if (Bukkit.getPluginManager().getPlugin("Vulcan") == null) {
            plugin.getLogger().info("Vulcan not found; anticheat flags will not count towards suspicion scores.");
            return;
        }
        try {
            Bukkit.getPluginManager().registerEvents(this, plugin);
            plugin.getLogger().info("Hooked into Vulcan alerts.");
        } catch (LinkageError | RuntimeException exception) {
            plugin.getLogger().warning("Could not hook into Vulcan alerts: " + exception);
        }
    }

    @EventHandler
    public void onVulcanFlag(VulcanFlagEvent event) {
        Player player = event.getPlayer();
        susService.recordFlag(player.getUniqueId(), player.getName(), event.getCheck().getName());
    }
}
