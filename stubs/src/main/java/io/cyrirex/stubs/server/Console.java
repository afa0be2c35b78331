// Stand-in for the Paper server: the console on standard input, one verb a line, driving the server's test API.
package io.cyrirex.stubs.server;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.event.inventory.ClickType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Verbs: join &lt;name&gt; [ip] | quit &lt;name&gt; | op &lt;name&gt; | perm &lt;name&gt; &lt;node&gt; |
 * cmd &lt;name&gt; /&lt;command ...&gt; | console &lt;command ...&gt; | chat &lt;name&gt; &lt;text&gt; | inv &lt;name&gt; |
 * click &lt;name&gt; &lt;slot&gt; [right] | hold &lt;name&gt; &lt;material&gt; | slot &lt;name&gt; &lt;hotbar slot&gt; | use &lt;name&gt; |
 * hit &lt;name&gt; | interact &lt;name&gt; &lt;target&gt; | attack &lt;name&gt; &lt;target&gt; | move &lt;name&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; |
 * kill &lt;victim&gt; [killer] | slay &lt;killer&gt; &lt;entity type&gt; | spawn &lt;name&gt; &lt;entity type&gt; &lt;count&gt; |
 * hopper &lt;x&gt; &lt;y&gt; &lt;z&gt; &lt;times&gt; | redstone &lt;x&gt; &lt;y&gt; &lt;z&gt; &lt;times&gt; | ping &lt;name&gt; &lt;ms&gt; |
 * pluginmsg &lt;name&gt; &lt;channel&gt; &lt;string&gt;... | papi &lt;name&gt; &lt;text&gt; | wait &lt;ms&gt; | stop.
 * Blank lines and lines starting with # are skipped. After each verb the server runs until idle (at most 10 s).
 */
public final class Console {
    private static final long IDLE_TIMEOUT_MS = 10_000;

    private final StubServer server;

    public Console(StubServer server) {
        this.server = server;
    }

    /** Reads verbs until "stop" or the end of input. */
    public void run(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Out.line("> " + line);
            if (line.equals("stop")) {
                return;
            }
            try {
                execute(line);
            } catch (RuntimeException e) {
                Out.line("! " + e);
            }
            server.runUntilIdle(IDLE_TIMEOUT_MS);
            server.printChangedInventories();
        }
    }

    /** Runs one verb line. */
    public void execute(String line) {
        String[] w = line.split("\\s+");
        String verb = w[0].toLowerCase(Locale.ROOT);
        switch (verb) {
            case "join" -> server.join(arg(w, 1), w.length > 2 ? w[2] : "127.0.0.1");
            case "quit" -> server.quit(arg(w, 1));
            case "op" -> server.op(arg(w, 1));
            case "perm" -> server.perm(arg(w, 1), arg(w, 2), w.length <= 3 || Boolean.parseBoolean(w[3]));
            case "cmd" -> server.command(arg(w, 1), rest(line, 2));
            case "console" -> server.console(rest(line, 1));
            case "chat" -> server.chat(arg(w, 1), rest(line, 2));
            case "inv" -> server.printInventory(arg(w, 1));
            case "click" -> server.click(arg(w, 1), Integer.parseInt(arg(w, 2)),
                    w.length > 3 && w[3].equalsIgnoreCase("right") ? ClickType.RIGHT : ClickType.LEFT);
            case "hold" -> server.hold(arg(w, 1), Material.valueOf(arg(w, 2).toUpperCase(Locale.ROOT)));
            case "slot" -> server.slot(arg(w, 1), Integer.parseInt(arg(w, 2)));
            case "use" -> server.use(arg(w, 1));
            case "hit" -> server.hit(arg(w, 1));
            case "interact" -> server.interact(arg(w, 1), arg(w, 2));
            case "attack" -> server.attack(arg(w, 1), arg(w, 2));
            case "move" -> server.move(arg(w, 1), Double.parseDouble(arg(w, 2)), Double.parseDouble(arg(w, 3)),
                    Double.parseDouble(arg(w, 4)));
            case "kill" -> server.kill(arg(w, 1), w.length > 2 ? w[2] : null);
            case "slay" -> server.slay(arg(w, 1), EntityType.valueOf(arg(w, 2).toUpperCase(Locale.ROOT)));
            case "spawn" -> server.spawn(arg(w, 1), EntityType.valueOf(arg(w, 2).toUpperCase(Locale.ROOT)),
                    Integer.parseInt(arg(w, 3)));
            case "hopper" -> server.hopper(Integer.parseInt(arg(w, 1)), Integer.parseInt(arg(w, 2)),
                    Integer.parseInt(arg(w, 3)), Integer.parseInt(arg(w, 4)));
            case "redstone" -> server.redstone(Integer.parseInt(arg(w, 1)), Integer.parseInt(arg(w, 2)),
                    Integer.parseInt(arg(w, 3)), Integer.parseInt(arg(w, 4)));
            case "ping" -> server.ping(arg(w, 1), Integer.parseInt(arg(w, 2)));
            case "pluginmsg" -> {
                boolean delivered = server.pluginMessage(arg(w, 1), arg(w, 2), Arrays.copyOfRange(w, 3, w.length));
                if (!delivered) {
                    Out.line("! nothing listens on channel " + w[2]);
                }
            }
            case "papi" -> Out.line("[papi] " + server.papi(arg(w, 1), rest(line, 2)));
            case "wait" -> server.sleep(Long.parseLong(arg(w, 1)));
            // An unrecognized verb only prints a note here. The Paper console would instead run
            // the line as a server command.
            default -> Out.line("! unknown verb: " + verb);
        }
    }

    private static String arg(String[] words, int index) {
        if (index >= words.length) {
            throw new IllegalArgumentException("missing argument " + index + " for " + words[0]);
        }
        return words[index];
    }

    /** The line after its first n words, spacing kept. */
    private static String rest(String line, int n) {
        String s = line;
        for (int i = 0; i < n; i++) {
            s = s.stripLeading();
            int space = s.indexOf(' ');
            if (space < 0) {
                throw new IllegalArgumentException("missing text after: " + line);
            }
            s = s.substring(space + 1);
        }
        return s;
    }
}
