// Stand-in of the Fabric API (no Fabric server can be had here): only the members Solrolor and the
// stand-in server call.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

@FunctionalInterface
public interface UseItemCallback {
    /** The first listener that does not PASS decides. */
    Event<UseItemCallback> EVENT = new Event<>(listeners -> (player, world, hand) -> {
        return listeners.stream().map(listener -> listener.interact(player, world, hand))
                .filter(result -> result.getResult() != InteractionResult.PASS).findFirst()
                .orElse(InteractionResultHolder.pass(ItemStack.EMPTY));
    });

    InteractionResultHolder<ItemStack> interact(Player player, Level world, InteractionHand hand);
}
