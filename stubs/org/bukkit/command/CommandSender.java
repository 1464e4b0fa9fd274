// Stand-in of the Bukkit API (no Bukkit server can be had here): only the members Solrolor calls.
package org.bukkit.command;

import org.bukkit.Server;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    Server getServer();

    boolean hasPermission(String name);
}
