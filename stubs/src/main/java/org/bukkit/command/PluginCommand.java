// Stand-in for the Paper API: a command a plugin declares in plugin.yml.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;

    /** Made by the server for each command in a plugin's plugin.yml. */
    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** The executor set by the plugin, or null. */
    public CommandExecutor getExecutor() {
        return executor;
    }

    /** The stand-in offers no tab completion, so the completer is not kept. */
    public void setTabCompleter(TabCompleter completer) {
    }
}
