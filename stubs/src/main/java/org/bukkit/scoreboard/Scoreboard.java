// Stand-in for the Paper API: a scoreboard (objectives, teams, scores).
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    Objective registerNewObjective(String name, String criteria, String displayName);

    Team registerNewTeam(String name);

    /** The objective shown in the slot, or null. */
    Objective getObjective(DisplaySlot slot);

    Team getEntryTeam(String entry);

    Set<String> getEntries();
}
