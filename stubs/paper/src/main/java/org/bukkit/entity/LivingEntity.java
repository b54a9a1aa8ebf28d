// Stand-in for Paper's API: an entity that lives.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
}
