// Stand-in for Paper's API: fired off the main thread before a player may join.
package org.bukkit.event.player;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private Component message = Component.empty();

    public AsyncPlayerPreLoginEvent(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Result getLoginResult() {
        return result;
    }

    public Component kickMessage() {
        return message;
    }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.message = message;
    }

    /**
     * Only these two here, whereas Bukkit also has KICK_FULL, KICK_WHITELIST and KICK_OTHER.
     */
    public enum Result {
        ALLOWED,
        KICK_BANNED
    }
}
