/*
 * Connects Bukkit player events to AuthService. Join and quit are passed straight to the service,
 * which starts and ends the login check. Moving, breaking blocks, interacting and attacking are
 * cancelled while the service reports the player as locked or blocked. Chat only reacts to the
 * locked state: the service's config decides whether the message is hidden, and the service
 * decides whether a hint is sent back to the player.
 */
package com.solrolor.auth;

import com.solrolor.BukkitSolrolor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Bukkit listener: starts the login check on join, forgets the session on quit, and keeps a player
 * who is not logged in (or blocked) from moving, breaking, using, attacking and chatting.
 */
public final class AuthEvents implements Listener {
    private final AuthService service;

    public AuthEvents(AuthService service, BukkitSolrolor plugin) {
        this.service = service;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        service.handleLogin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        service.handleLogout(event.getPlayer());
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        if (isFrozen(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (isFrozen(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (isFrozen(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler
    public void onAttack(EntityDamageByEntityEvent event) {
        // Only attacks whose damager is a player are checked, so damage from a mob or other
        // non-player entity is never cancelled here.
        if (event.getDamager() instanceof Player player && isFrozen(player)) event.setCancelled(true);
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // A blocked but unlocked player chats normally; hiding and the hint apply only while
        // locked.
        if (!service.isLocked(player)) return;
        // Cancelling stops a password typed without a slash from reaching other players. With
        // hidePasswordInChat=false the message goes through but the hint may still be sent.
        if (service.getConfig().hidePasswordInChat) event.setCancelled(true);
        if (service.shouldShowChatSuggestion(player)) player.sendMessage(service.getChatSuggestion(player));
    }

    /**
     * Shared by the four action handlers, so a player counts as frozen if either state holds.
     */
    private boolean isFrozen(Player player) {
        return service.isLocked(player) || service.isBlocked(player);
    }
}
