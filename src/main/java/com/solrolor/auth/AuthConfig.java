/*
 * Builds an immutable settings object from solrolor.properties in the plugin data folder. load
 * creates the folder and writes a file of defaults only if none exists. It then reads the file
 * into a defaults-backed Properties, so any key missing from the file still resolves. The
 * constructor parses each value, clamping some numbers to a floor. I/O failures surface as
 * IllegalStateException, while a malformed number escapes from the constructor as
 * NumberFormatException.
 */
package com.solrolor.auth;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Configuration loader for Solrolor plugin.
 * Handles properties file creation, loading, and validation.
 */
public final class AuthConfig {
    /**
     * Resolved inside whatever data folder is passed to load.
     */
    private static final String FILE_NAME = "solrolor.properties";

    public final boolean enabled;
    public final int minimumPasswordLength;
    public final int maxPasswordAttempts;
    public final boolean proxyCheckEnabled;
    public final String proxyCheckApiKey;
    public final int proxyRiskThreshold;
    public final boolean failClosedOnProxyError;
    public final boolean blockPremiumNamesInOfflineMode;
    /**
     * Read from the key mojangCacheMinutes, so the value counts minutes, and it is not clamped.
     */
    public final long mojangCacheTtl;
    public final int autoKickSeconds;
    public final int sessionTimeoutMinutes;
    public final String welcomeTitle;
    public final String welcomeSubtitle;
    public final boolean showWelcomeTitle;
    public final String loginPromptMessage;
    public final String registerPromptMessage;
    public final int chatSuggestionDelay;
    public final boolean hidePasswordInChat;
    public final boolean premiumBypassAuth;
    public final String mojangApiUrl;
    public final String proxyCheckUrl;

    /**
     * Each literal fallback repeats the default set in load; with the defaults chain built there,
     * a fallback is reached only for a key absent from both the file and the defaults.
     */
    private AuthConfig(Properties properties) {
        this.enabled = Boolean.parseBoolean(properties.getProperty("enabled", "true"));
        // Clamped to at least 4, so a configured 2 becomes 4 and 10 stays 10; a non-numeric value
        // throws NumberFormatException out of load.
        this.minimumPasswordLength = Math.max(4, Integer.parseInt(properties.getProperty("minimumPasswordLength", "6")));
        this.maxPasswordAttempts = Math.max(1, Integer.parseInt(properties.getProperty("maxPasswordAttempts", "5")));
        this.proxyCheckEnabled = Boolean.parseBoolean(properties.getProperty("proxyCheckEnabled", "true"));
        this.proxyCheckApiKey = properties.getProperty("proxyCheckApiKey", "");
        // Unlike its clamped neighbours, this threshold accepts any integer, negative ones
        // included.
        this.proxyRiskThreshold = Integer.parseInt(properties.getProperty("proxyRiskThreshold", "90"));
        this.failClosedOnProxyError = Boolean.parseBoolean(properties.getProperty("failClosedOnProxyError", "false"));
        this.blockPremiumNamesInOfflineMode = Boolean.parseBoolean(properties.getProperty("blockPremiumNamesInOfflineMode", "false"));
        this.mojangCacheTtl = Long.parseLong(properties.getProperty("mojangCacheMinutes", "360"));
        // The floor is zero, so -5 becomes 0; sessionTimeoutMinutes below uses the same floor, and
        // its default is 0.
        this.autoKickSeconds = Math.max(0, Integer.parseInt(properties.getProperty("autoKickSeconds", "120")));
        this.sessionTimeoutMinutes = Math.max(0, Integer.parseInt(properties.getProperty("sessionTimeoutMinutes", "0")));

        // Welcome message settings
        this.welcomeTitle = properties.getProperty("welcomeTitle", "§6§lSolrolor");
        this.welcomeSubtitle = properties.getProperty("welcomeSubtitle", "§eBitte einloggen mit /login <passwort>");
        this.showWelcomeTitle = Boolean.parseBoolean(properties.getProperty("showWelcomeTitle", "true"));
        this.loginPromptMessage = properties.getProperty("loginPromptMessage", "§eMelde dich an mit §6/login <passwort>");
        this.registerPromptMessage = properties.getProperty("registerPromptMessage", "§eRegistriere dich mit §6/register <passwort>");
        this.chatSuggestionDelay = Math.max(0, Integer.parseInt(properties.getProperty("chatSuggestionDelay", "30")));
        this.hidePasswordInChat = Boolean.parseBoolean(properties.getProperty("hidePasswordInChat", "true"));

        // Bypass settings
        this.premiumBypassAuth = Boolean.parseBoolean(properties.getProperty("premiumBypassAuth", "true"));

        // Service addresses
        this.mojangApiUrl = properties.getProperty("mojangApiUrl", "https://api.mojang.com/users/profiles/minecraft/");
        this.proxyCheckUrl = properties.getProperty("proxyCheckUrl", "https://proxycheck.io/v2/");
    }

    /**
     * Load configuration from file or create default.
     */
    public static AuthConfig load(File dataFolder) {
        // The path is built before the folder exists; createDirectories below ensures the file can
        // then be written.
        Path path = dataFolder.toPath().resolve(FILE_NAME);
        Properties defaults = new Properties();
        defaults.setProperty("enabled", "true");
        defaults.setProperty("minimumPasswordLength", "6");
        defaults.setProperty("maxPasswordAttempts", "5");
        defaults.setProperty("proxyCheckEnabled", "true");
        defaults.setProperty("proxyCheckApiKey", "");
        defaults.setProperty("proxyRiskThreshold", "90");
        defaults.setProperty("failClosedOnProxyError", "false");
        defaults.setProperty("blockPremiumNamesInOfflineMode", "false");
        defaults.setProperty("mojangCacheMinutes", "360");
        defaults.setProperty("autoKickSeconds", "120");
        defaults.setProperty("sessionTimeoutMinutes", "0");

        // Welcome message defaults
        defaults.setProperty("welcomeTitle", "§6§lSolrolor");
        defaults.setProperty("welcomeSubtitle", "§eBitte einloggen mit /login <passwort>");
        defaults.setProperty("showWelcomeTitle", "true");
        defaults.setProperty("loginPromptMessage", "§eMelde dich an mit §6/login <passwort>");
        defaults.setProperty("registerPromptMessage", "§eRegistriere dich mit §6/register <passwort>");
        defaults.setProperty("chatSuggestionDelay", "30");
        defaults.setProperty("hidePasswordInChat", "true");

        // Bypass defaults
        defaults.setProperty("premiumBypassAuth", "true");

        // Service address defaults
        defaults.setProperty("mojangApiUrl", "https://api.mojang.com/users/profiles/minecraft/");
        defaults.setProperty("proxyCheckUrl", "https://proxycheck.io/v2/");

        // The defaults are chained rather than copied in, so getProperty falls back to them for
        // keys absent from the file, while values in the file take priority.
        Properties properties = new Properties(defaults);
        try {
            // Does nothing if the folder already exists.
            Files.createDirectories(dataFolder.toPath());

            // Write the defaults only when no config file exists yet
            if (Files.notExists(path)) {
                // An existing file is never rewritten, so keys present in the defaults but not in
                // the file are not added to it, yet they still resolve through the chain.
                try (OutputStream out = Files.newOutputStream(path)) {
                    // store(OutputStream) writes ISO 8859-1 and escapes characters such as § as
                    // unicode escapes, which load(InputStream) reads back as the same text.
                    defaults.store(out, "Solrolor config");
                }
            }

            try (InputStream in = Files.newInputStream(path)) {
                properties.load(in);
            }
        } catch (IOException e) {
            // Wrapped in an unchecked exception so callers need no throws clause; onEnable catches
            // it and disables the plugin.
            throw new IllegalStateException("Could not load Solrolor config", e);
        }
        // Parsing runs outside the try, so a bad number is thrown as is rather than wrapped in the
        // IllegalStateException.
        return new AuthConfig(properties);
    }
}
