package com.solrolor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.BukkitHost;
import standin.Host;
import standin.WebServices;

/** The Bukkit plugin, loaded from its plugin.yml by the Bukkit server stand-in. */
class BukkitSolrolorTest extends HostTest {
    @Override
    Path data() {
        // The folder where settings() writes solrolor.properties for this host.
        return Path.of("plugins", "Solrolor");
    }

    @Override
    Host newHost() throws Exception {
        // false starts the host without the permission-group integration.
        // luckPermsGroupOnRegisterAndLogin passes true to turn it on.
        return new BukkitHost(false);
    }

    @Test
    void failedStartDisablesThePlugin() throws Exception {
        settings(data());
        Files.delete(data().resolve("solrolor.properties"));
        // A directory in place of the settings file makes loading fail, so the plugin is never
        // enabled and /auth ends in "Unknown command".
        Files.createDirectory(data().resolve("solrolor.properties"));
        host = newHost();
        host.await("Failed to enable Solrolor");
        assertTrue(exec("join Alice", "say Alice /auth status").contains("Unknown command"));
    }

    @Test
    void joinCheck() throws Exception {
        start();
        host.exec("join Alice");
        host.await("Alice < §eRegistriere dich mit §6/register <passwort>");
        host.await("Alice title: §6§lSolrolor / §eRegistriere dich");
        // After registering, a rejoin from the same default address is authenticated without
        // /login.
        exec("say Alice /register geheim123", "quit Alice", "join Alice");
        poll("say Alice /auth status", "AUTHENTICATED");
        exec("quit Alice", "join Alice 10.1.1.1");
        host.await("Alice < §eMelde dich an mit §6/login <passwort>");
        host.await("Alice title: §6§lSolrolor / §eBitte einloggen");
        host.stop();

        // With enabled=false, a player who has no account at all is still reported as
        // AUTHENTICATED.
        start("enabled=false");
        assertTrue(exec("join Bob", "say Bob /auth status").contains("AUTHENTICATED"));
    }

    @Test
    void registerAndLogin() throws Exception {
        start("maxPasswordAttempts=2");
        host.exec("join Alice");
        host.await("Registriere dich");
        // "kurz" has 4 characters, below the minimum of 6 that the message names.
        assertTrue(exec("say Alice /register kurz").contains("mindestens 6 Zeichen"));
        // The /auth register form gives the same result as /register, and a second registration is
        // refused as already authenticated.
        assertTrue(exec("say Alice /auth register geheim123").contains("Registrierung erfolgreich"));
        assertTrue(exec("say Alice /register geheim123").contains("bereits authentifiziert"));

        exec("quit Alice", "join Alice 10.1.1.1");
        host.await("Melde dich an");
        // With maxPasswordAttempts=2, one wrong password leaves one attempt, which the message
        // reports.
        assertTrue(exec("say Alice /login falsch123").contains("1 Versuch(e) übrig"));
        assertTrue(exec("say Alice /auth login geheim123").contains("Erfolgreich eingeloggt!"));
        exec("quit Alice", "join Alice 10.1.1.1");
        poll("say Alice /auth status", "AUTHENTICATED");

        exec("quit Alice", "join Alice 10.2.2.2");
        host.await("Melde dich an");
        // Two wrong passwords at limit 2 kick the player. The next join from the same address is
        // kicked at once because the account is blocked.
        String out = exec("say Alice /login falsch123", "say Alice /login falsch123");
        assertTrue(out.contains("Alice kicked: §cZu viele fehlgeschlagene Anmeldeversuche."), out);
        host.exec("join Alice 10.2.2.2");
        host.await("Alice kicked: §cDein Konto ist gesperrt.");
    }

    @Test
    void changePasswordAndUnregister() throws Exception {
        start();
        host.exec("join Bob");
        host.await("Registriere dich");
        // This player has no account, so changepassword asks for a login first.
        assertTrue(exec("say Bob /changepassword geheim123 neuespw1").contains("zuerst eingeloggt"));
        exec("quit Bob");
        register("Alice");
        assertTrue(exec("say Alice /changepassword falsch123 neuespw1").contains("Altes Passwort ist falsch"));
        assertTrue(exec("say Alice /changepassword geheim123 neu").contains("mindestens 6 Zeichen"));
        assertTrue(exec("say Alice /auth changepassword geheim123 neuespw1").contains("erfolgreich geaendert"));
        // Once the password has changed, the old one is refused by unregister.
        assertTrue(exec("say Alice /unregister geheim123").contains("Falsches Passwort"));
        assertTrue(exec("say Alice /auth unregister neuespw1").contains("Konto erfolgreich geloescht"));
        // After unregistering the player is no longer logged in, and the name can be registered
        // again.
        assertTrue(exec("say Alice /unregister neuespw1").contains("Du musst eingeloggt sein"));
        assertTrue(exec("say Alice /register neuespw2").contains("Registrierung erfolgreich"));
    }

    @Test
    void statusHelpAndUsage() throws Exception {
        start();
        host.exec("join Alice");
        host.await("Registriere dich");
        String status = exec("say Alice /auth status");
        // NEED_REGISTER is the state before registering, and the status also shows the auto-kick
        // countdown.
        assertTrue(status.contains("NEED_REGISTER") && status.contains("Auto-Kick in"), status);
        String help = exec("say Alice /auth");
        assertTrue(help.contains("/auth help") && !help.contains("Admin Befehle"), help);
        // The admin section of the help appears only after op.
        assertTrue(exec("op Alice", "say Alice /auth help").contains("Admin Befehle"));
        // Each command is missing an argument, so each answers with its usage line.
        String usage = exec("say Alice /login", "say Alice /changepassword alt", "say Alice /auth kick",
                "say Alice /auth changepassword alt");
        assertTrue(usage.contains("Benutzung: /login <passwort>") && usage.contains("Benutzung: /changepassword <altes> <neues>")
                && usage.contains("Benutzung: /auth kick <spieler>") && usage.contains("Benutzung: /auth changepassword"), usage);
    }

    @Test
    void adminCommandsNeedThePermission() throws Exception {
        start();
        register("Bob");
        register("Alice");
        String refused = exec("say Alice /auth online", "say Alice /auth kick Bob", "say Alice /auth forceunregister Bob",
                "say Alice /auth reload");
        // split with limit -1 keeps trailing empty parts, so 5 parts means exactly four refusals,
        // one per admin command. The missing "neu geladen" shows that reload did not run.
        assertTrue(refused.split("Keine Berechtigung", -1).length == 5 && !refused.contains("neu geladen"), refused);

        exec("op Alice");
        assertTrue(exec("say Alice /auth online").contains("Eingeloggt (2): §eBob, Alice"));
        String removed = exec("say Alice /auth forceunregister Bob");
        // Force-unregistering deletes the account and notifies the online player, who then counts
        // as not logged in.
        assertTrue(removed.contains("Konto fuer §eBob §ageloescht") && removed.contains("Bob < §cDein Konto wurde"), removed);
        assertTrue(exec("say Alice /auth online").contains("Nicht eingeloggt (1): §eBob"));
        assertTrue(exec("say Alice /auth kick Bob").contains("Bob kicked: §cVon einem Admin gekickt."));
        // Once kicked, the player is offline, so a second kick reports "nicht gefunden". The
        // account is already gone, so forceunregister reports that there is none.
        assertTrue(exec("say Alice /auth kick Bob").contains("nicht gefunden"));
        assertTrue(exec("say Alice /auth forceunregister Bob").contains("Kein Konto fuer"));
        assertTrue(exec("say Alice /auth reload").contains("Config neu geladen."));
    }

    @Test
    void tabCompletion() throws Exception {
        start();
        register("Bob");
        // Without op, tab completion offers only the six player subcommands. "c" narrows the list
        // to changepassword.
        assertTrue(exec("tab Bob /auth ").contains("[register, login, changepassword, unregister, status, help]"));
        assertTrue(exec("tab Bob /auth c").contains("[changepassword]"));
        exec("op Bob");
        // With op, the list also ends with the admin subcommands forceunregister and reload.
        assertTrue(exec("tab Bob /auth ").contains("forceunregister, reload]"));
        // The lower-case "b" still completes to the online name Bob.
        assertTrue(exec("tab Bob /auth kick b").contains("[Bob]"));
        // For password arguments, completion offers a placeholder hint instead of values.
        assertTrue(exec("tab Bob /auth changepassword alt ").contains("[<neues passwort>]"));
        assertTrue(exec("tab Bob /login ").contains("[<passwort>]"));
        assertTrue(exec("tab Bob /changepassword ").contains("[<altes passwort>]"));
    }

    @Test
    void lockedPlayerCannotActAndChatIsHidden() throws Exception {
        start();
        host.exec("join Alice");
        host.await("Registriere dich");
        String locked = exec("move Alice 5 64 5", "break Alice", "use Alice", "attack Alice Zombie", "say Alice geheim123",
                "say Alice geheim123");
        // All four actions are cancelled, and neither chat line appears as a public "<Alice>"
        // message because hidePasswordInChat is on by default.
        assertTrue(locked.contains("move: cancelled") && locked.contains("break: cancelled") && locked.contains("use: cancelled")
                && locked.contains("attack Zombie: cancelled") && !locked.contains("<Alice>"), locked);
        // Two chat lines produce the register hint only once, since its first and last positions
        // in the output are the same.
        assertTrue(locked.indexOf("Tipp: §e/register") == locked.lastIndexOf("Tipp: §e/register"), locked);
        String free = exec("say Alice /register geheim123", "move Alice 5 64 5", "break Alice", "say Alice hallo");
        // After registering, the same actions go ahead and chat is shown.
        assertTrue(free.contains("move: went ahead") && free.contains("break: went ahead") && free.contains("<Alice> hallo"), free);
        host.stop();

        // With hiding off the message is public, and with chatSuggestionDelay=0 each of the two
        // messages gets the hint, so "Tipp" appears at two positions.
        start("hidePasswordInChat=false", "chatSuggestionDelay=0");
        host.exec("join Bob");
        host.await("Registriere dich");
        String chat = exec("say Bob hallo", "say Bob hallo");
        assertTrue(chat.contains("<Bob> hallo") && chat.indexOf("Tipp") != chat.lastIndexOf("Tipp"), chat);
    }

    @Test
    void autoKickAfterTheLoginWindow() throws Exception {
        // autoKickSeconds=1 kicks the unregistered player after about a second, while the
        // registered player stays online.
        start("autoKickSeconds=1");
        register("Bob");
        host.exec("join Alice");
        host.await("Alice kicked: §cDu wurdest gekickt, da du dich nicht rechtzeitig angemeldet hast.");
        assertTrue(exec("list").contains("1 player(s) online\nBob"));
    }

    @Test
    void premiumBypassProxyCheckAndPremiumNames() throws Exception {
        // proxyCheckApiKey=test turns on the address check against the web service started by
        // HostTest. blockPremiumNamesInOfflineMode=true handles joins that use the premium name
        // without its profile UUID.
        start("proxyCheckApiKey=test", "blockPremiumNamesInOfflineMode=true");
        // Joining with the UUID that the web service lists for this name skips authentication.
        host.exec("join Notch 127.0.0.1 " + NOTCH);
        host.await("Notch is premium - bypassing auth.");
        poll("say Notch /auth status", "AUTHENTICATED");
        // The same name with a different UUID is treated as an ordinary player and must register.
        exec("quit Notch", "join Notch 127.0.0.1 " + OTHER_V4);
        host.await("Notch < §eRegistriere dich");
        // With no UUID, the premium name is renamed with a _cracked suffix, which shows as both
        // display name and list name.
        exec("quit Notch", "join Notch");
        host.await("Notch renamed to Notch_cracked");
        poll("list", "Notch (display name Notch_cracked, list name Notch_cracked)");
        host.exec("join Eve 10.0.0.66");
        host.await("Eve kicked: §cVPN/Proxy-Verbindungen sind nicht erlaubt.");
        host.exec("join Mallory 10.0.0.77");
        host.await("Mallory kicked: §cVPN/Proxy-Verbindungen sind nicht erlaubt.");
        host.exec("join Carl 10.0.0.88");
        host.await("Carl < §eRegistriere dich");
    }

    @Test
    void failClosedKicksWhenTheProxyCheckFails() throws Exception {
        HttpServer stopped = WebServices.start(0, Path.of("none"), Path.of("none"));
        // Starting and then stopping a server leaves a port with nothing listening, so the address
        // check cannot reach its service.
        stopped.stop(0);
        // failClosedOnProxyError=true turns that unreachable service into the same kick that a
        // listed proxy gets.
        start("proxyCheckApiKey=test", "failClosedOnProxyError=true",
                "proxyCheckUrl=http://127.0.0.1:" + stopped.getAddress().getPort() + "/v2/");
        host.exec("join Alice");
        host.await("Alice kicked: §cVPN/Proxy-Verbindungen sind nicht erlaubt.");
    }

    @Test
    void luckPermsGroupOnRegisterAndLogin() throws Exception {
        start();
        register("Bob");
        host.stop();

        // Assigning host directly, without start(), keeps the data folder, so the account
        // registered before the restart still exists.
        host = new BukkitHost(true);
        host.await("LuckPerms integration active.");
        register("Alice");
        assertTrue(exec("groups Alice").contains("Alice groups: [group.authenticated]"));
        host.exec("join Bob 10.1.1.1");
        host.await("Melde dich an");
        // The existing account gets the group only after a successful login, not on join.
        assertFalse(exec("groups Bob").contains("group.authenticated"));
        exec("say Bob /login geheim123");
        assertTrue(exec("groups Bob").contains("Bob groups: [group.authenticated]"));
    }
}
