/*
 * Fabric mod entry point that builds an authentication service and hooks it into server events.
 * Initialization creates the config/solrolor folder, loads AuthConfig from it, constructs
 * FabricAuthService and then registers listeners; any failure is logged and rethrown. Start, tick,
 * join and disconnect events are forwarded to the service. Block breaking, block use, item use and
 * entity attacks are refused for server players the service reports as locked.
 */
package com.solrolor;

import com.solrolor.auth.AuthConfig;
import com.solrolor.auth.FabricAuthService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;

public class FabricSolrolor implements ModInitializer {

    public static final String MOD_ID = "solrolor";
    private static final Logger LOGGER = Logger.getLogger("Solrolor");

    /**
     * Stays null until onInitialize assigns it; every listener reads it.
     */
    private FabricAuthService authService;

    @Override
    public void onInitialize() {
        LOGGER.info("Solrolor loading...");

        try {
            Path dataDir = Path.of("config", "solrolor");
            // Does nothing if the folder already exists, so AuthConfig.load always receives an
            // existing folder.
            Files.createDirectories(dataDir);
            File dataFolder = dataDir.toFile();

            AuthConfig config = AuthConfig.load(dataFolder);
            // The mod passes itself so the service can reach back to it.
            authService = new FabricAuthService(config, this);

            // Must follow the service's construction, because authService::onPlayerJoin evaluates
            // authService at registration and would throw NullPointerException if it were still
            // null.
            registerEvents();

            LOGGER.info("Solrolor enabled successfully!");
        } catch (Throwable t) {
            // getMessage can be null, which would log as "Failed to enable Solrolor: null"; the
            // stack trace below still shows the cause.
            LOGGER.severe("Failed to enable Solrolor: " + t.getMessage());
            t.printStackTrace();
            // Without its events no player would be locked, so the server must not start
            throw new IllegalStateException("Failed to enable Solrolor", t);
        }
    }

    private void registerEvents() {
        ServerLifecycleEvents.SERVER_STARTED.register(this::onServerStarted);
        ServerTickEvents.END_SERVER_TICK.register(this::onServerTick);
        ServerPlayConnectionEvents.JOIN.register(authService::onPlayerJoin);
        ServerPlayConnectionEvents.DISCONNECT.register(authService::onPlayerQuit);
        // Returning true lets the break go ahead; false cancels it.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) -> {
            if (player instanceof ServerPlayer sp) {
                return !authService.isLocked(sp);
            }
            // Players that are not ServerPlayer instances are never blocked.
            return true;
        });
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            // FAIL cancels the use; PASS leaves it to other handlers and vanilla behaviour.
            if (player instanceof ServerPlayer sp && authService.isLocked(sp)) return InteractionResult.FAIL;
            return InteractionResult.PASS;
        });
        UseItemCallback.EVENT.register((player, world, hand) -> {
            if (player instanceof ServerPlayer sp && authService.isLocked(sp)) {
                // The fail holder cancels the item use, and the empty stack is what it carries
                // back.
                return InteractionResultHolder.fail(ItemStack.EMPTY);
            }
            return InteractionResultHolder.pass(ItemStack.EMPTY);
        });
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (player instanceof ServerPlayer sp && authService.isLocked(sp)) return InteractionResult.FAIL;
            return InteractionResult.PASS;
        });
        // Commands are registered whenever the dispatcher is built, which can happen more than
        // once.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            authService.onRegisterCommands(dispatcher);
        });
    }

    private void onServerStarted(MinecraftServer server) {
        // The service receives the server only once it has fully started.
        authService.start(server);
    }

    private void onServerTick(MinecraftServer server) {
        authService.tick(server);
    }

    public FabricAuthService getService() { return authService; }
    public static Logger getLogger() { return LOGGER; }
}
