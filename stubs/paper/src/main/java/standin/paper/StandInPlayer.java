// Stand-in for a player on the Paper server: what the plug-in sends them prints as "[<name>] …".
package standin.paper;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.permissions.PermissionAttachmentInfo;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    volatile Location location = new Location(StandInServer.WORLD, 0.5, 64, 0.5, 0, 0);
    volatile InventoryView view;
    volatile boolean leaving;

    StandInPlayer(StandInServer server, String name, UUID uuid, InetSocketAddress address) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
    }

    @Override
    public void sendMessage(String message) {
        server.print(name, StandInServer.plain(message));
    }

    @Override
    public void sendMessage(Component message) {
        server.print(name, StandInServer.plain(message));
    }

    @Override
    public void showTitle(Title title) {
        server.print(name, "title: " + StandInServer.plain(title.title()) + " / " + StandInServer.plain(title.subtitle()));
    }

    @Override
    public void clearTitle() {
        server.print(name, "title cleared");
    }

    @Override
    public void sendActionBar(Component message) {
        server.print(name, "actionbar: " + StandInServer.plain(message));
    }

    /**
     * Only the sound's name is printed, and the location, volume and pitch are ignored.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print(name, "sound: " + sound.name());
    }

    @Override
    public void sendSignChange(Location loc, String[] lines) {
        server.print(name, "sign shows: " + String.join(" | ", lines));
    }

    /**
     * Fires no InventoryOpenEvent and accepts only a StandInInventory, whereas Paper fires that
     * event and a handler can cancel the open.
     */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        StandInInventory shown = (StandInInventory) inventory;
        server.print(name, "opened inventory: " + StandInServer.plain(shown.title()));
        for (String line : shown.render()) {
            server.print(name, "  " + line);
        }
        view = () -> inventory;
        return view;
    }

    /** Fires PlayerKickEvent, then (unless cancelled) the player leaves; off the main thread it waits for the next tick. */
    @Override
    public void kick(Component message) {
        // Paper throws here when called off the main thread, instead of waiting a tick.
        if (!server.isMainThread()) {
            server.getScheduler().runTask(null, () -> kick(message));
            return;
        }
        if (leaving || !isOnline()) {
            return;
        }
        PlayerKickEvent event = new PlayerKickEvent(this);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            server.print(name, "kicked: " + StandInServer.plain(message));
            server.quit(this);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Component displayName() {
        return Component.text(name);
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    /**
     * Always true, even on a first join, when Paper reports false.
     */
    @Override
    public boolean hasPlayedBefore() {
        return true;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(uuid, node);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return server.effectivePermissions(uuid);
    }
}
