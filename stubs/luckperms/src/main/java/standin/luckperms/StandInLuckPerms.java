// Stand-in for the LuckPerms plug-in: an in-memory implementation of the members of the real
// net.luckperms:api 5.4 that the plug-in calls (users loaded, looked up and saved; their nodes;
// InheritanceNode.builder through LuckPermsProvider; prefix and suffix meta; query options).
package standin.luckperms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.query.QueryOptions;

/**
 * Each API role is a {@link Proxy} that answers its called methods by name; default methods run
 * their API body, and any other method throws {@link UnsupportedOperationException}.
 */
public final class StandInLuckPerms {

    /** Returns {@link #NONE} for a method the role does not answer. */
    private interface Role {
        Object answer(Object self, String method, Object[] args);
    }

    private static final Object NONE = new Object();

    private final Map<UUID, User> users = new ConcurrentHashMap<>();
    private final LuckPerms api;

    public StandInLuckPerms() {
        QueryOptions options = proxy(QueryOptions.class, (self, m, a) -> NONE);
        UserManager userManager = proxy(UserManager.class, (self, m, a) -> switch (m) {
            case "loadUser" -> CompletableFuture.completedFuture(user((UUID) a[0]));
            case "getUser" -> a[0] instanceof UUID uuid ? users.get(uuid) : NONE;
            // Users live in memory only, so saving has nothing left to write.
            case "saveUser" -> CompletableFuture.completedFuture(null);
            default -> NONE;
        });
        ContextManager contextManager = proxy(ContextManager.class, (self, m, a) ->
                m.equals("getQueryOptions") && !(a[0] instanceof User) ? options : NONE);
        NodeBuilderRegistry registry = proxy(NodeBuilderRegistry.class, (self, m, a) ->
                m.equals("forInheritance") ? inheritanceBuilder() : NONE);
        this.api = proxy(LuckPerms.class, (self, m, a) -> switch (m) {
            case "getUserManager" -> userManager;
            case "getContextManager" -> contextManager;
            case "getNodeBuilderRegistry" -> registry;
            default -> NONE;
        });
        try {
            // LuckPermsProvider.register is package-private; a LuckPerms host calls it reflectively.
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, this.api);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not register the LuckPerms stand-in", exception);
        }
    }

    public LuckPerms api() {
        return this.api;
    }

    /**
     * One line for {@code lp <name>}, e.g. "groups: default, mutet | prefix: [VIP]".
     */
    public String describe(UUID uuid) {
        User user = this.api.getUserManager().loadUser(uuid).join();
        String groups = user.data().toCollection().stream()
                .filter(InheritanceNode.class::isInstance)
                .map(node -> ((InheritanceNode) node).getGroupName())
                .collect(Collectors.joining(", "));
        String prefix = user.getCachedData().getMetaData().getPrefix();
        return "groups: " + groups + " | prefix: " + (prefix == null ? "none" : prefix);
    }

    /**
     * Replaces the user's prefix node, as {@code /lp user <name> meta setprefix} does.
     */
    public void setPrefix(UUID uuid, String prefix) {
        User user = this.api.getUserManager().loadUser(uuid).join();
        user.data().toCollection().stream()
                .filter(node -> node.getKey().startsWith("prefix."))
                .forEach(user.data()::remove);
        user.data().add(node("prefix.100." + prefix));
        this.api.getUserManager().saveUser(user).join();
    }

    /**
     * Loads the user, creating a new one in the default group as LuckPerms does on first load.
     */
    private User user(UUID uuid) {
        return this.users.computeIfAbsent(uuid, id -> {
            Set<Node> nodes = new CopyOnWriteArraySet<>(List.of(node("group.default")));
            NodeMap data = proxy(NodeMap.class, (self, m, a) -> switch (m) {
                case "toCollection" -> List.copyOf(nodes);
                case "add" -> a.length != 1 ? NONE
                        : nodes.add((Node) a[0]) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS;
                case "remove" -> nodes.remove(a[0]) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS;
                default -> NONE;
            });
            CachedMetaData meta = proxy(CachedMetaData.class, (self, m, a) -> switch (m) {
                case "getPrefix" -> metaValue(nodes, "prefix.");
                case "getSuffix" -> metaValue(nodes, "suffix.");
                default -> NONE;
            });
            CachedDataManager cachedData = proxy(CachedDataManager.class, (self, m, a) ->
                    m.equals("getMetaData") ? meta : NONE);
            return proxy(User.class, (self, m, a) -> switch (m) {
                case "getUniqueId" -> id;
                case "data" -> data;
                case "getCachedData" -> cachedData;
                default -> NONE;
            });
        });
    }

    /**
     * The value part of a "prefix.priority.value" style node, or null if there is none.
     */
    private static String metaValue(Set<Node> nodes, String type) {
        return nodes.stream().map(Node::getKey).filter(key -> key.startsWith(type))
                .map(key -> key.split("\\.", 3)[2]).findFirst().orElse(null);
    }

    private static InheritanceNode.Builder inheritanceBuilder() {
        String[] group = new String[1];
        return proxy(InheritanceNode.Builder.class, (self, m, a) -> switch (m) {
            case "group" -> {
                if (!(a[0] instanceof String name)) {
                    yield NONE;
                }
                group[0] = name;
                yield self;
            }
            case "build" -> node("group." + Objects.requireNonNull(group[0], "No group has been specified"));
            default -> NONE;
        });
    }

    /**
     * A node with the given key, true and without contexts or expiry; a "group." key makes an
     * {@link InheritanceNode}.
     */
    private static Node node(String key) {
        Class<? extends Node> type = key.startsWith("group.") ? InheritanceNode.class : Node.class;
        return proxy(type, (self, m, a) -> switch (m) {
            case "getKey", "toString" -> key;
            case "getGroupName" -> key.substring("group.".length());
            case "getValue" -> true;
            case "equals" -> a.length == 1 ? a[0] instanceof Node other && key.equals(other.getKey()) : NONE;
            case "hashCode" -> key.hashCode();
            default -> NONE;
        });
    }

    private static <T> T proxy(Class<? extends T> type, Role role) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Object[] a = args == null ? new Object[0] : args;
            Object answer = role.answer(self, method.getName(), a);
            if (answer != NONE) {
                return answer;
            }
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(self, method, args);
            }
            return switch (method.getName()) {
                case "equals" -> self == a[0];
                case "hashCode" -> System.identityHashCode(self);
                case "toString" -> type.getSimpleName();
                default -> throw new UnsupportedOperationException(
                        type.getSimpleName() + "." + method.getName() + " is not provided by the LuckPerms stand-in");
            };
        }));
    }
}
