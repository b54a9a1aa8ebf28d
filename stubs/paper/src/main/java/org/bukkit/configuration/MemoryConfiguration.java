// Stand-in for Paper 1.21's org.bukkit.configuration.MemoryConfiguration (Paper's API is not
// served by any registry here): a root section that may have defaults.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;

    @Override
    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }
}
