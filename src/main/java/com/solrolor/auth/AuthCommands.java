/*
 * Routes five player commands to AuthService. The /login, /register, /unregister and
 * /changepassword commands take their arguments directly, while /auth takes a subcommand first and
 * shifts the rest by one. Console senders get a players-only message, and missing arguments get a
 * usage line instead of a service call. The same single instance also does tab completion,
 * offering subcommands, online player names or placeholder hints depending on the argument
 * position.
 */
package com.solrolor.auth;

import com.solrolor.BukkitSolrolor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Command executor for Solrolor authentication commands.
 * Handles login, register, unregister, and administrative commands with tab completion.
 */
public final class AuthCommands implements CommandExecutor, TabCompleter {
    private final AuthService service;

    /**
     * Private, so instances come only from register, which creates exactly one per call.
     */
    private AuthCommands(AuthService service) {
        this.service = service;
    }

    /**
     * Register all Solrolor commands.
     */
    public static void register(BukkitSolrolor plugin, AuthService service) {
        AuthCommands executor = new AuthCommands(service);
        // These names must match commands declared for the plugin; getCommand returns null for an
        // undeclared name, and that name is then skipped silently instead of failing enable.
        for (String cmd : Arrays.asList("auth", "login", "register", "unregister", "changepassword")) {
            PluginCommand c = plugin.getCommand(cmd);
            if (c != null) {
                c.setExecutor(executor);
                c.setTabCompleter(executor);
            }
        }
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        // Names are compared against cmd.getName rather than label, so an alias routes to the same
        // branch as the command it belongs to.
        if (cmd.getName().equalsIgnoreCase("auth")) {
            // The pattern variable player is bound only when the sender is a Player; consoles and
            // command blocks fall through to the message below.
            if (sender instanceof Player player) {
                // A bare /auth shows help, which also keeps handleAuth from reading args[0] on an
                // empty array.
                if (args.length == 0) {
                    service.help(player);
                    return true;
                }
                return handleAuth(player, args);
            }
            sender.sendMessage("§cNur Spieler können diesen Befehl verwenden.");
            return true;
        }

        // Handle individual login/register/unregister/changepassword commands
        if (cmd.getName().equalsIgnoreCase("login")) {
            if (sender instanceof Player player) {
                if (args.length == 0) {
                    player.sendMessage("§6Benutzung: /login <passwort>");
                    return true;
                }
                // Only the first argument is used, so a password with spaces is cut at the first
                // one: /login a b passes "a".
                service.login(player, args[0]);
                return true;
            }
            sender.sendMessage("§cNur Spieler.");
            return true;
        }

        if (cmd.getName().equalsIgnoreCase("register")) {
            if (sender instanceof Player player) {
                if (args.length == 0) {
                    player.sendMessage("§6Benutzung: /register <passwort>");
                    return true;
                }
                service.register(player, args[0]);
                return true;
            }
            sender.sendMessage("§cNur Spieler.");
            return true;
        }

        if (cmd.getName().equalsIgnoreCase("unregister")) {
            if (sender instanceof Player player) {
                if (args.length == 0) {
                    player.sendMessage("§6Benutzung: /unregister <passwort>");
                    return true;
                }
                service.unregister(player, args[0]);
                return true;
            }
            sender.sendMessage("§cNur Spieler.");
            return true;
        }

        if (cmd.getName().equalsIgnoreCase("changepassword")) {
            if (sender instanceof Player player) {
                // Needs both the old and the new password; any arguments after the second are
                // ignored.
                if (args.length < 2) {
                    player.sendMessage("§6Benutzung: /changepassword <altes> <neues>");
                    return true;
                }
                service.changePassword(player, args[0], args[1]);
                return true;
            }
            sender.sendMessage("§cNur Spieler.");
            return true;
        }

        // Reached only for a command name outside the five; returning false makes Bukkit show the
        // command's usage text.
        return false;
    }

    /**
     * args[0] is the subcommand, so each password or player argument sits one index later than in
     * the standalone commands; every branch yields true, so Bukkit never prints its own usage
     * here.
     */
    private boolean handleAuth(Player player, String[] args) {
        // Lowercased so that /auth LOGIN and /auth login take the same branch.
        String sub = args[0].toLowerCase();
        return switch (sub) {
            case "register" -> {
                if (args.length < 2) {
                    player.sendMessage("§6Benutzung: /auth register <passwort>");
                    yield true;
                }
                service.register(player, args[1]);
                yield true;
            }
            case "login" -> {
                if (args.length < 2) {
                    player.sendMessage("§6Benutzung: /auth login <passwort>");
                    yield true;
                }
                service.login(player, args[1]);
                yield true;
            }
            case "changepassword" -> {
                if (args.length < 3) {
                    player.sendMessage("§6Benutzung: /auth changepassword <alt> <neu>");
                    yield true;
                }
                service.changePassword(player, args[1], args[2]);
                yield true;
            }
            case "unregister" -> {
                if (args.length < 2) {
                    player.sendMessage("§6Benutzung: /auth unregister <passwort>");
                    yield true;
                }
                service.unregister(player, args[1]);
                yield true;
            }
            case "status" -> {
                service.status(player);
                yield true;
            }
            case "help" -> {
                service.help(player);
                yield true;
            }
            case "online" -> {
                service.onlineList(player);
                yield true;
            }
            case "kick" -> {
                if (args.length < 2) {
                    player.sendMessage("§6Benutzung: /auth kick <spieler>");
                    yield true;
                }
                // The target name is passed as typed and is not resolved to an online player here.
                service.kickPlayer(player, args[1]);
                yield true;
            }
            case "forceunregister" -> {
                if (args.length < 2) {
                    player.sendMessage("§6Benutzung: /auth forceunregister <spieler>");
                    yield true;
                }
                service.forceUnregister(player, args[1]);
                yield true;
            }
            case "reload" -> {
                // reload is the only subcommand gated by solrolor.admin in this method; without
                // that permission nothing is reloaded.
                if (!player.hasPermission("solrolor.admin")) {
                    player.sendMessage("§cKeine Berechtigung.");
                    yield true;
                }
                // reloadConfig runs before the confirmation, so the message is not sent if the
                // reload throws.
                service.reloadConfig();
                player.sendMessage("§aConfig neu geladen.");
                yield true;
            }
            // Unknown subcommands such as /auth foo show help instead of an error.
            default -> {
                service.help(player);
                yield true;
            }
        };
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String alias, @NotNull String[] args) {
        // Never returns null, so an empty list offers no suggestions instead of Bukkit's default
        // player-name completion.
        List<String> out = new ArrayList<>();
        if (sender instanceof Player player) {
            if (cmd.getName().equalsIgnoreCase("auth")) {
                if (args.length == 1) {
                    String[] subs = {"register", "login", "changepassword", "unregister", "status", "help"};
                    // Admins get the four admin subcommands after the six everyone sees; array
                    // order is the order of the suggestions.
                    if (player.hasPermission("solrolor.admin")) {
                        subs = new String[]{"register", "login", "changepassword", "unregister", "status", "help", "online", "kick", "forceunregister", "reload"};
                    }
                    for (String s : subs) {
                        // Case-insensitive prefix test. For typed "Lo", the first two characters
                        // of login are compared with "Lo" and match, while help does not. An empty
                        // argument matches every entry, and input longer than an entry, such as
                        // "registerx", never matches.
                        if (s.regionMatches(true, 0, args[0], 0, args[0].length())) {
                            out.add(s);
                        }
                    }
                    return out;
                } else if (args.length == 2) {
                    String sub = args[0].toLowerCase();
                    // Suggests online player names using the same case-insensitive prefix test as
                    // the subcommands.
                    if (sub.equals("kick") || sub.equals("forceunregister")) {
                        for (Player p : player.getServer().getOnlinePlayers()) {
                            if (p.getName().regionMatches(true, 0, args[1], 0, args[1].length())) {
                                out.add(p.getName());
                            }
                        }
                        return out;
                    } else if (sub.equals("register") || sub.equals("login") || sub.equals("changepassword") || sub.equals("unregister")) {
                        out.add("<passwort>");
                        return out;
                    }
                } else if (args.length == 3) {
                    // Only changepassword has a third argument; any other /auth input at this
                    // depth drops past the blocks below, which test other command names, and
                    // returns the empty list.
                    if (args[0].equalsIgnoreCase("changepassword")) {
                        out.add("<neues passwort>");
                        return out;
                    }
                }
            }

            // Tab completion for individual commands
            if ((cmd.getName().equalsIgnoreCase("login") || cmd.getName().equalsIgnoreCase("register") || cmd.getName().equalsIgnoreCase("unregister")) && args.length == 1) {
                // The enclosing test also runs for /auth inputs that got no suggestion above, but
                // it fails for that name, so those inputs end with the empty list.
                out.add("<passwort>");
            }

            // args.length counts the argument being typed, so 1 means the old password is being
            // entered and 2 means the new one.
            if (cmd.getName().equalsIgnoreCase("changepassword")) {
                if (args.length == 1) {
                    out.add("<altes passwort>");
                }
                if (args.length == 2) {
                    out.add("<neues passwort>");
                }
            }
        }
        return out;
    }
}
