// Stand-in of the Minecraft server (no Minecraft server can be had here): only the members Solrolor
// and the stand-in server call.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }
}
