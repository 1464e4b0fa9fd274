// Stand-in of the Bukkit API (no Bukkit server can be had here): only the members Solrolor calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    Plugin getPlugin(String name);
}
