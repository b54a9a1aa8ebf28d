// Stand-in for Paper 1.21's org.bukkit.configuration.Configuration (Paper's API is not served by
// any registry here); only the members that are called.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
