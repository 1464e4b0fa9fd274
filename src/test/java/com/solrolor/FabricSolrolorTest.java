/*
 * Runs the shared flows against the Fabric mod, which reads its settings from config/solrolor.
 * Commands here go through a Brigadier dispatcher. A missing argument, or an admin subcommand used
 * by a non-operator, therefore prints "Unknown or incomplete command" instead of a usage or
 * permission message. A locked player's movement shows up as the position after a server tick
 * rather than as a cancelled move. Session expiry and renaming of premium names are checked with
 * the output this host prints.
 */
package com.solrolor;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.FabricHost;
import standin.Host;

/** The Fabric mod, started from its fabric.mod.json by the Fabric server stand-in. */
class FabricSolrolorTest extends HostTest {
    @Override
    Path data() {
        return Path.of("config", "solrolor");
    }

    @Override
    Host newHost() throws Exception {
        return new FabricHost();
    }

    @Test
    void malformedSettingsStopTheStart() throws Exception {
        // A non-number for minimumPasswordLength makes host construction throw
        // IllegalStateException, so the mod does not start.
        settings(data(), "minimumPasswordLength=sechs");
        assertThrows(IllegalStateException.class, this::newHost);
    }

    @Test
    void joinCheck() throws Exception {
        start();
        register("Bob");
        // A rejoin from the same default address needs no login after registering.
        exec("quit Bob", "join Bob");
        poll("say Bob /auth status", "AUTHENTICATED");
        exec("quit Bob", "join Bob 10.1.1.1");
        host.await("Bob < §eMelde dich an mit §6/login <passwort>");
        host.stop();

        start("enabled=false");
        assertTrue(exec("join Bob", "say Bob /auth status").contains("AUTHENTICATED"));
    }

    @Test
    void accountCommands() throws Exception {
        start("maxPasswordAttempts=2");
        host.exec("join Bob");
        host.await("Registriere dich");
        assertTrue(exec("say Bob /register kurz").contains("mindestens 6 Zeichen"));
        // Without its argument, the dispatcher rejects /register before the mod sees it.
        assertTrue(exec("say Bob /register").contains("Unknown or incomplete command"));
        assertTrue(exec("say Bob /register geheim123").contains("Registrierung erfolgreich"));
        assertTrue(exec("say Bob /changepassword falsch123 neuespw1").contains("Altes Passwort ist falsch"));
        assertTrue(exec("say Bob /changepassword geheim123 neuespw1").contains("erfolgreich geaendert"));

        exec("quit Bob", "join Bob 10.1.1.1");
        host.await("Melde dich an");
        // A new address means the player is not logged in yet, so unregister is refused.
        assertTrue(exec("say Bob /unregister neuespw1").contains("Du musst eingeloggt sein"));
        // The pre-change password counts as a failed attempt, which leaves one of the two allowed.
        assertTrue(exec("say Bob /login geheim123").contains("1 Versuch(e) übrig"));
        assertTrue(exec("say Bob /login neuespw1").contains("Erfolgreich eingeloggt!"));
        assertTrue(exec("say Bob /unregister geheim123").contains("Falsches Passwort"));
        assertTrue(exec("say Bob /unregister neuespw1").contains("Konto erfolgreich geloescht"));

        register("Alice");
        exec("quit Alice", "join Alice 10.2.2.2");
        host.await("Melde dich an");
        // Two wrong passwords at limit 2 kick the player, and the next join from that address
        // finds the account blocked.
        exec("say Alice /login falsch123", "say Alice /login falsch123");
        host.await("Alice kicked: §cZu viele fehlgeschlagene Anmeldeversuche.");
        host.exec("join Alice 10.2.2.2");
        host.await("Alice kicked: §cDein Konto ist gesperrt.");
    }

    @Test
    void statusHelpAndOperatorCommands() throws Exception {
        start();
        register("Bob");
        register("Alice");
        String status = exec("say Alice /auth status", "say Alice /auth help");
        assertTrue(status.contains("Auth-Status: §eAUTHENTICATED") && status.contains("/auth help §7- Diese Hilfe"), status);
        String refused = exec("say Alice /auth online", "say Alice /auth kick Bob", "say Alice /auth forceunregister Bob");
        // Four parts means three refusals: without op, the dispatcher skips these children because
        // of their requirement, so each command is unknown.
        assertTrue(refused.split("Unknown or incomplete command", -1).length == 4, refused);

        exec("op Alice");
        assertTrue(exec("say Alice /auth online").contains("Eingeloggt (2): §eBob, Alice"));
        String removed = exec("say Alice /auth forceunregister Bob");
        assertTrue(removed.contains("Konto fuer §eBob §ageloescht") && removed.contains("Bob < §cDein Konto wurde"), removed);
        assertTrue(exec("say Alice /auth forceunregister Bob").contains("Kein Konto fuer"));
        // The kick is awaited as a later output line rather than read from the command's own
        // output.
        host.exec("say Alice /auth kick Bob");
        host.await("Bob kicked: §cVon einem Admin gekickt.");
        assertTrue(exec("say Alice /auth kick Bob").contains("nicht gefunden"));
    }

    @Test
    void lockedPlayerCannotActAndIsHeldInPlace() throws Exception {
        start();
        host.exec("join Bob");
        host.await("Registriere dich");
        String locked = exec("move Bob 5 64 5", "break Bob", "use Bob", "useitem Bob", "attack Bob Zombie");
        // The move to 5 64 5 is undone, so the player is still at 0.0 64.0 0.0 after the tick.
        // Using an item is cancelled as well.
        assertTrue(locked.contains("Bob after the tick at 0.0 64.0 0.0") && locked.contains("break: cancelled")
                && locked.contains("use: cancelled") && locked.contains("useitem: cancelled")
                && locked.contains("attack Zombie: cancelled"), locked);
        String free = exec("say Bob /register geheim123", "move Bob 5 64 5", "break Bob", "use Bob", "useitem Bob",
                "attack Bob Zombie");
        // After registering, the move lands at 5.0 64.0 5.0 and no action is cancelled.
        assertTrue(free.contains("Bob after the tick at 5.0 64.0 5.0") && !free.contains("cancelled"), free);
    }

    @Test
    void sessionTimeoutHoldsThePlayerWhereItStands() throws Exception {
        start("sessionTimeoutMinutes=1");
        register("Bob");
        exec("move Bob 5 64 5");
        // With sessionTimeoutMinutes=1, sleeping 55 seconds and then awaiting the expiry message
        // covers the rest of the minute, so this test runs for about a minute.
        Thread.sleep(55_000);
        host.await("Bob < §cDeine Session ist abgelaufen");
        host.exec("move Bob 9 64 9");
        // The expired session holds the player at 5 64 5, where it stood, so the move to 9 64 9
        // does not stick.
        assertTrue(host.await("Bob after the tick").endsWith("at 5.0 64.0 5.0"));
    }

    @Test
    void autoKickAfterTheLoginWindow() throws Exception {
        start("autoKickSeconds=1");
        register("Bob");
        host.exec("join Alice");
        host.await("Alice kicked: §cDu wurdest gekickt, da du dich nicht rechtzeitig angemeldet hast.");
        assertTrue(exec("list").contains("1 player(s) online\nBob"));
    }

    @Test
    void premiumBypassProxyCheckAndPremiumNames() throws Exception {
        start("proxyCheckApiKey=test", "blockPremiumNamesInOfflineMode=true");
        host.exec("join Notch 127.0.0.1 " + NOTCH);
        host.await("Notch is premium - bypassing auth.");
        // Unlike on Bukkit, a different UUID for the premium name also leads to the _cracked
        // rename.
        exec("quit Notch", "join Notch 127.0.0.1 " + OTHER_V4);
        host.await("Notch renamed to Notch_cracked");
        exec("quit Notch", "join Notch");
        host.await("Notch renamed to Notch_cracked");
        host.await("Notch < §eRegistriere dich");
        // Here the new name shows as a custom name on the player.
        assertTrue(exec("list").contains("Notch (custom name Notch_cracked)"));
        host.exec("join Eve 10.0.0.66");
        host.await("Eve kicked: §cVPN/Proxy-Verbindungen sind nicht erlaubt.");
    }
}
