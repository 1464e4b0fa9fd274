// Stand-in of the Bukkit API (no Bukkit server can be had here).
package org.bukkit.event;

public interface Listener {
}
