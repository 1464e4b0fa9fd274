// Stand-in of the Minecraft server (no Minecraft server can be had here): only the members Solrolor
// and the stand-in server call.
// The stand-in server subclasses it to deliver what the player receives.
package net.minecraft.server.network;

import java.net.SocketAddress;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public abstract class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final SocketAddress address;

    protected ServerGamePacketListenerImpl(ServerPlayer player, SocketAddress address) {
        this.player = player;
        this.address = address;
        player.connection = this;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public SocketAddress getRemoteAddress() {
        return address;
    }

    /** Sends a chat line to the player (Minecraft sends a packet). */
    public abstract void send(Component message);

    public abstract void disconnect(Component reason);
}
