// Stand-in of the Fabric API (no Fabric server can be had here): only the members Solrolor and the
// stand-in server call.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
