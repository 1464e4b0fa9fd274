// Stand-in of the LuckPerms plugin (it can't be had here), on the real net.luckperms:api types:
// it registers its LuckPerms with LuckPermsProvider, as the real plugin must, and implements only
// what Solrolor reaches: getUserManager().modifyUser(uuid, action), the User's data().add(node)
// and getNodeBuilderRegistry().forKey(key).build() behind Node.builder. It keeps each player's nodes.
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilder;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.ScopedNode;

import org.bukkit.plugin.java.JavaPlugin;

public final class LuckPermsStandIn extends JavaPlugin {
    private final Map<UUID, Set<String>> nodes = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        LuckPerms api = implement(LuckPerms.class, Map.of(
                "getUserManager", args -> implement(UserManager.class, Map.of(
                        "modifyUser", userArgs -> modifyUser((UUID) userArgs[0], (Consumer<User>) userArgs[1]))),
                "getNodeBuilderRegistry", args -> implement(NodeBuilderRegistry.class, Map.of(
                        "forKey", keyArgs -> implement(NodeBuilder.class, Map.of(
                                "build", buildArgs -> implement(ScopedNode.class, Map.of("getKey", nodeArgs -> keyArgs[0]))))))));
        try {
            // LuckPermsProvider.register is not public: the real plugin calls it the same way.
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not register the LuckPerms API", e);
        }
        getLogger().info("LuckPerms stand-in enabled.");
    }

    /** The keys of the nodes given to the player, in the order they were given. */
    public Set<String> nodes(UUID player) {
        return nodes.getOrDefault(player, Set.of());
    }

    /**
     * The action runs at once on the calling thread and the future is already done, whereas the
     * real LuckPerms loads the user, runs the action and saves it asynchronously.
     */
    private CompletableFuture<Void> modifyUser(UUID player, Consumer<User> action) {
        Set<String> held = nodes.computeIfAbsent(player, id -> new CopyOnWriteArraySet<>());
        action.accept(implement(User.class, Map.of("data", args -> implement(NodeMap.class, Map.of(
                "add", nodeArgs -> held.add(((Node) nodeArgs[0]).getKey())
                        ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS)))));
        return CompletableFuture.completedFuture(null);
    }

    /** An object of the API interface that answers the named methods; any other call fails. */
    private static <T> T implement(Class<T> type, Map<String, Function<Object[], Object>> methods) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Function<Object[], Object> answer = methods.get(method.getName());
            if (answer == null) {
                throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " is not in the stand-in");
            }
            return answer.apply(args);
        }));
    }
}
