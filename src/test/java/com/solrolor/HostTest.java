package com.solrolor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.WebServices;

/**
 * What the Bukkit and Fabric tests share: the Mojang and proxycheck.io stand-in, with Notch's profile
 * and two proxies listed, and a server stand-in, stopped after each test.
 */
abstract class HostTest {
    /**
     * Listed in the profiles file that startWeb writes, under the name Notch.
     */
    static final String NOTCH = "069a79f4-44e9-4726-a5be-fca90e38aaf5";
    /**
     * A version-4 UUID that the profiles file does not list.
     */
    static final String OTHER_V4 = "00000000-0000-4000-8000-000000000001";
    static HttpServer web;
    Host host;

    @BeforeAll
    static void startWeb(@TempDir Path dir) throws IOException {
        Files.writeString(dir.resolve("profiles"), "Notch " + NOTCH + "\n");
        Files.writeString(dir.resolve("proxies"), "10.0.0.66 yes 10\n10.0.0.77 no 95\n");
        // Port 0 lets the system pick a free port; settings reads the chosen one back from
        // web.getAddress().
        web = WebServices.start(0, dir.resolve("profiles"), dir.resolve("proxies"));
    }

    @AfterAll
    static void stopWeb() {
        web.stop(0);
    }

    @AfterEach
    void stopHost() throws Exception {
        // Null when the test never started a host or newHost threw.
        if (host != null) {
            host.stop();
        }
    }

    /** The folder of solrolor.properties. */
    abstract Path data();

    abstract Host newHost() throws Exception;

    void start(String... settings) throws Exception {
        // The settings go to disk first, so the new host starts with them.
        settings(data(), settings);
        host = newHost();
    }

    void register(String name) throws Exception {
        host.exec("join " + name);
        // Waits for the greeting, so the join is done before /register is sent.
        host.await(name + " < §eRegistriere dich");
        assertTrue(exec("say " + name + " /register geheim123").contains("Registrierung erfolgreich"));
    }

    @Test
    void startWritesTheDefaults() throws Exception {
        settings(data());
        // Leaves the folder empty, so the host must write the defaults itself.
        Files.delete(data().resolve("solrolor.properties"));
        host = newHost();
        host.await("AuthService started");
        assertTrue(Files.readString(data().resolve("solrolor.properties")).contains("autoKickSeconds=120"));
    }

    /** Empties the data folder and writes the settings, with both services pointed at the stand-in. */
    static void settings(Path folder, String... lines) throws IOException {
        if (Files.exists(folder)) {
            try (Stream<Path> files = Files.walk(folder)) {
                // Deepest paths come first, so files go before their folders; a failed delete only
                // returns false and is not reported.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(folder);
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        Files.writeString(folder.resolve("solrolor.properties"), "mojangApiUrl=" + base + "/users/profiles/minecraft/\n"
                + "proxyCheckUrl=" + base + "/v2/\n" + String.join("\n", lines) + "\n");
    }

    /** Runs the console lines and returns what they printed. */
    String exec(String... lines) throws InterruptedException {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(host.exec(line)).append('\n');
        }
        return out.toString();
    }

    /** Runs the console line again until what it prints holds the text, for up to five seconds. */
    String poll(String line, String text) throws InterruptedException {
        String out = host.exec(line);
        // At most 100 retries of 50 ms, about five seconds plus the time each exec takes.
        for (int i = 0; i < 100 && !out.contains(text); i++) {
            Thread.sleep(50);
            out = host.exec(line);
        }
        // On failure the message shows the last output.
        assertTrue(out.contains(text), out);
        return out;
    }
}
