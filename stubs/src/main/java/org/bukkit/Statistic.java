// Stand-in for the Paper API: player statistics.
package org.bukkit;

public enum Statistic {
    DEATHS, MINE_BLOCK, MOB_KILLS, PLAY_ONE_MINUTE, TIME_SINCE_DEATH
}
