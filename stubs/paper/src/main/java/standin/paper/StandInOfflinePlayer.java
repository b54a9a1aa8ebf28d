// Stand-in for the Paper server's offline players: a name and its UUID, looked up in the stand-in server.
package standin.paper;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

final class StandInOfflinePlayer implements OfflinePlayer {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;

    StandInOfflinePlayer(StandInServer server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean hasPlayedBefore() {
        return name != null && server.hasJoined(name);
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(uuid);
    }
}
