// Stand-in for Paper's API: fired when an entity is damaged by another entity.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee) {
        super(damagee);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
