// Stand-in of the Minecraft server (no Minecraft server can be had here): only the members Solrolor
// and the stand-in server call.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(UUID uuid, String name) {
        super(uuid, name);
    }

    public void sendSystemMessage(Component message) {
        connection.send(message);
    }
}
