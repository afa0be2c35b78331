// Stand-in for the Paper API: marker for classes holding event handlers.
package org.bukkit.event;

public interface Listener {
}
