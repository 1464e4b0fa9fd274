// Stand-in of the Minecraft server (no Minecraft server can be had here): only the members Solrolor
// and the stand-in server call.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
    protected Player(UUID uuid, String name) {
        super(uuid, name);
    }
}
