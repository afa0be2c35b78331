// Stand-in for the Paper server: what the server prints on standard output, and text as a client would show it.
package io.cyrirex.stubs.server;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

final class Out {
    /** Standard output as the server found it, before anything could replace System.out. */
    private static final PrintStream STDOUT = System.out;

    private Out() {
    }

    static void line(String text) {
        synchronized (STDOUT) {
            STDOUT.println(text);
            STDOUT.flush();
        }
    }

    /** Removes colour and format codes (section sign codes; '&' codes are left as the client would show them). */
    static String strip(String text) {
        return text == null ? "" : text.replaceAll("(?i)§[0-9A-FK-ORX]", "");
    }

    /** The plain text of a component, colour codes removed, click commands shown as {click: /command}. */
    static String plain(Component component) {
        StringBuilder sb = new StringBuilder(strip(PlainTextComponentSerializer.plainText().serialize(component)));
        for (String command : clicks(component, new ArrayList<>())) {
            sb.append(" {click: ").append(command).append('}');
        }
        return sb.toString();
    }

    private static List<String> clicks(Component component, List<String> found) {
        ClickEvent click = component.clickEvent();
        if (click != null && (click.action() == ClickEvent.Action.RUN_COMMAND
                || click.action() == ClickEvent.Action.SUGGEST_COMMAND)) {
            found.add(click.value());
        }
        for (Component child : component.children()) {
            clicks(child, found);
        }
        return found;
    }

    /** The plain text of BungeeCord components, click commands shown as {click: /command}. */
    static String plain(BaseComponent... components) {
        StringBuilder sb = new StringBuilder();
        List<String> found = new ArrayList<>();
        for (BaseComponent c : components) {
            sb.append(strip(c.toPlainText()));
            bungeeClicks(c, found);
        }
        for (String command : found) {
            sb.append(" {click: ").append(command).append('}');
        }
        return sb.toString();
    }

    private static void bungeeClicks(BaseComponent component, List<String> found) {
        net.md_5.bungee.api.chat.ClickEvent click = component.getClickEvent();
        if (click != null && (click.getAction() == net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND
                || click.getAction() == net.md_5.bungee.api.chat.ClickEvent.Action.SUGGEST_COMMAND)) {
            found.add(click.getValue());
        }
        if (component.getExtra() != null) {
            for (BaseComponent child : component.getExtra()) {
                bungeeClicks(child, found);
            }
        }
    }

    /** One line per filled slot: slot, material, amount, name, lore and the plugin's "action" tag. */
    static List<String> describe(Inventory inventory, Plugin plugin) {
        List<String> lines = new ArrayList<>();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                lines.add("slot " + slot + ": " + describe(item, plugin));
            }
        }
        return lines;
    }

    static String describe(ItemStack item, Plugin plugin) {
        StringBuilder sb = new StringBuilder(item.getType().name());
        if (item.getAmount() != 1) {
            sb.append(" x").append(item.getAmount());
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return sb.toString();
        }
        if (meta.hasDisplayName()) {
            sb.append(" \"").append(strip(meta.getDisplayName())).append('"');
        }
        if (meta.hasLore()) {
            List<String> lore = new ArrayList<>();
            for (String l : meta.getLore()) {
                lore.add(strip(l));
            }
            sb.append(" lore=").append(lore);
        }
        if (plugin != null) {
            String action = meta.getPersistentDataContainer().get(new NamespacedKey(plugin, "action"),
                    PersistentDataType.STRING);
            if (action != null) {
                sb.append(" action=").append(action);
            }
        }
        return sb.toString();
    }

    /** Sends every log record (the plugins' loggers included) to standard output, one line each. */
    static void installLogHandler() {
        Logger root = LogManager.getLogManager().getLogger("");
        for (Handler h : root.getHandlers()) {
            root.removeHandler(h);
        }
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    String text = getFormatter().format(record);
                    synchronized (STDOUT) {
                        STDOUT.print(text);
                        STDOUT.flush();
                    }
                }
            }

            @Override
            public void flush() {
                STDOUT.flush();
            }

            @Override
            public void close() {
            }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                StringBuilder sb = new StringBuilder();
                String message = formatMessage(record);
                String name = record.getLoggerName();
                String prefix = name == null || name.isEmpty() || name.equals("Minecraft") || message.startsWith("[" + name + "]")
                        ? "" : "[" + name + "] ";
                for (String l : strip(message).split("\n", -1)) {
                    // Each line of the message becomes its own "[LEVEL] " line with no timestamp,
                    // unlike Paper's console, which puts the time and level before each line.
                    // Records from the logger named "Minecraft" get no name prefix, and messages
                    // that already start with "[name]" are not prefixed again.
                    sb.append('[').append(record.getLevel().getName()).append("] ").append(prefix).append(l)
                            .append(System.lineSeparator());
                }
                if (record.getThrown() != null) {
                    java.io.StringWriter sw = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(sw));
                    sb.append(sw);
                }
                return sb.toString();
            }
        });
        handler.setLevel(Level.INFO);
        root.addHandler(handler);
        root.setLevel(Level.INFO);
    }
}
