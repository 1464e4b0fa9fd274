/*
 * Plugin entry point that loads the config from the data folder, creates and starts one
 * AuthService, and hands that same service instance to both the event listener and the command
 * executor. Any failure while enabling is logged and the plugin is disabled, and on shutdown the
 * service is stopped.
 */
package com.solrolor;

import com.solrolor.auth.AuthCommands;
import com.solrolor.auth.AuthConfig;
import com.solrolor.auth.AuthEvents;
import com.solrolor.auth.AuthService;

import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Solrolor Bukkit plugin - Authentication system for Minecraft.
 * Provides login/registration and session management.
 */
public final class BukkitSolrolor extends JavaPlugin {
    private AuthService authService;
    private AuthEvents authEvents;

    @Override
    public void onEnable() {
        getLogger().info("Solrolor loading...");

        try {
            // Load configuration
            AuthConfig config = AuthConfig.load(getDataFolder());

            // Initialize services
            authService = new AuthService(config);
            authService.start(getServer(), this);

            // Register events
            authEvents = new AuthEvents(authService, this);
            getServer().getPluginManager().registerEvents(authEvents, this);

            // Register commands
            AuthCommands.register(this, authService);

            getLogger().info("Solrolor enabled successfully!");
        } catch (Throwable throwable) {
            getLogger().log(Level.SEVERE, "Failed to enable Solrolor", throwable);
            setEnabled(false);
        }
    }

    @Override
    public void onDisable() {
        // The field is still null when AuthConfig.load or the AuthService constructor threw; if
        // start itself threw, the field is already set and stop is still called.
        if (authService != null) {
            authService.stop();
        }
    }
}
