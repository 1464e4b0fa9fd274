/*
 * Runs login and registration for players on a Minecraft server, keeping an in-memory auth State
 * per player UUID that decides whether the player may act. onPlayerJoin starts a background thread
 * that does the network lookups (premium profile, proxy check) and the database read, then hands
 * each decision back to the server thread through server.execute. tick enforces the login
 * deadline, the session timeout and the position freeze for locked players, and the event blockers
 * refuse actions while isLocked is true. The commands move players between states and persist
 * accounts in PlayerDatabase, keyed by lowercased name. start must run before joins and commands,
 * because it sets server, db and http.
 */
package com.solrolor.auth;

import com.solrolor.FabricSolrolor;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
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

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class FabricAuthService {

    private final AuthConfig     config;
    private final FabricSolrolor mod;

    public enum State { CHECKING, NEED_REGISTER, NEED_LOGIN, AUTHENTICATED, BLOCKED }

    /**
     * Current auth state per player; a UUID with no entry reads as CHECKING through getState, so
     * an unknown player is treated as locked.
     */
    private final Map<UUID, State>   states          = new ConcurrentHashMap<>();
    /**
     * Failed password count per UUID, raised by login and cleared only in authenticate;
     * onPlayerQuit leaves it in place.
     */
    private final Map<UUID, Integer> attempts        = new ConcurrentHashMap<>();
    /**
     * Start of the current timing window in epoch millis; the auto-kick deadline, the session
     * timeout and /auth status all measure from it.
     */
    private final Map<UUID, Long>    joinTime        = new ConcurrentHashMap<>();
    private final Map<UUID, Long>    lastChatSuggestion = new ConcurrentHashMap<>();
    /**
     * Premium lookups keyed by lowercased name; nothing in this class removes entries, so each
     * name is fetched again only after a failed request.
     */
    private final Map<String, Boolean> premiumCache  = new ConcurrentHashMap<>();
    /**
     * x, y, z anchor that tick holds a locked player at, set on join and again when a session
     * expires.
     */
    private final Map<UUID, double[]>  joinPositions = new ConcurrentHashMap<>(); // freeze

    /**
     * These three stay null until start runs; db or http also stays null if its setup throws.
     */
    private PlayerDatabase db;
    private HttpClient     http;
    private MinecraftServer server;

    private static final Logger LOGGER = FabricSolrolor.getLogger();

    public FabricAuthService(AuthConfig config, FabricSolrolor mod) {
        this.config = config;
        this.mod    = mod;
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────

    public void start(MinecraftServer server) {
        this.server = server;
        try {
            // Relative path, so the database lands under the server's working directory.
            File dataFolder = new File("config/solrolor");
            db = new PlayerDatabase(dataFolder, LOGGER);
        } catch (Exception e) {
            LOGGER.severe("[Solrolor] Failed to initialize database: " + e.getMessage());
        }
        try {
            http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
        } catch (Exception e) {
            LOGGER.warning("[Solrolor] Failed to create HTTP client: " + e.getMessage());
        }
        LOGGER.info("[Solrolor] Fabric AuthService started.");
    }

    // ── Player connection events ───────────────────────────────────────────

    public void onPlayerJoin(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server) {
        ServerPlayer player = handler.getPlayer();
        // With auth turned off every player is authenticated at once and no further checks run.
        if (!config.enabled) { setState(player, State.AUTHENTICATED); return; }

        // The failed attempts outlive a reconnect, so a blocked player stays blocked
        if (attempts.getOrDefault(player.getUUID(), 0) >= config.maxPasswordAttempts) {
            setState(player, State.BLOCKED);
            kick(player, "§cDein Konto ist gesperrt.");
            return;
        }

        // CHECKING locks the player until the background thread decides, because isLocked covers
        // it.
        setState(player, State.CHECKING);
        joinTime.put(player.getUUID(), System.currentTimeMillis());
        joinPositions.put(player.getUUID(), new double[]{player.getX(), player.getY(), player.getZ()});

        String name = player.getName().getString();
        // Read on the tick thread before the worker starts; an empty string means no usable
        // address, and the proxy check is then skipped.
        String ip   = getIp(player);

        // Run async so network calls don't block the tick thread; what they decide runs on it
        new Thread(() -> {
            // Checks run in a fixed order: premium bypass, proxy check, premium-name marking, then
            // the account lookup. The first two can end the flow early with return.
            try {
                // Premium bypass (only when the connection carries the Mojang profile UUID)
                if (config.premiumBypassAuth && http != null) {
                    // Both calls must pass: the name must have a Mojang profile, and that profile
                    // id must equal this connection's UUID, so a cracked client using a premium
                    // name falls through.
                    if (isMojangPremium(name) && hasMojangUuid(player, name)) {
                        server.execute(() -> setState(player, State.AUTHENTICATED));
                        LOGGER.info("[Solrolor] " + name + " is premium - bypassing auth.");
                        return;
                    }
                }

                // Proxy/VPN check
                if (config.proxyCheckEnabled && http != null && !ip.isBlank()) {
                    if (isProxy(ip)) {
                        server.execute(() -> {
                            kick(player, "§cVPN/Proxy-Verbindungen sind nicht erlaubt.");
                            setState(player, State.BLOCKED);
                        });
                        return;
                    }
                }

                // Premium name handling - rename to _cracked
                if (config.blockPremiumNamesInOfflineMode && http != null) {
                    // Runs on this worker thread; it only changes the displayed name, and the
                    // account lookup below still uses the original name.
                    handlePremiumName(player, name);
                }

                // Database keys are lowercased names, matching register and login.
                PlayerData data = db.get(name.toLowerCase());
                server.execute(() -> {
                    if (data == null) {
                        setState(player, State.NEED_REGISTER);
                        sendMessage(player, config.registerPromptMessage);
                    } else {
                        // A known IP skips the password prompt: authenticate is called straight
                        // away and re-saves the record.
                        if (data.isTrustedIp(ip)) {
                            authenticate(player, data);
                        } else {
                            setState(player, State.NEED_LOGIN);
                            sendMessage(player, config.loginPromptMessage);
                        }
                    }
                });
            } catch (Exception e) {
                // Any exception in the checks leaves the player at the password prompt, not
                // authenticated.
                LOGGER.warning("[Solrolor] Error during login check for " + name + ": " + e.getMessage());
                server.execute(() -> {
                    setState(player, State.NEED_LOGIN);
                    sendMessage(player, config.loginPromptMessage);
                });
            }
        }, "Solrolor-Login-" + name).start();
    }

    public void onPlayerQuit(ServerGamePacketListenerImpl handler, MinecraftServer server) {
        ServerPlayer player = handler.getPlayer();
        // States and timers are dropped so a reconnect starts fresh in CHECKING; attempts is kept
        // on purpose.
        UUID id = player.getUUID();
        states.remove(id);
        joinTime.remove(id);
        lastChatSuggestion.remove(id);
        joinPositions.remove(id);
    }

    // ── Server tick (auto-kick, session timeout, freeze) ───────────────────

    public void tick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // The state is read once per player per tick, so a session that expires below is first
            // frozen on the next tick.
            State s = getState(player);

            // Auto-kick timeout
            if (config.autoKickSeconds > 0
                    && (s == State.NEED_LOGIN || s == State.NEED_REGISTER || s == State.CHECKING)) {
                Long joined = joinTime.get(player.getUUID());
                // Example with autoKickSeconds 60: joined at 10,000 ms, so at now 70,001 ms the
                // gap is 60,001 > 60,000 and the player is kicked.
                if (joined != null && now - joined > config.autoKickSeconds * 1000L) {
                    kick(player, "§cDu wurdest gekickt, da du dich nicht rechtzeitig angemeldet hast.");
                    LOGGER.info("[Solrolor] " + player.getName().getString() + " auto-kicked.");
                    // A kicked player skips the session and freeze checks for this tick.
                    continue;
                }
            }

            // Session timeout
            if (config.sessionTimeoutMinutes > 0
                    && s == State.AUTHENTICATED) {
                Long joined = joinTime.get(player.getUUID());
                // Measured from joinTime, which authenticate resets, so with 30 minutes the
                // session ends 1,800,000 ms after the last successful login or trusted-IP entry.
                if (joined != null && now - joined > config.sessionTimeoutMinutes * 60_000L) {
                    setState(player, State.NEED_LOGIN);
                    // Restart the login window so the auto-kick doesn't fire right away
                    joinTime.put(player.getUUID(), now);
                    // Hold the player where it stands, not where it joined
                    joinPositions.put(player.getUUID(), new double[]{player.getX(), player.getY(), player.getZ()});
                    sendMessage(player, "§cDeine Session ist abgelaufen. Bitte melde dich erneut an.");
                    sendMessage(player, "§e/login <passwort>");
                }
            }

            // Freeze player if not authenticated
            if (s == State.NEED_LOGIN || s == State.NEED_REGISTER || s == State.CHECKING) {
                double[] pos = joinPositions.get(player.getUUID());
                if (pos != null) {
                    // Teleport back if moved
                    if (Math.abs(player.getX() - pos[0]) > 0.1
                            || Math.abs(player.getY() - pos[1]) > 0.1
                            || Math.abs(player.getZ() - pos[2]) > 0.1) {
                        // Sets the raw server-side position only, straight to the stored anchor.
                        player.setPosRaw(pos[0], pos[1], pos[2]);
                    }
                }
            }
        }
    }

    // ── Event blockers ─────────────────────────────────────────────────────

    public boolean onBlockBreak(Player player, Level world, BlockPos pos,
                                BlockState state, BlockEntity blockEntity) {
        // True lets the break go ahead; a locked ServerPlayer gets false. Any other Player type is
        // always allowed.
        if (player instanceof ServerPlayer sp) return !isLocked(sp);
        return true;
    }

    public InteractionResult onUseBlock(Player player, Level world, InteractionHand hand,
                                        BlockHitResult hitResult) {
        // FAIL stops the interaction for a locked player; PASS lets other handlers and the default
        // behaviour decide.
        if (player instanceof ServerPlayer sp && isLocked(sp))
            return InteractionResult.FAIL;
        return InteractionResult.PASS;
    }

    public InteractionResult onUseItem(Player player, Level world, InteractionHand hand) {
        if (player instanceof ServerPlayer sp && isLocked(sp))
            return InteractionResult.FAIL;
        return InteractionResult.PASS;
    }

    public InteractionResult onAttackEntity(Player player, Level world, InteractionHand hand,
                                            Entity entity, EntityHitResult hitResult) {
        if (player instanceof ServerPlayer sp && isLocked(sp))
            return InteractionResult.FAIL;
        return InteractionResult.PASS;
    }

    // ── Commands ───────────────────────────────────────────────────────────

    public void onRegisterCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each command passes through to the method of the same name and returns 1 as its success
        // count. getPlayerOrException makes every command player-only, so a console source gets an
        // error.
        dispatcher.register(Commands.literal("register")
                .then(Commands.argument("password", StringArgumentType.word())
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            register(player, StringArgumentType.getString(ctx, "password"));
                            return 1;
                        })));

        dispatcher.register(Commands.literal("login")
                .then(Commands.argument("password", StringArgumentType.word())
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            login(player, StringArgumentType.getString(ctx, "password"));
                            return 1;
                        })));

        dispatcher.register(Commands.literal("unregister")
                .then(Commands.argument("password", StringArgumentType.word())
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            unregister(player, StringArgumentType.getString(ctx, "password"));
                            return 1;
                        })));

        dispatcher.register(Commands.literal("changepassword")
                .then(Commands.argument("old", StringArgumentType.word())
                        .then(Commands.argument("new", StringArgumentType.word())
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    changePassword(player,
                                            StringArgumentType.getString(ctx, "old"),
                                            StringArgumentType.getString(ctx, "new"));
                                    return 1;
                                }))));

        // Admin subcommands require permission level 2 (operator)
        dispatcher.register(Commands.literal("auth")
                .then(Commands.literal("status")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            status(player);
                            return 1;
                        }))
                .then(Commands.literal("help")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            help(player);
                            return 1;
                        }))
                .then(Commands.literal("online")
                        .requires(src -> src.hasPermission(2))
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            onlineList(player);
                            return 1;
                        }))
                .then(Commands.literal("kick")
                        .requires(src -> src.hasPermission(2))
                        .then(Commands.argument("target", StringArgumentType.word())
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    kickPlayer(player,
                                            StringArgumentType.getString(ctx, "target"));
                                    return 1;
                                })))
                .then(Commands.literal("forceunregister")
                        .requires(src -> src.hasPermission(2))
                        .then(Commands.argument("target", StringArgumentType.word())
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    forceUnregister(player,
                                            StringArgumentType.getString(ctx, "target"));
                                    return 1;
                                }))));
    }

    public void register(ServerPlayer player, String password) {
        // Lowercased so the database key matches the one used on join and in login.
        String name = player.getName().getString().toLowerCase();

        // The checks run in this order, so a blocked player is told about the block before any
        // account or length check.
        if (getState(player) == State.AUTHENTICATED) {
            sendMessage(player, "§cDu bist bereits authentifiziert."); return;
        }
        if (getState(player) == State.BLOCKED) {
            sendMessage(player, "§cDein Konto ist gesperrt."); return;
        }
        if (db.exists(name)) {
            sendMessage(player, "§cDieses Konto existiert bereits. Verwende §6/login <passwort>"); return;
        }
        // Length is counted in Java chars; with minimumPasswordLength 6, "abc12" (5) is refused
        // and "abc123" (6) is accepted.
        if (password.length() < config.minimumPasswordLength) {
            sendMessage(player, "§cDas Passwort muss mindestens " + config.minimumPasswordLength + " Zeichen lang sein."); return;
        }

        String hash = PasswordUtil.hash(password);
        String ip   = getIp(player);
        // The registering IP becomes the first trusted IP, so the next join from the same address
        // skips the password.
        PlayerData data = new PlayerData(name, hash, ip);
        db.save(data);
        // The state is set directly instead of through authenticate, so joinTime stays at the join
        // moment and the session timeout counts from there.
        setState(player, State.AUTHENTICATED);
        sendMessage(player, "§aRegistrierung erfolgreich! Du bist jetzt eingeloggt.");
        LOGGER.info("[Solrolor] " + player.getName().getString() + " registered.");
    }

    public void login(ServerPlayer player, String password) {
        String name  = player.getName().getString().toLowerCase();
        State  state = getState(player);

        if (state == State.AUTHENTICATED) {
            sendMessage(player, "§cDu bist bereits eingeloggt."); return;
        }
        if (state == State.BLOCKED) {
            sendMessage(player, "§cDein Konto ist gesperrt."); return;
        }
        // The existence check gives the "no account" message; the null check below covers a record
        // that exists but cannot be read.
        if (!db.exists(name)) {
            sendMessage(player, "§cKein Konto gefunden. Verwende §6/register <passwort>"); return;
        }

        PlayerData data = db.get(name);
        if (data == null) {
            sendMessage(player, "§cFehler beim Laden des Kontos."); return;
        }

        if (!PasswordUtil.verify(password, data.passwordHash)) {
            // merge counts from 1. With maxPasswordAttempts 3, failures leave 2, then 1, then 0
            // attempts; at 0 the player is blocked and kicked, and a rejoin is then refused
            // because attempts still holds 3.
            int att = attempts.merge(player.getUUID(), 1, Integer::sum);
            int remaining = config.maxPasswordAttempts - att;
            if (remaining <= 0) {
                setState(player, State.BLOCKED);
                kick(player, "§cZu viele fehlgeschlagene Anmeldeversuche.");
                LOGGER.warning("[Solrolor] " + player.getName().getString() + " blocked after " + att + " failed attempts.");
            } else {
                sendMessage(player, "§cFalsches Passwort. " + remaining + " Versuch(e) übrig.");
            }
            return;
        }

        String ip = getIp(player);
        // The IP is trusted only after a correct password; authenticate then clears attempts and
        // restarts joinTime, which starts a new session window.
        data.addTrustedIp(ip);
        db.save(data);
        authenticate(player, data);
        sendMessage(player, "§aErfolgreich eingeloggt!");
        LOGGER.info("[Solrolor] " + player.getName().getString() + " logged in.");
    }

    // Password change
    public void changePassword(ServerPlayer player, String oldPassword, String newPassword) {
        // Needs an authenticated session and the old password; only the new password is checked
        // for length.
        if (getState(player) != State.AUTHENTICATED) {
            sendMessage(player, "§cDu musst zuerst eingeloggt sein."); return;
        }
        String name = player.getName().getString().toLowerCase();
        PlayerData data = db.get(name);
        if (data == null) { sendMessage(player, "§cKein Konto gefunden."); return; }
        if (!PasswordUtil.verify(oldPassword, data.passwordHash)) {
            sendMessage(player, "§cAltes Passwort ist falsch."); return;
        }
        if (newPassword.length() < config.minimumPasswordLength) {
            sendMessage(player, "§cNeues Passwort muss mindestens " + config.minimumPasswordLength + " Zeichen lang sein."); return;
        }
        // Only the hash changes, so the trusted IPs stay valid and still skip the login prompt.
        data.passwordHash = PasswordUtil.hash(newPassword);
        db.save(data);
        sendMessage(player, "§aPasswort erfolgreich geaendert!");
        LOGGER.info("[Solrolor] " + player.getName().getString() + " changed password.");
    }

    // Self-unregister
    public void unregister(ServerPlayer player, String password) {
        if (getState(player) != State.AUTHENTICATED) {
            sendMessage(player, "§cDu musst eingeloggt sein."); return;
        }
        String name = player.getName().getString().toLowerCase();
        PlayerData data = db.get(name);
        if (data == null) { sendMessage(player, "§cKein Konto gefunden."); return; }
        if (!PasswordUtil.verify(password, data.passwordHash)) {
            sendMessage(player, "§cFalsches Passwort."); return;
        }
        // The record is deleted at once, and the player stays online but locked until they
        // register again.
        db.remove(name);
        setState(player, State.NEED_REGISTER);
        joinTime.put(player.getUUID(), System.currentTimeMillis()); // the auto-kick counts from now
        sendMessage(player, "§aKonto erfolgreich geloescht.");
        LOGGER.info("[Solrolor] " + player.getName().getString() + " unregistered.");
    }

    public void status(ServerPlayer player) {
        State state = getState(player);
        long  joined = joinTime.getOrDefault(player.getUUID(), 0L);
        // Whole seconds since joinTime, such as 95,400 ms giving 95s; 0 if there is no entry.
        long  elapsed = joined > 0 ? (System.currentTimeMillis() - joined) / 1000 : 0;
        sendMessage(player, "§6Auth-Status: §e" + state.name());
        sendMessage(player, "§6Sitzung: §e" + elapsed + "s");
    }

    public void help(ServerPlayer player) {
        sendMessage(player, "§6§l--- Solrolor Befehle ---");
        sendMessage(player, "§e/register <passwort> §7- Konto erstellen");
        sendMessage(player, "§e/login <passwort> §7- Anmelden");
        sendMessage(player, "§e/changepassword <alt> <neu> §7- Passwort aendern");
        sendMessage(player, "§e/unregister <passwort> §7- Konto loeschen");
        sendMessage(player, "§e/auth status §7- Status anzeigen");
        sendMessage(player, "§e/auth help §7- Diese Hilfe");
    }

    // ── Admin commands ─────────────────────────────────────────────────────

    // /auth online
    public void onlineList(ServerPlayer admin) {
        // Players fall into three groups; CHECKING, NEED_LOGIN and NEED_REGISTER all count as not
        // logged in.
        List<String> authenticated = new ArrayList<>();
        List<String> unauthenticated = new ArrayList<>();
        List<String> blocked = new ArrayList<>();

        // Uses the server stored by start, not a parameter, so start must have run.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            State s = getState(p);
            String n = p.getName().getString();
            switch (s) {
                case AUTHENTICATED -> authenticated.add(n);
                case BLOCKED       -> blocked.add(n);
                default            -> unauthenticated.add(n);
            }
        }

        sendMessage(admin, "§6§l--- Online Spieler ---");
        sendMessage(admin, "§aEingeloggt (" + authenticated.size() + "): §e" + String.join(", ", authenticated));
        sendMessage(admin, "§cGesperrt (" + blocked.size() + "): §e" + String.join(", ", blocked));
        sendMessage(admin, "§7Nicht eingeloggt (" + unauthenticated.size() + "): §e" + String.join(", ", unauthenticated));
    }

    // /auth kick <spieler>
    public void kickPlayer(ServerPlayer admin, String targetName) {
        // The lookup needs the player's exact online name, while forceUnregister lowercases the
        // name for the database.
        ServerPlayer target = server.getPlayerList().getPlayerByName(targetName);
        if (target == null) {
            sendMessage(admin, "§cSpieler §e" + targetName + " §cnicht gefunden."); return;
        }
        // Only disconnects the player; the account and auth state are left unchanged.
        kick(target, "§cVon einem Admin gekickt.");
        sendMessage(admin, "§aSpieler §e" + targetName + " §agekickt.");
    }

    // /auth forceunregister <spieler>
    public void forceUnregister(ServerPlayer admin, String targetName) {
        // The account is matched case-insensitively through the lowercased key, while the online
        // player is looked up by the name as typed.
        String name = targetName.toLowerCase();
        if (!db.exists(name)) {
            sendMessage(admin, "§cKein Konto fuer §e" + targetName + " §cgefunden."); return;
        }
        db.remove(name);
        sendMessage(admin, "§aKonto fuer §e" + targetName + " §ageloescht.");
        LOGGER.info("[Solrolor] Admin " + admin.getName().getString() + " force-unregistered " + targetName);

        ServerPlayer target = server.getPlayerList().getPlayerByName(targetName);
        if (target != null) {
            // An online target is locked again with a fresh auto-kick window, and its session ends
            // right away.
            setState(target, State.NEED_REGISTER);
            joinTime.put(target.getUUID(), System.currentTimeMillis()); // the auto-kick counts from now
            sendMessage(target, "§cDein Konto wurde von einem Admin geloescht.");
        }
    }

    // ── Authentication logic ───────────────────────────────────────────────

    private void authenticate(ServerPlayer player, PlayerData data) {
        // Shared by login and the trusted-IP path on join: it unlocks, clears failed attempts,
        // restarts the session clock and saves the current IP as trusted.
        setState(player, State.AUTHENTICATED);
        attempts.remove(player.getUUID());
        joinTime.put(player.getUUID(), System.currentTimeMillis());

        // Remember the current IP as trusted
        String ip = getIp(player);
        data.addTrustedIp(ip);
        db.save(data);
    }

    // ── Premium auto-bypass ────────────────────────────────────────────────

    private boolean isMojangPremium(String name) {
        // Cached answers, true or false, are returned without a request; a request that throws
        // returns false and is not cached.
        Boolean cached = premiumCache.get(name.toLowerCase());
        if (cached != null) return cached;
        try {
            URI uri = URI.create(config.mojangApiUrl + name);
            HttpRequest req = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(5)).GET().build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            // Premium means HTTP 200 and a body containing an "id" string field; any other status
            // or body counts as not premium.
            boolean premium = resp.statusCode() == 200 && resp.body().contains("\"id\":\"");
            premiumCache.put(name.toLowerCase(), premium);
            return premium;
        } catch (Exception e) { return false; }
    }

    /**
     * No cache: every call sends a fresh request, and any failure or non-200 response returns
     * false, which denies the bypass.
     */
    private boolean hasMojangUuid(ServerPlayer player, String name) {
        try {
            URI uri = URI.create(config.mojangApiUrl + name);
            HttpRequest req = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(5)).GET().build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) return false;
            String premiumUuid = extractMojangUuid(resp.body());
            // equalsIgnoreCase lets a hex id in either case match UUID.toString's lowercase dashed
            // form.
            return premiumUuid != null && premiumUuid.equalsIgnoreCase(player.getUUID().toString());
        } catch (Exception e) { return false; }
    }

    // ── Proxy/VPN detection ────────────────────────────────────────────────

    private boolean isProxy(String ip) {
        // Without an API key or client, every IP passes as not a proxy, and request errors also
        // count as not a proxy.
        if (config.proxyCheckApiKey.isBlank() || http == null) return false;
        try {
            // The IP goes into the path, followed by the key and the vpn, risk and asn flags as
            // query parameters.
            String url = config.proxyCheckUrl + ip + "?key=" + config.proxyCheckApiKey + "&vpn=1&risk=1&asn=1";
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(4)).GET().build();
            String body = http.send(req, HttpResponse.BodyHandlers.ofString()).body();
            // Only a literal "proxy":"yes" in the body blocks the player; any other answer lets
            // them through.
            return body.contains("\"proxy\":\"yes\"");
        } catch (Exception e) { return false; }
    }

    // ── Premium name handling (Offline Mode) ───────────────────────────────

    private void handlePremiumName(ServerPlayer player, String originalName) {
        try {
            URI uri = URI.create(config.mojangApiUrl + originalName);
            HttpRequest req = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(5)).GET().build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());

            // A non-200 response means no premium profile with this name, so nothing is changed.
            if (resp.statusCode() != 200) return;

            // Extract UUID from response: {"id":"...", "name":"..."}
            String premiumUuid = extractMojangUuid(resp.body());
            if (premiumUuid == null) return;

            // Show cracked player as name_cracked, on the server thread
            String newName = originalName + "_cracked";
            // Entity changes are run on the server thread, because this method runs on the login
            // worker thread.
            server.execute(() -> {
                player.setCustomName(Component.literal(newName));
                player.setCustomNameVisible(true);
            });
            LOGGER.info("[Solrolor] " + originalName + " renamed to " + newName + " (premium name conflict)");
        } catch (Exception e) {
            LOGGER.warning("[Solrolor] Premium name check failed for " + originalName + ": " + e.getMessage());
        }
    }

    /**
     * Turns the compact 32-character id into the dashed 8-4-4-4-12 form by splitting at 8, 12, 16
     * and 20; any other length gives null.
     */
    private static String extractMojangUuid(String json) {
        // Simple JSON parsing for {"id":"...", "name":"..."}
        String raw = extractJsonString(json, "\"id\":\"");
        if (raw != null && raw.length() == 32) {
            return raw.substring(0, 8) + "-" + raw.substring(8, 12) + "-"
                    + raw.substring(12, 16) + "-" + raw.substring(16, 20) + "-"
                    + raw.substring(20);
        }
        return null;
    }

    /**
     * Returns the text between the end of searchKey and the next double quote. For
     * {"id":"abc","name":"x"} with key "id":" it returns abc; a missing key or closing quote gives
     * null.
     */
    private static String extractJsonString(String json, String searchKey) {
        int start = json.indexOf(searchKey);
        if (start < 0) return null;
        start += searchKey.length();
        int end = json.indexOf('"', start);
        if (end < 0) return null;
        return json.substring(start, end);
    }

    // ── Public helper ──────────────────────────────────────────────────────

    public boolean isLocked(ServerPlayer player) {
        // The three states before a login decision count as locked; AUTHENTICATED and BLOCKED do
        // not, so the blockers do not apply to BLOCKED.
        State s = getState(player);
        return s == State.NEED_LOGIN || s == State.NEED_REGISTER || s == State.CHECKING;
    }

    private State getState(ServerPlayer player) {
        return states.getOrDefault(player.getUUID(), State.CHECKING);
    }

    private void setState(ServerPlayer player, State state) {
        states.put(player.getUUID(), state);
    }

    private void sendMessage(ServerPlayer player, String msg) {
        // A player without a connection gets no message instead of the call being attempted.
        if (player.connection != null) {
            player.sendSystemMessage(Component.literal(msg));
        }
    }

    private void kick(ServerPlayer player, String reason) {
        if (player.connection != null) {
            player.connection.disconnect(Component.literal(reason));
        }
    }

    private static String getIp(ServerPlayer player) {
        // An empty string, not null, so callers can call isBlank or save the value without a null
        // check.
        if (player.connection == null || player.connection.getRemoteAddress() == null) return "";
        SocketAddress addr = player.connection.getRemoteAddress();
        // The numeric address text; any other address type also gives an empty string.
        if (addr instanceof InetSocketAddress inet) return inet.getAddress().getHostAddress();
        return "";
    }
}
