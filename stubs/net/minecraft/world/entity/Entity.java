// Stand-in of the Minecraft server (no Minecraft server can be had here): only the members Solrolor
// and the stand-in server call.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/**
 * Keeps an entity's id, name, position and custom name in plain fields.
 */
public abstract class Entity {
    private final UUID uuid;
    private final Component name;
    private double x;
    private double y;
    private double z;
    private Component customName;
    private boolean customNameVisible;

    protected Entity(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = Component.literal(name);
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return name;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPosRaw(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    /**
     * Only stored here; Minecraft syncs it to clients.
     */
    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }
}
