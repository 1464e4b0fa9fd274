/*
 * Checks PlayerDatabase and PasswordUtil together on a fresh temporary folder. One database
 * instance saves an account, and a second instance reads it back by a differently cased name, with
 * its trusted addresses and a hash that verifies; removal is then seen by a third instance through
 * the file. The hashing test checks that hashes are salted, that a wrong password fails, and that
 * a bare password string is not accepted as a hash.
 */
package com.solrolor.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerDatabaseTest {
    private static final Logger LOG = Logger.getLogger("PlayerDatabaseTest");

    @TempDir
    File folder;

    @Test
    void accountsOutliveARestartAndCanBeRemoved() throws Exception {
        PlayerData alice = new PlayerData("Alice", PasswordUtil.hash("geheim123"), "10.0.0.1");
        // The address passed to the constructor comes first, so the read-back array is the two
        // addresses in this order.
        alice.addTrustedIp("10.0.0.2");
        new PlayerDatabase(folder, LOG).save(alice);

        PlayerDatabase reopened = new PlayerDatabase(folder, LOG);
        // "ALICE" finds the account saved as "Alice" because keys are lower-cased.
        PlayerData read = reopened.get("ALICE");
        assertArrayEquals(new String[]{"10.0.0.1", "10.0.0.2"}, read.trustedIps);
        assertTrue(PasswordUtil.verify("geheim123", read.passwordHash));

        reopened.remove("Alice");
        // A fresh instance reads the rewritten file, which shows that remove reached the disk and
        // not only the map.
        assertFalse(new PlayerDatabase(folder, LOG).exists("alice"));
        assertNull(reopened.get("alice"));
    }

    @Test
    void passwordsAreSaltedHashes() {
        String hash = PasswordUtil.hash("geheim123");
        // The plain password never appears inside the stored string.
        assertFalse(hash.contains("geheim123"));
        // Each call draws a new salt, so hashing the same password twice gives different strings.
        assertFalse(hash.equals(PasswordUtil.hash("geheim123")));
        assertTrue(PasswordUtil.verify("geheim123", hash));
        assertFalse(PasswordUtil.verify("geheim124", hash));
        // A string without the four pbkdf2 fields is rejected rather than compared as plain text.
        assertFalse(PasswordUtil.verify("geheim123", "geheim123"));
    }
}
