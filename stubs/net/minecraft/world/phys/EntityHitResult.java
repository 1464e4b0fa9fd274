// Stand-in of the Minecraft server (no Minecraft server can be had here): a type Solrolor only passes on.
package net.minecraft.world.phys;

public class EntityHitResult {
}
