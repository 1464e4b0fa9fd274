// Stand-in of the Bukkit API (no Bukkit server can be had here): only the members Solrolor calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

public interface Player extends Entity {
    InetSocketAddress getAddress();

    boolean isOnline();

    void kickPlayer(String message);

    void setDisplayName(String name);

    void setPlayerListName(String name);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
}
