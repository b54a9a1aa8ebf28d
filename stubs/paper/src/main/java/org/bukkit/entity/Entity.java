// Stand-in for Paper's API: an entity in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    Location getLocation();

    UUID getUniqueId();
}
