// Stand-in for the Paper server: loads plugins from plugin.yml, dispatches events, resolves permissions.
package io.cyrirex.stubs.server;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class StubPluginManager implements PluginManager {
    private final StubServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Plugin, String> versions = new HashMap<>();
    private final List<Registered> handlers = new CopyOnWriteArrayList<>();
    private final AtomicLong order = new AtomicLong();
    /** Permissions declared in plugin.yml files: node to default. */
    private final Map<String, Permission> permissions = new HashMap<>();

    private record Registered(Class<?> eventType, EventPriority priority, boolean ignoreCancelled, Listener listener,
                              Method method, Plugin plugin, long order) {
    }

    private record Permission(String defaultValue) {
        boolean defaultFor(boolean op) {
            // Any value not listed counts as op, including "notadmin" and "!admin", which Bukkit
            // gives to non-operators; Bukkit also rejects unknown values, and "nonop" is accepted
            // only here.
            return switch (defaultValue.toLowerCase(Locale.ROOT).replace(" ", "").replace("_", "")) {
                case "true" -> true;
                case "false" -> false;
                case "notop", "!op", "nonop", "!operator", "notoperator" -> !op;
                default -> op;
            };
        }
    }

    StubPluginManager(StubServer server) {
        this.server = server;
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    // ---- loading

    /** Reads a plugin.yml. */
    static Map<String, Object> readDescription(InputStream in) throws IOException {
        try (in) {
            Map<String, Object> yml = new Yaml().load(in);
            if (yml == null || !(yml.get("name") instanceof String) || !(yml.get("main") instanceof String)) {
                throw new IOException("plugin.yml needs a name and a main class");
            }
            return yml;
        }
    }

    /** Makes the plugin from its plugin.yml (main class, commands, permissions) and calls onLoad. */
    JavaPlugin load(Map<String, Object> yml, ClassLoader loader, File pluginsFolder) throws ReflectiveOperationException {
        String name = (String) yml.get("name");
        Class<?> main = Class.forName((String) yml.get("main"), true, loader);
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        return register(plugin, yml, loader, pluginsFolder, name);
    }

    /** Registers an already-made plugin under its plugin.yml. */
    @SuppressWarnings("unchecked")
    JavaPlugin register(JavaPlugin plugin, Map<String, Object> yml, ClassLoader loader, File pluginsFolder, String name) {
        Logger logger = Logger.getLogger(name);
        plugin.init(server, name, new File(pluginsFolder, name), loader, logger);
        // A missing version becomes "1.0", unlike Bukkit, which refuses a plugin.yml without one.
        String version = String.valueOf(yml.getOrDefault("version", "1.0"));
        if (yml.get("commands") instanceof Map<?, ?> commands) {
            for (Map.Entry<?, ?> e : commands.entrySet()) {
                Map<String, Object> c = e.getValue() instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
                PluginCommand command = new PluginCommand(String.valueOf(e.getKey()), plugin);
                if (c.get("description") != null) {
                    command.setDescription(String.valueOf(c.get("description")));
                }
                if (c.get("usage") != null) {
                    command.setUsage(String.valueOf(c.get("usage")));
                }
                if (c.get("permission") != null) {
                    command.setPermission(String.valueOf(c.get("permission")));
                }
                List<String> aliases = new ArrayList<>();
                if (c.get("aliases") instanceof List<?> list) {
                    list.forEach(a -> aliases.add(String.valueOf(a)));
                } else if (c.get("aliases") != null) {
                    aliases.add(String.valueOf(c.get("aliases")));
                }
                command.setAliases(aliases);
                server.registerCommand(command);
            }
        }
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            for (Map.Entry<?, ?> e : perms.entrySet()) {
                Map<String, Object> p = e.getValue() instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
                String def = String.valueOf(p.getOrDefault("default", yml.getOrDefault("default-permission", "op")));
                synchronized (permissions) {
                    // Only the default is kept; children are ignored, so a parent node grants
                    // nothing beneath it, unlike Bukkit.
                    permissions.put(String.valueOf(e.getKey()).toLowerCase(Locale.ROOT), new Permission(def));
                }
            }
        }
        synchronized (this) {
            plugins.put(name, plugin);
            versions.put(plugin, version);
        }
        logger.info("Loading server plugin " + name + " v" + version);
        plugin.onLoad();
        return plugin;
    }

    /** Enables the plugin (onEnable); a plugin whose onEnable throws is disabled again, as Paper does. */
    void enable(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + versions.get(plugin));
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName() + " v"
                    + versions.get(plugin) + " (Is it up to date?)", t);
            disable(plugin);
        }
    }

    /** Disables the plugin (onDisable), cancels its tasks and drops its listeners. */
    void disable(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getName() + " v" + versions.get(plugin));
            try {
                plugin.setEnabled(false);
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
            }
        }
        server.getScheduler().cancelTasks(plugin);
        // Plugin message channels and services stay registered, unlike Bukkit, which also
        // unregisters those when a plugin is disabled.
        handlers.removeIf(r -> r.plugin == plugin);
    }

    String version(Plugin plugin) {
        return versions.getOrDefault(plugin, "1.0");
    }

    // ---- events

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Throws IllegalStateException, where Bukkit throws IllegalPluginAccessException.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        for (Method m : listener.getClass().getMethods()) {
            methods.add(m);
        }
        for (Method m : listener.getClass().getDeclaredMethods()) {
            methods.add(m);
        }
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) {
                continue;
            }
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method"
                        + " signature \"" + m.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            m.setAccessible(true);
            handlers.add(new Registered(params[0], eh.priority(), eh.ignoreCancelled(), listener, m, plugin,
                    order.getAndIncrement()));
        }
    }

    /** Runs the handlers whose parameter type the event is an instance of, by priority, then registration order. */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        List<Registered> matching = new ArrayList<>();
        for (Registered r : handlers) {
            // Matches by instanceof, so a PlayerMoveEvent handler also gets PlayerTeleportEvent,
            // unlike Bukkit, which calls only the handler list of the event's own class and
            // refuses a parameter type without one.
            if (r.eventType.isInstance(event)) {
                matching.add(r);
            }
        }
        matching.sort(Comparator.comparing((Registered r) -> r.priority).thenComparingLong(r -> r.order));
        for (Registered r : matching) {
            if (r.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            if (!r.plugin.isEnabled()) {
                continue;
            }
            try {
                r.method.invoke(r.listener, event);
            } catch (InvocationTargetException e) {
                r.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + r.plugin.getName() + " v" + version(r.plugin), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- permissions

    /** The permissions a sender has: plugin.yml defaults, then the nodes set on it. */
    private Map<String, Boolean> effective(boolean op, Map<String, Boolean> attached) {
        Map<String, Boolean> result = new HashMap<>();
        synchronized (permissions) {
            for (Map.Entry<String, Permission> e : permissions.entrySet()) {
                if (e.getValue().defaultFor(op)) {
                    result.put(e.getKey(), true);
                }
            }
        }
        result.putAll(attached);
        return result;
    }

    boolean isPermissionSet(boolean op, Map<String, Boolean> attached, String node) {
        return effective(op, attached).containsKey(node.toLowerCase(Locale.ROOT));
    }

    /** Set nodes win; otherwise the plugin.yml default; an undeclared node is given to operators only. */
    boolean hasPermission(boolean op, Map<String, Boolean> attached, String node) {
        String name = node.toLowerCase(Locale.ROOT);
        Boolean set = effective(op, attached).get(name);
        if (set != null) {
            return set;
        }
        synchronized (permissions) {
            Permission p = permissions.get(name);
            return p != null ? p.defaultFor(op) : op;
        }
    }
}
