// Stand-in for the Paper server: the client side of a command sender; prints and keeps what it receives.
package io.cyrirex.stubs.server;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import java.util.ArrayList;
import java.util.List;

abstract class Receiver {
    private final List<String> received = new ArrayList<>();

    /** The name shown in brackets before each printed line. */
    abstract String label();

    /** Prints "[label] line" for each line of the text and keeps the lines (colour codes removed). */
    void receive(String text) {
        for (String line : text.split("\n", -1)) {
            synchronized (received) {
                received.add(line);
            }
            Out.line("[" + label() + "] " + line);
        }
    }

    /** Every line received so far (plain text). */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Forgets what was received. */
    public void clearReceived() {
        synchronized (received) {
            received.clear();
        }
    }

    public void sendMessage(String message) {
        receive(Out.strip(message));
    }

    public void sendMessage(Component message) {
        receive(Out.plain(message));
    }

    public void sendMessage(Identity source, Component message, MessageType type) {
        // The source and message type are ignored here; every message is kept and printed the same
        // way.
        sendMessage(message);
    }

    public void sendMessage(Component message, ChatType.Bound boundChatType) {
        sendMessage(message);
    }

    public void showTitle(Title title) {
        String subtitle = Out.plain(title.subtitle());
        receive("(title) " + Out.plain(title.title()) + (subtitle.isEmpty() ? "" : " / " + subtitle));
    }
}
