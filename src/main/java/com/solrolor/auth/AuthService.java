/*
 * Gates players on a Bukkit server behind password registration and login, and keeps each player's
 * progress in a per-UUID state machine that the listeners query through isLocked, isBlocked and
 * getState. start must run first: it opens the player database, builds the optional HTTP client
 * and LuckPerms hook, and schedules the auto-kick and session-timeout timers. On join, handleLogin
 * runs premium, proxy and account checks on an async thread, then moves the player to
 * NEED_REGISTER, NEED_LOGIN, AUTHENTICATED or BLOCKED. The command methods register, login,
 * changePassword and unregister then act on that state. Every method reads settings from
 * currentConfig, so a reload takes effect without a restart.
 */
package com.solrolor.auth;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.node.Node;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class AuthService {

    /**
     * Auth progress of one online player; a UUID with no entry in the states map reads as CHECKING
     * through getState.
     */
    public enum State {
        CHECKING,       // async check running
        NEED_REGISTER,  // no account, must /register
        NEED_LOGIN,     // account exists, must /login
        AUTHENTICATED,  // fully authenticated
        BLOCKED         // too many attempts or proxy detected
    }

    private final AuthConfig config;
    /**
     * Every method reads settings from this field, and reloadConfig swaps in a new instance while
     * the repeating tasks keep running.
     */
    private AuthConfig currentConfig; // replaced on reload

    /**
     * Written from both the async login check and the main thread, which is why concurrent maps
     * are used here and below.
     */
    private final Map<UUID, State> states = new ConcurrentHashMap<>();
    /**
     * Failed password count per UUID; only authenticate clears it, so the count survives logout
     * and reconnect.
     */
    private final Map<UUID, Integer> attempts = new ConcurrentHashMap<>();
    /**
     * Start of the current login window or session in epoch millis; both timers and status measure
     * elapsed time from it.
     */
    private final Map<UUID, Long> joinTime = new ConcurrentHashMap<>();
    /**
     * Epoch millis of the last chat tip shown, used to throttle shouldShowChatSuggestion.
     */
    private final Map<UUID, Long> lastChatSuggestion = new ConcurrentHashMap<>();

    // Mojang premium lookup results by lower-case name
    private final Map<String, Boolean> premiumCache = new ConcurrentHashMap<>();

    /**
     * Created in start; every account lookup assumes start has already run.
     */
    private PlayerDatabase db;
    private Plugin plugin;
    private Logger log;
    private LuckPerms luckPerms;
    /**
     * Stays null unless some feature needs web lookups; each caller checks for null before a
     * request.
     */
    private HttpClient http;

    public AuthService(AuthConfig config) {
        this.config = config;
        this.currentConfig = config;
    }

    /**
     * Must be called once before any player is handled, because handleLogin and the commands use
     * plugin, log and db without null checks.
     */
    public void start(Server server, Plugin plugin) throws IOException {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        this.db = new PlayerDatabase(plugin.getDataFolder(), log);

        initHttpClient();

        // LuckPerms optional
        try {
            // Asking the plugin manager first avoids calling LuckPermsProvider.get when LuckPerms
            // is absent, since that call throws if the API is not loaded.
            if (server.getPluginManager().getPlugin("LuckPerms") != null) {
                this.luckPerms = LuckPermsProvider.get();
                log.info("[Solrolor] LuckPerms integration active.");
            }
        } catch (Exception e) {
            log.warning("[Solrolor] LuckPerms not available - integration disabled.");
        }

        // Start auto-kick timer task
        startAutoKickTask();

        // Start session timeout check task
        startSessionTimeoutTask();

        log.info("[Solrolor] AuthService started (DB + config OK).");
    }

    /**
     * Builds the client only when the proxy check has an API key, or a premium feature is on. A
     * reload that turns all of these off leaves any earlier client in place.
     */
    private void initHttpClient() {
        try {
            boolean needsHttp = (currentConfig.proxyCheckEnabled && !currentConfig.proxyCheckApiKey.isBlank())
                    || currentConfig.blockPremiumNamesInOfflineMode
                    || currentConfig.premiumBypassAuth;
            if (needsHttp) {
                http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
            }
        } catch (Exception e) {
            log.warning("[Solrolor] Failed to create HTTP client: " + e.getMessage());
        }
    }

    /**
     * The task is scheduled only when the timeout is positive at start; the check inside the loop
     * lets a reload switch it off while the task keeps running.
     */
    private void startAutoKickTask() {
        if (currentConfig.autoKickSeconds <= 0) return;
        
        plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            if (currentConfig.autoKickSeconds <= 0) return; // turned off by a reload
            long now = System.currentTimeMillis();
            // Converts the setting to millis, e.g. 60 seconds gives 60000, compared against the
            // time since joinTime.
            long timeoutMs = currentConfig.autoKickSeconds * 1000L;
            
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                State s = getState(player);
                // Only players still waiting on auth can be kicked; AUTHENTICATED and BLOCKED
                // players are skipped.
                if (s != State.NEED_LOGIN && s != State.NEED_REGISTER && s != State.CHECKING) continue;
                
                Long joined = joinTime.get(player.getUniqueId());
                // A player with no join time recorded is never kicked by this task.
                if (joined != null && (now - joined) > timeoutMs) {
                    player.kickPlayer("§cDu wurdest gekickt, da du dich nicht rechtzeitig angemeldet hast.");
                    log.info("[Solrolor] " + player.getName() + " auto-kicked (timeout after " + currentConfig.autoKickSeconds + "s).");
                }
            }
        }, 20L, 20L); // check every second
    }

    /**
     * Scheduled only if the timeout is positive at start, like the auto-kick task.
     */
    private void startSessionTimeoutTask() {
        if (currentConfig.sessionTimeoutMinutes <= 0) return;
        
        plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            if (currentConfig.sessionTimeoutMinutes <= 0) return; // turned off by a reload
            long now = System.currentTimeMillis();
            // For example, 30 minutes gives 30 * 60 * 1000 = 1800000 ms, measured from the last
            // authenticate or join.
            long timeoutMs = currentConfig.sessionTimeoutMinutes * 60L * 1000L;
            
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                if (getState(player) != State.AUTHENTICATED) continue;
                
                Long joined = joinTime.get(player.getUniqueId());
                if (joined != null && (now - joined) > timeoutMs) {
                    // Dropping to NEED_LOGIN makes isLocked true again, so the listeners restrict
                    // the player until /login succeeds.
                    setState(player, State.NEED_LOGIN);
                    // restart the login window so the auto-kick timer counts from now
                    joinTime.put(player.getUniqueId(), now);
                    player.sendMessage("§cDeine Session ist abgelaufen. Bitte melde dich erneut an.");
                    player.sendMessage("§e/login <passwort>");
                    log.info("[Solrolor] " + player.getName() + " session expired after " + currentConfig.sessionTimeoutMinutes + " min.");
                }
            }
        }, 20L * 60L, 20L * 60L); // check every minute
    }

    public void stop() {
        if (db != null) db.close();
    }

    public AuthConfig getConfig() {
        return currentConfig;
    }

    /**
     * Runs on the main thread at join. It records the state and the join time before handing the
     * network and database work to an async task, so the player is locked as CHECKING at once.
     */
    public void handleLogin(Player player) {
        // With auth disabled the player is admitted straight away, and no timers or checks apply.
        if (!currentConfig.enabled) {
            setState(player, State.AUTHENTICATED);
            return;
        }

        // The failed attempts outlive a reconnect, so a blocked player stays blocked
        if (attempts.getOrDefault(player.getUniqueId(), 0) >= currentConfig.maxPasswordAttempts) {
            setState(player, State.BLOCKED);
            // Goes through the scheduled kick helper, so the kick happens on a later main-thread
            // tick.
            kick(player, "§cDein Konto ist gesperrt. Kontaktiere einen Admin.");
            return;
        }

        setState(player, State.CHECKING);
        joinTime.put(player.getUniqueId(), System.currentTimeMillis());

        // The name and IP are read here on the main thread; the async task reuses these copies.
        final String originalName = player.getName();
        // Accounts are keyed by lower-case name, so names differing only in case share one
        // account.
        final String name = originalName.toLowerCase();
        final String ip = getIp(player);

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // ===1. Premium bypass ===
                if (currentConfig.premiumBypassAuth && http != null && isVerifiedPremium(player, originalName)) {
                    setState(player, State.AUTHENTICATED);
                    applyLuckPermsGroup(player, "authenticated");
                    log.info("[Solrolor] " + originalName + " is premium - bypassing auth.");
                    return;
                }

                // ===2. VPN / Proxy check ===
                if (currentConfig.proxyCheckEnabled && http != null && !ip.isBlank()) {
                    if (isProxy(ip)) {
                        // The kick is queued for the main thread, so the BLOCKED state set below
                        // is in place before it runs.
                        kick(player, "§cVPN/Proxy-Verbindungen sind nicht erlaubt.");
                        setState(player, State.BLOCKED);
                        return;
                    }
                }

                // ===3. Premium name check for offline mode ===
                boolean isPremium = isPremium(player);
                // Runs only for non-premium UUIDs. It changes the display and tab names, while the
                // account lookup below still uses the login name.
                if (!isPremium && http != null && currentConfig.blockPremiumNamesInOfflineMode) {
                    handlePremiumName(player, originalName);
                }

                // ===4. Check if account exists ===
                PlayerData data = db.get(name);

                if (data == null) {
                    // No stored account, so the player is prompted to register; messages go
                    // through the main-thread helpers because this code runs async.
                    setState(player, State.NEED_REGISTER);
                    sendMainThread(player, currentConfig.registerPromptMessage);
                    sendTitle(player, currentConfig.welcomeTitle, "§eRegistriere dich mit §6/register <passwort>");
                    return;
                }

                // ===5. IP auto-login ===
                if (isPremium && data.isTrustedIp(ip)) {
                    authenticate(player, data);
                    return;
                }

                // Any stored account whose trusted IPs include the current address logs in without
                // a password, premium or not.
                if (data.isTrustedIp(ip)) {
                    authenticate(player, data);
                    return;
                }

                setState(player, State.NEED_LOGIN);
                sendMainThread(player, currentConfig.loginPromptMessage);
                sendTitle(player, currentConfig.welcomeTitle, currentConfig.welcomeSubtitle);

            } catch (Exception e) {
                log.warning("[Solrolor] Error during login check for " + player.getName() + ": " + e.getMessage());
                // This setting also decides what happens on any other error in the check, such as
                // a database failure. It either blocks and kicks, or falls back to a password
                // prompt.
                if (currentConfig.failClosedOnProxyError) {
                    kick(player, "§cAuthentifizierung fehlgeschlagen. Bitte erneut versuchen.");
                    setState(player, State.BLOCKED);
                } else {
                    setState(player, State.NEED_LOGIN);
                    sendMainThread(player, currentConfig.loginPromptMessage);
                }
            }
        });
    }

    /**
     * Clears the state, login window and chat throttle, but keeps the failed attempt count that
     * handleLogin checks on the next join.
     */
    public void handleLogout(Player player) {
        UUID id = player.getUniqueId();
        states.remove(id);
        joinTime.remove(id);
        lastChatSuggestion.remove(id);
    }

    /**
     * Called for /register. It rejects authenticated, blocked and existing accounts before the
     * length check, so the order of messages follows that order.
     */
    public void register(Player player, String password) {
        String name = player.getName().toLowerCase();

        if (getState(player) == State.AUTHENTICATED) {
            player.sendMessage("§cDu bist bereits authentifiziert.");
            return;
        }

        if (getState(player) == State.BLOCKED) {
            player.sendMessage("§cDein Konto ist gesperrt. Kontaktiere einen Admin.");
            return;
        }

        if (db.exists(name)) {
            player.sendMessage("§cDieses Konto existiert bereits. Verwende §6/login <passwort>");
            return;
        }

        if (password.length() < currentConfig.minimumPasswordLength) {
            player.sendMessage("§cDas Passwort muss mindestens " + currentConfig.minimumPasswordLength + " Zeichen lang sein.");
            return;
        }

        // Only the hash is stored; the plain password is not kept. The current IP is passed to the
        // new record.
        String hash = PasswordUtil.hash(password);
        String ip = getIp(player);
        PlayerData data = new PlayerData(name, hash, ip);
        db.save(data);

        applyLuckPermsGroup(player, "authenticated");
        setState(player, State.AUTHENTICATED);
        player.sendMessage("§aRegistrierung erfolgreich! Du bist jetzt eingeloggt.");
        log.info("[Solrolor] " + player.getName() + " registered.");
    }

    /**
     * Called for /login. A player still in CHECKING is told to wait, which keeps a password
     * attempt from racing the async join check.
     */
    public void login(Player player, String password) {
        String name = player.getName().toLowerCase();

        State state = getState(player);

        if (state == State.AUTHENTICATED) {
            player.sendMessage("§cDu bist bereits eingeloggt.");
            return;
        }

        if (state == State.BLOCKED) {
            player.sendMessage("§cDein Konto ist gesperrt. Kontaktiere einen Admin.");
            return;
        }

        if (state == State.CHECKING) {
            player.sendMessage("§eAuthentifizierung laeuft noch, bitte warte einen Moment...");
            return;
        }

        // Checks existence first for a clear message; the second lookup below can still return
        // null if loading fails.
        if (!db.exists(name)) {
            player.sendMessage("§cKein Konto gefunden. Verwende §6/register <passwort>");
            return;
        }

        PlayerData data = db.get(name);
        if (data == null) {
            player.sendMessage("§cFehler beim Laden des Kontos.");
            return;
        }

        if (!PasswordUtil.verify(password, data.passwordHash)) {
            // merge adds one per failure. With a limit of 3, the first wrong password gives att 1
            // and 2 remaining; the third gives 0, which blocks and kicks.
            int att = attempts.merge(player.getUniqueId(), 1, Integer::sum);
            int remaining = currentConfig.maxPasswordAttempts - att;
            if (remaining <= 0) {
                setState(player, State.BLOCKED);
                // Kicks directly because /login runs on the main thread, unlike the async check
                // that uses the scheduled kick helper.
                player.kickPlayer("§cZu viele fehlgeschlagene Anmeldeversuche.");
                log.warning("[Solrolor] " + player.getName() + " blocked after " + att + " failed attempts.");
            } else {
                player.sendMessage("§cFalsches Passwort. " + remaining + " Versuch(e) übrig.");
            }
            return;
        }

        // A successful password login trusts the current IP, so later joins from it log in through
        // the trusted-IP check in handleLogin.
        data.addTrustedIp(getIp(player));
        db.save(data);
        authenticate(player, data);
        player.sendMessage("§aErfolgreich eingeloggt!");
        log.info("[Solrolor] " + player.getName() + " logged in.");
    }

    /**
     * Requires an authenticated session and the correct old password before checking the new
     * password's length. Failures here do not count toward the attempt limit.
     */
    public void changePassword(Player player, String oldPassword, String newPassword) {
        if (getState(player) != State.AUTHENTICATED) {
            player.sendMessage("§cDu musst zuerst eingeloggt sein.");
            return;
        }
        String name = player.getName().toLowerCase();
        PlayerData data = db.get(name);
        if (data == null) {
            player.sendMessage("§cKein Konto gefunden.");
            return;
        }

        if (!PasswordUtil.verify(oldPassword, data.passwordHash)) {
            player.sendMessage("§cAltes Passwort ist falsch.");
            return;
        }

        if (newPassword.length() < currentConfig.minimumPasswordLength) {
            player.sendMessage("§cNeues Passwort muss mindestens " + currentConfig.minimumPasswordLength + " Zeichen lang sein.");
            return;
        }

        // The hash is changed on the loaded record and then saved; trusted IPs are left as they
        // are.
        data.passwordHash = PasswordUtil.hash(newPassword);
        db.save(data);
        player.sendMessage("§aPasswort erfolgreich geaendert!");
        log.info("[Solrolor] " + player.getName() + " changed password.");
    }

    /**
     * Reports the state and seconds since joinTime. If no join time is stored, elapsed is 0.
     */
    public void status(Player player) {
        State state = getState(player);
        long joined = joinTime.getOrDefault(player.getUniqueId(), 0L);
        long elapsed = joined > 0 ? (System.currentTimeMillis() - joined) / 1000L : 0;
        player.sendMessage("§6Auth-Status: §e" + state.name());
        player.sendMessage("§6Sitzung: §e" + elapsed + "s");
        if (currentConfig.autoKickSeconds > 0 && (state == State.NEED_LOGIN || state == State.NEED_REGISTER)) {
            // For example, with a 60 second auto-kick and 45 seconds elapsed, this shows 15;
            // nothing is shown once the time is up.
            long remaining = currentConfig.autoKickSeconds - elapsed;
            if (remaining > 0) {
                player.sendMessage("§6Auto-Kick in: §e" + remaining + "s");
            }
        }
    }

    /**
     * Admin lines are shown only to holders of solrolor.admin.
     */
    public void help(Player player) {
        player.sendMessage("§6§l--- Solrolor Befehle ---");
        player.sendMessage("§e/register <passwort> §7- Konto erstellen");
        player.sendMessage("§e/login <passwort> §7- Anmelden");
        player.sendMessage("§e/changepassword <alt> <neu> §7- Passwort aendern");
        player.sendMessage("§e/unregister <passwort> §7- Konto loeschen");
        player.sendMessage("§e/auth status §7- Status anzeigen");
        player.sendMessage("§e/auth help §7- Diese Hilfe");
        if (player.hasPermission("solrolor.admin")) {
            player.sendMessage("§6§l--- Admin Befehle ---");
            player.sendMessage("§e/auth online §7- Online Spieler");
            player.sendMessage("§e/auth kick <spieler> §7- Spieler kicken");
            player.sendMessage("§e/auth forceunregister <spieler> §7- Konto loeschen");
            player.sendMessage("§e/auth reload §7- Config neu laden");
        }
    }

    /**
     * Needs an authenticated session and the current password, then deletes the account while the
     * player stays online.
     */
    public void unregister(Player player, String password) {
        if (getState(player) != State.AUTHENTICATED) {
            player.sendMessage("§cDu musst eingeloggt sein.");
            return;
        }
        String name = player.getName().toLowerCase();
        PlayerData data = db.get(name);
        if (data == null) {
            player.sendMessage("§cKein Konto gefunden.");
            return;
        }

        if (!PasswordUtil.verify(password, data.passwordHash)) {
            player.sendMessage("§cFalsches Passwort.");
            return;
        }

        db.remove(name);
        // The player must register again before doing anything, since NEED_REGISTER is a locked
        // state.
        setState(player, State.NEED_REGISTER);
        joinTime.put(player.getUniqueId(), System.currentTimeMillis()); // the auto-kick counts from now
        player.sendMessage("§aKonto erfolgreich geloescht. Du kannst dich jetzt neu registrieren.");
        log.info("[Solrolor] " + player.getName() + " unregistered.");
    }

    /**
     * Admin-only deletion by name; the lower-cased name matches how accounts are keyed.
     */
    public void forceUnregister(Player admin, String targetName) {
        if (!admin.hasPermission("solrolor.admin")) {
            admin.sendMessage("§cKeine Berechtigung.");
            return;
        }

        String name = targetName.toLowerCase();
        if (!db.exists(name)) {
            admin.sendMessage("§cKein Konto fuer §e" + targetName + " §cgefunden.");
            return;
        }

        db.remove(name);
        admin.sendMessage("§aKonto fuer §e" + targetName + " §ageloescht.");
        log.info("[Solrolor] Admin " + admin.getName() + " force-unregistered " + targetName);

        // If online, require the player to register again
        Player target = plugin.getServer().getPlayer(targetName);
        if (target != null && target.isOnline()) {
            setState(target, State.NEED_REGISTER);
            joinTime.put(target.getUniqueId(), System.currentTimeMillis()); // the auto-kick counts from now
            target.sendMessage("§cDein Konto wurde von einem Admin geloescht. Bitte registriere dich neu.");
        }
    }

    /**
     * Admin-only kick; it does not change the target's auth state, which handleLogout clears when
     * they leave.
     */
    public void kickPlayer(Player admin, String targetName) {
        if (!admin.hasPermission("solrolor.admin")) {
            admin.sendMessage("§cKeine Berechtigung.");
            return;
        }

        Player target = plugin.getServer().getPlayer(targetName);
        if (target != null && target.isOnline()) {
            target.kickPlayer("§cVon einem Admin gekickt.");
            admin.sendMessage("§aSpieler §e" + targetName + " §agekickt.");
            log.info("[Solrolor] Admin " + admin.getName() + " kicked " + targetName);
        } else {
            admin.sendMessage("§cSpieler §e" + targetName + " §cnicht gefunden.");
        }
    }

    public void onlineList(Player admin) {
        if (!admin.hasPermission("solrolor.admin")) {
            admin.sendMessage("§cKeine Berechtigung.");
            return;
        }

        List<String> authenticated = new ArrayList<>();
        List<String> unauthenticated = new ArrayList<>();
        List<String> blocked = new ArrayList<>();

        for (Player p : plugin.getServer().getOnlinePlayers()) {
            State s = getState(p);
            // CHECKING, NEED_LOGIN and NEED_REGISTER all fall into the default branch and count as
            // not logged in.
            switch (s) {
                case AUTHENTICATED -> authenticated.add(p.getName());
                case BLOCKED -> blocked.add(p.getName());
                default -> unauthenticated.add(p.getName());
            }
        }

        admin.sendMessage("§6§l--- Online Spieler ---");
        admin.sendMessage("§aEingeloggt (" + authenticated.size() + "): §e" + String.join(", ", authenticated));
        admin.sendMessage("§cGesperrt (" + blocked.size() + "): §e" + String.join(", ", blocked));
        admin.sendMessage("§7Nicht eingeloggt (" + unauthenticated.size() + "): §e" + String.join(", ", unauthenticated));
    }

    /**
     * Reads a fresh config from the data folder and rebuilds the HTTP client if one is now needed.
     * On failure the previous config stays active.
     */
    public void reloadConfig() {
        try {
            this.currentConfig = AuthConfig.load(plugin.getDataFolder());
            initHttpClient();
            log.info("[Solrolor] Config reloaded.");
        } catch (Exception e) {
            log.warning("[Solrolor] Failed to reload config: " + e.getMessage());
        }
    }

    /**
     * Throttles tips to one per chatSuggestionDelay seconds. With a delay of 5, calls within 5000
     * ms of the last shown tip return false. The first call passes because the stored time
     * defaults to 0.
     */
    public boolean shouldShowChatSuggestion(Player player) {
        State s = getState(player);
        if (s == State.AUTHENTICATED || s == State.BLOCKED) return false;
        
        long last = lastChatSuggestion.getOrDefault(player.getUniqueId(), 0L);
        long now = System.currentTimeMillis();
        if (now - last < currentConfig.chatSuggestionDelay * 1000L) return false;
        
        // Recording the time here means a call that returns true also starts the next quiet
        // period.
        lastChatSuggestion.put(player.getUniqueId(), now);
        return true;
    }

    /**
     * Returns null for AUTHENTICATED and BLOCKED players, so callers must handle a missing tip.
     */
    public String getChatSuggestion(Player player) {
        State s = getState(player);
        if (s == State.NEED_REGISTER) {
            return "§7Tipp: §e/register <passwort> §7um ein Konto zu erstellen";
        } else if (s == State.NEED_LOGIN || s == State.CHECKING) {
            return "§7Tipp: §e/login <passwort> §7um dich anzumelden";
        }
        return null;
    }

    /**
     * A player with no stored state counts as locked, because getState defaults to CHECKING.
     */
    public boolean isLocked(Player player) {
        State s = getState(player);
        return s == State.NEED_LOGIN || s == State.NEED_REGISTER || s == State.CHECKING;
    }

    public boolean isBlocked(Player player) {
        return getState(player) == State.BLOCKED;
    }

    public State getState(Player player) {
        return states.getOrDefault(player.getUniqueId(), State.CHECKING);
    }

    private void setState(Player player, State state) {
        states.put(player.getUniqueId(), state);
    }

    /**
     * Shared by the trusted-IP and password paths. It clears failed attempts and restarts
     * joinTime, so the session timeout counts from this login.
     */
    private void authenticate(Player player, PlayerData data) {
        setState(player, State.AUTHENTICATED);
        attempts.remove(player.getUniqueId());
        joinTime.put(player.getUniqueId(), System.currentTimeMillis());
        applyLuckPermsGroup(player, "authenticated");
    }

    /**
     * Adds the group node to the player's LuckPerms user; with no LuckPerms hook it does nothing.
     */
    private void applyLuckPermsGroup(Player player, String group) {
        if (luckPerms == null) return;
        try {
            luckPerms.getUserManager().modifyUser(player.getUniqueId(), user ->
                    user.data().add(Node.builder("group." + group).build())
            );
        } catch (Exception e) {
            log.warning("[Solrolor] LuckPerms group apply failed: " + e.getMessage());
        }
    }

    private boolean isPremium(Player player) {
        // Offline-Mode-Spieler haben eine Version-3-UUID, Mojang-Accounts Version 4.
        return player.getUniqueId().version() == 4;
    }

    // Mojang API Premium-Check
    private boolean isMojangPremium(String name) {
        // Results are cached per lower-case name for the life of the service, whether premium or
        // not. Failed requests are not cached, so they are retried on the next join.
        Boolean cached = premiumCache.get(name.toLowerCase());
        if (cached != null) return cached;

        try {
            URI uri = URI.create(currentConfig.mojangApiUrl + name);
            HttpRequest req = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(5)).GET().build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());

            // Treats the name as premium only on HTTP 200 with an id field in the body.
            boolean premium = resp.statusCode() == 200 && resp.body().contains("\"id\":\"");
            premiumCache.put(name.toLowerCase(), premium);
            return premium;
        } catch (Exception e) {
            log.warning("[Solrolor] Mojang premium check failed for " + name + ": " + e.getMessage());
            return false; // bei Fehler nicht blockieren
        }
    }

    // Premium nur, wenn die UUID des Spielers der Mojang-UUID des Namens entspricht
    private boolean isVerifiedPremium(Player player, String name) {
        // Uses the cached lookup as a cheap filter, then makes a second request to compare the
        // returned UUID with the player's UUID, ignoring case.
        if (!isPremium(player) || !isMojangPremium(name)) return false;
        try {
            URI uri = URI.create(currentConfig.mojangApiUrl + name);
            HttpRequest req = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(5)).GET().build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) return false;
            String mojangUuid = extractMojangUuid(resp.body());
            // A missing or malformed id yields null, which counts as not verified.
            return mojangUuid != null && mojangUuid.equalsIgnoreCase(player.getUniqueId().toString());
        } catch (Exception e) {
            log.warning("[Solrolor] Mojang UUID check failed for " + name + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns true for a proxy or VPN flag, or for a risk score at or above proxyRiskThreshold;
     * errors follow failClosedOnProxyError.
     */
    private boolean isProxy(String ip) {
        if (currentConfig.proxyCheckApiKey.isBlank() || http == null) return false;

        try {
            String url = currentConfig.proxyCheckUrl + ip
                    + "?key=" + currentConfig.proxyCheckApiKey
                    + "&vpn=1&risk=1&asn=1";
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(4))
                    .GET().build();
            String body = http.send(req, HttpResponse.BodyHandlers.ofString()).body();

            if (body.contains("\"proxy\":\"yes\"")) return true;

            // Risk-Score pruefen (JSON: {"status":"ok","risk":75,...})
            int riskIdx = body.indexOf("\"risk\":");
            if (riskIdx >= 0) {
                // 7 is the length of the risk key text including its colon. In a body like the
                // example above, the digits up to the next comma are parsed as 75.
                int start = riskIdx + 7;
                int end = body.indexOf(',', start);
                if (end < 0) end = body.indexOf('}', start);
                if (end > start) {
                    // Removes spaces or other non-digits around the number before parsing.
                    String riskStr = body.substring(start, end).replaceAll("[^0-9]", "");
                    if (!riskStr.isEmpty()) {
                        int risk = Integer.parseInt(riskStr);
                        return risk >= currentConfig.proxyRiskThreshold;
                    }
                }
            }

            return false;
        } catch (Exception e) {
            log.warning("[Solrolor] Proxy-Check Fehler fuer " + ip + ": " + e.getMessage());
            // With fail-closed set, a failed request counts as a proxy, so handleLogin blocks the
            // player.
            if (currentConfig.failClosedOnProxyError) return true;
            return false;
        }
    }

    /**
     * Returns an empty string when the player has no socket address, and callers treat a blank IP
     * as unknown.
     */
    private static String getIp(Player player) {
        if (player.getAddress() == null) return "";
        return player.getAddress().getAddress().getHostAddress();
    }

    /**
     * Prueft ob ein Spieler-Name einem Premium-Account gehoert.
     * Falls ja: Name wird mit "_cracked" Suffix versehen.
     */
    private void handlePremiumName(Player player, String originalName) {
        try {
            URI uri = URI.create(currentConfig.mojangApiUrl + originalName);
            HttpRequest req = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(5)).GET().build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());

            // Any non-200 answer leaves the name unchanged; only a response with a full
            // 32-character id triggers the rename.
            if (resp.statusCode() != 200) return; // kein Premium-Account
            String premiumUuid = extractMojangUuid(resp.body());
            if (premiumUuid == null) return;

            // Premium-Name gefunden! Cracked-Name erstellen
            String newName = originalName + "_cracked";

            // Auf Main-Thread: Name aendern
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                player.setDisplayName(newName);
                player.setPlayerListName(newName);
            });

            log.info("[Solrolor] " + originalName + " renamed to " + newName + " (premium name conflict)");
        } catch (Exception e) {
            log.warning("[Solrolor] Premium name check failed for " + originalName + ": " + e.getMessage());
        }
    }

    /**
     * Returns the dashed form only for a 32-character id, e.g. 0123456789abcdef0123456789abcdef
     * becomes 01234567-89ab-cdef-0123-456789abcdef; any other length gives null.
     */
    private static String extractMojangUuid(String json) {
        String raw = extractJsonString(json, "\"id\":\"" );
        if (raw != null && raw.length() == 32) {
            // Mojang liefert die UUID ohne Bindestriche
            return raw.substring(0, 8) + "-" + raw.substring(8, 12) + "-" + raw.substring(12, 16)
                    + "-" + raw.substring(16, 20) + "-" + raw.substring(20);
        }
        return null;
    }

    /**
     * Returns the text between the key and the next double quote, or null if either is missing;
     * the JSON is not parsed beyond that.
     */
    private static String extractJsonString(String json, String searchKey) {
        int start = json.indexOf(searchKey);
        if (start < 0) return null;
        start += searchKey.length();
        int end = json.indexOf('"', start);
        if (end < 0) return null;
        return json.substring(start, end);
    }

    /**
     * Message helper safe to call from the async check; it skips players who left before the task
     * ran.
     */
    private void sendMainThread(Player player, String msg) {
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) player.sendMessage(msg);
        });
    }

    /**
     * Does nothing when showWelcomeTitle is off. Times are in ticks: 10 fade-in, 60 shown, 20
     * fade-out, which is 0.5, 3 and 1 seconds.
     */
    private void sendTitle(Player player, String title, String subtitle) {
        if (!currentConfig.showWelcomeTitle) return;
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                player.sendTitle(title, subtitle, 10, 60, 20);
            }
        });
    }

    /**
     * Queues the kick on the main thread and skips it if the player has already left.
     */
    private void kick(Player player, String reason) {
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                player.kickPlayer(reason);
            }
        });
    }
}
