/*
 * Holds one player's lowercased name, password hash and a growing list of IP addresses, which
 * isTrustedIp checks by exact string match and addTrustedIp extends without duplicates.
 */
package com.solrolor.auth;

public final class PlayerData {
    public String name;
    public String[] trustedIps;
    public String passwordHash;

    public PlayerData() {
    }

    public PlayerData(String name, String passwordHash, String ip) {
        this.name = name.toLowerCase();
        this.passwordHash = passwordHash;
        // A null ip yields an empty array rather than one holding null.
        this.trustedIps = ip != null ? new String[]{ip} : new String[0];
    }

    public boolean isTrustedIp(String ip) {
        if (ip == null || this.trustedIps == null) {
            return false;
        }
        for (String t : this.trustedIps) {
            if (t.equals(ip)) {
                return true;
            }
        }
        return false;
    }

    public void addTrustedIp(String ip) {
        if (ip == null || isTrustedIp(ip)) {
            return;
        }
        // Grows by exactly one slot; a null array, as left by the no-argument constructor, becomes
        // a one-element array.
        String[] next = new String[(this.trustedIps == null ? 1 : this.trustedIps.length + 1)];
        if (this.trustedIps != null) {
            System.arraycopy(this.trustedIps, 0, next, 0, this.trustedIps.length);
        }
        next[next.length - 1] = ip;
        this.trustedIps = next;
    }
}
