// Stand-in for Paper's API: an online player.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;

public interface Player extends HumanEntity, OfflinePlayer {
    Component displayName();

    String getDisplayName();

    InetSocketAddress getAddress();

    void kick(Component message);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void sendSignChange(Location loc, String[] lines);
}
