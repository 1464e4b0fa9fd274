// Stand-in of a Fabric (Minecraft) server (no Minecraft server can be had here): starts each main
// entrypoint of fabric.mod.json on the classpath, hands over its command dispatcher, fires the
// server, connection and player events, and reads the console lines of Host.
// Start: mvn -q compile exec:java@fabric
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class FabricHost extends Host {
    private final MinecraftServer server = new MinecraftServer(this::later);
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Level level = new Level();
    private final Map<ServerPlayer, String> kicked = new ConcurrentHashMap<>();
    private final Map<ServerPlayer, Integer> permissionLevels = new ConcurrentHashMap<>();

    public FabricHost() throws Exception {
        Event.clearAll();
        JsonObject mod;
        try (Reader in = new InputStreamReader(getClass().getClassLoader().getResourceAsStream("fabric.mod.json"),
                StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
        }
        // A real server passes its CommandBuildContext where null stands here.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, Commands.CommandSelection.DEDICATED);
        // SERVER_STARTING is not fired here; Fabric fires it before SERVER_STARTED.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        startTicking();
    }

    public static void main(String[] args) throws Exception {
        new FabricHost().console(System.in);
    }

    /** The tick event, then the players whose connection was ended during the tick leave. */
    @Override
    protected void tick() {
        // Only the end-of-tick event fires; Fabric also fires START_SERVER_TICK before each tick.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        kicked.forEach((player, reason) -> leave(player, "kicked: " + reason));
    }

    @Override
    protected void shutdown() {
        server.getPlayerList().getPlayers().forEach(player -> leave(player, "left"));
    }

    private void leave(ServerPlayer player, String how) {
        kicked.remove(player);
        if (server.getPlayerList().getPlayers().remove(player)) {
            print(player.getName().getString() + " " + how);
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        }
    }

    private ServerPlayer find(String name) {
        return found(server.getPlayerList().getPlayerByName(name), name);
    }

    @Override
    protected void join(String name, InetSocketAddress address, UUID uuid) {
        if (server.getPlayerList().getPlayerByName(name) != null) {
            print(name + " is already online");
            return;
        }
        ServerPlayer player = new ServerPlayer(uuid, name);
        new ServerGamePacketListenerImpl(player, address) {
            @Override
            public void send(Component message) {
                print(name + " < " + message.getString());
            }

            @Override
            public void disconnect(Component reason) {
                kicked.putIfAbsent(player, reason.getString());
            }
        };
        player.setPosRaw(0, 64, 0);
        server.getPlayerList().getPlayers().add(player);
        print(name + " joined from " + address.getAddress().getHostAddress() + " with UUID " + uuid);
        // Only JOIN fires on connect here; Fabric fires INIT for the connection before it.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, new PacketSender() { }, server);
    }

    @Override
    protected void say(String name, String text) {
        ServerPlayer player = find(name);
        if (player == null) {
            return;
        }
        if (!text.startsWith("/")) {
            // No Fabric chat event such as ServerMessageEvents.ALLOW_CHAT_MESSAGE fires here, so
            // no mod can see or block this line.
            print("<" + name + "> " + text);
            return;
        }
        try {
            dispatcher.execute(text.substring(1), new CommandSourceStack(player, permissionLevels.getOrDefault(player, 0)));
        } catch (CommandSyntaxException e) {
            player.sendSystemMessage(Component.literal("§c" + e.getMessage()));
        }
    }

    /** The client moves at once; where the player stands after the next tick is printed. */
    @Override
    protected void move(String name, double x, double y, double z) {
        ServerPlayer player = find(name);
        if (player != null) {
            player.setPosRaw(x, y, z);
            later(() -> print(name + " after the tick" + at(player.getX(), player.getY(), player.getZ())));
        }
    }

    @Override
    protected void act(String action, String name, String target) {
        ServerPlayer player = find(name);
        if (player == null) {
            return;
        }
        boolean ahead = switch (action) {
            case "break" -> PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, new BlockPos(),
                    new BlockState(), null);
            // The hit result is null here, while Fabric's UseBlockCallback receives the
            // BlockHitResult of the click.
            case "use" -> UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, null)
                    != InteractionResult.FAIL;
            case "useitem" -> UseItemCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND)
                    .getResult() != InteractionResult.FAIL;
            default -> {
                Entity entity = server.getPlayerList().getPlayerByName(target);
                if (entity == null) {
                    entity = new Entity(UUID.randomUUID(), target) { };
                }
                yield AttackEntityCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, entity, null)
                        != InteractionResult.FAIL;
            }
        };
        result(name, (action + " " + target).trim(), ahead);
    }

    @Override
    protected void op(String name) {
        ServerPlayer player = find(name);
        if (player != null) {
            permissionLevels.put(player, 4);
            print(name + " is now an operator");
        }
    }

    @Override
    protected void list() {
        print(server.getPlayerList().getPlayers().size() + " player(s) online");
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Component customName = player.getCustomName();
            print(player.getName().getString() + " (custom name " + (customName == null ? "none" : customName.getString())
                    + ")" + at(player.getX(), player.getY(), player.getZ()));
        }
    }

    @Override
    protected void quit(String name) {
        ServerPlayer player = find(name);
        if (player != null) {
            leave(player, "left");
        }
    }
}
