// Stand-in for the Paper server: the console as a command sender (has every permission; prints what it receives).
package io.cyrirex.stubs.server;

import org.bukkit.command.ConsoleCommandSender;

public final class StubConsoleSender extends Receiver implements ConsoleCommandSender {
    @Override
    String label() {
        return "Console";
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isPermissionSet(String name) {
        return true;
    }
}
