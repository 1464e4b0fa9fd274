// Stand-in of the Minecraft server (no Minecraft server can be had here): only the members Solrolor
// and the stand-in server call.
package net.minecraft.server;

import java.util.concurrent.Executor;

import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final Executor mainThread;

    public MinecraftServer(Executor mainThread) {
        this.mainThread = mainThread;
    }

    /** Runs the task on the main thread. */
    public void execute(Runnable task) {
        mainThread.execute(task);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }
}
