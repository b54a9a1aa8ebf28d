// Stand-in for Paper's API: the priority of a registered service.
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}
