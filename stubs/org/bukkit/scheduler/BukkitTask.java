// Stand-in of the Bukkit API (no Bukkit server can be had here): Solrolor calls none of its members.
package org.bukkit.scheduler;

/**
 * No cancel or getTaskId, unlike Bukkit's.
 */
public interface BukkitTask {
}
