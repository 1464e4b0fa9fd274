/*
 * Holds all accounts in a HashMap that the constructor fills from players.json, keyed by
 * name.toLowerCase(), so get("ALICE") finds the account saved as "Alice". Each save and remove
 * changes the map and then rewrites the whole file from it, and close writes it once more. The
 * public methods are synchronized on the instance, so map access and file writes from different
 * threads happen one at a time.
 */
package com.solrolor.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Player accounts, kept as JSON in one file in the data folder, keyed by the lower-case name.
 * The file is written on each save and remove, and read back at the next start.
 */
public final class PlayerDatabase {
    private static final String FILE_NAME = "players.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private final Logger log;
    private final Map<String, PlayerData> players = new HashMap<>();

    public PlayerDatabase(File dataFolder, Logger log) throws IOException {
        this.file = dataFolder.toPath().resolve(FILE_NAME);
        this.log = log;
        // The folder is created before any write, and an existing folder is not an error.
        Files.createDirectories(dataFolder.toPath());
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // The TypeToken keeps the generic map type, so the values come back as PlayerData
                // objects.
                Map<String, PlayerData> stored = GSON.fromJson(in, new TypeToken<Map<String, PlayerData>>() { }.getType());
                // Gson returns null for an empty file, which leaves the map empty instead of
                // failing.
                if (stored != null) {
                    players.putAll(stored);
                }
            }
        }
        log.info("[Solrolor] " + players.size() + " account(s) loaded.");
    }

    public synchronized PlayerData get(String name) {
        return players.get(name.toLowerCase());
    }

    public synchronized boolean exists(String name) {
        return players.containsKey(name.toLowerCase());
    }

    public synchronized void save(PlayerData data) {
        // The key comes from data.name, so saving the same name in another letter case replaces
        // the existing entry.
        players.put(data.name.toLowerCase(), data);
        write();
    }

    public synchronized void remove(String name) {
        players.remove(name.toLowerCase());
        write();
    }

    public synchronized void close() {
        write();
    }

    private void write() {
        // newBufferedWriter truncates and rewrites the file each time. On an IOException the
        // change stays in the map and is only logged, so the file catches up at the next
        // successful write.
        try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(players, out);
        } catch (IOException e) {
            log.severe("[Solrolor] Could not write " + file + ": " + e.getMessage());
        }
    }
}
