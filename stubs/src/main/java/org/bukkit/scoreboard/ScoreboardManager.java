// Stand-in for the Paper API: makes scoreboards, implemented by the stand-in server.
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();

    Scoreboard getNewScoreboard();
}
