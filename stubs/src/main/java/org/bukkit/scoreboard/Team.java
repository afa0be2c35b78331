// Stand-in for the Paper API: a scoreboard team.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Team {
    String getName();

    String getPrefix();

    void setPrefix(String prefix);

    void addEntry(String entry);

    Set<String> getEntries();
}
