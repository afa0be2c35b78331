// Stand-in for the Paper API: an entry's score on an objective.
package org.bukkit.scoreboard;

public interface Score {
    String getEntry();

    int getScore();

    void setScore(int score);

    boolean isScoreSet();
}
