// Stand-in for the Paper API: a scoreboard objective.
package org.bukkit.scoreboard;

public interface Objective {
    String getName();

    String getDisplayName();

    DisplaySlot getDisplaySlot();

    void setDisplaySlot(DisplaySlot slot);

    Scoreboard getScoreboard();

    Score getScore(String entry);
}
