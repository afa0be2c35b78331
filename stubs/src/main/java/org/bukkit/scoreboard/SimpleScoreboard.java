// Stand-in for the Paper API: the concrete scoreboard the stand-in server hands out (not Paper API).
package org.bukkit.scoreboard;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class SimpleScoreboard implements Scoreboard {
    private final Map<String, SimpleObjective> objectives = new LinkedHashMap<>();
    private final Map<String, SimpleTeam> teams = new LinkedHashMap<>();

    @Override
    public synchronized Objective registerNewObjective(String name, String criteria, String displayName) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        // The criteria argument is not kept, so scores change only through setScore; in Paper a
        // criterion such as health or deathCount lets the server update scores itself.
        SimpleObjective objective = new SimpleObjective(name, displayName);
        objectives.put(name, objective);
        return objective;
    }

    @Override
    public synchronized Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        SimpleTeam team = new SimpleTeam(name);
        teams.put(name, team);
        return team;
    }

    @Override
    public synchronized Objective getObjective(DisplaySlot slot) {
        for (SimpleObjective objective : objectives.values()) {
            if (objective.slot == slot) {
                return objective;
            }
        }
        return null;
    }

    @Override
    public synchronized Team getEntryTeam(String entry) {
        for (SimpleTeam team : teams.values()) {
            if (team.entries.contains(entry)) {
                return team;
            }
        }
        return null;
    }

    @Override
    public synchronized Set<String> getEntries() {
        Set<String> entries = new LinkedHashSet<>();
        for (SimpleObjective objective : objectives.values()) {
            entries.addAll(objective.scores.keySet());
        }
        return entries;
    }

    private final class SimpleObjective implements Objective {
        private final String name;
        private final String displayName;
        private final Map<String, SimpleScore> scores = new LinkedHashMap<>();
        private DisplaySlot slot;

        SimpleObjective(String name, String displayName) {
            this.name = name;
            this.displayName = displayName;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public DisplaySlot getDisplaySlot() {
            return slot;
        }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            synchronized (SimpleScoreboard.this) {
                for (SimpleObjective other : objectives.values()) {
                    if (other.slot == slot) {
                        other.slot = null;
                    }
                }
                this.slot = slot;
            }
        }

        @Override
        public Scoreboard getScoreboard() {
            return SimpleScoreboard.this;
        }

        @Override
        public Score getScore(String entry) {
            synchronized (SimpleScoreboard.this) {
                return scores.computeIfAbsent(entry, SimpleScore::new);
            }
        }
    }

    private static final class SimpleScore implements Score {
        private final String entry;
        private Integer score;

        SimpleScore(String entry) {
            this.entry = entry;
        }

        @Override
        public String getEntry() {
            return entry;
        }

        @Override
        public int getScore() {
            return score == null ? 0 : score;
        }

        @Override
        public void setScore(int score) {
            this.score = score;
        }

        @Override
        public boolean isScoreSet() {
            return score != null;
        }
    }

    private static final class SimpleTeam implements Team {
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private String prefix = "";

        SimpleTeam(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getPrefix() {
            return prefix;
        }

        @Override
        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        /**
         * An entry may sit in several teams here, and getEntryTeam returns the earliest registered
         * one holding it; in Paper adding an entry to team B takes it out of its old team A, while
         * here both A and B keep it.
         */
        @Override
        public void addEntry(String entry) {
            entries.add(entry);
        }

        @Override
        public Set<String> getEntries() {
            return Collections.unmodifiableSet(entries);
        }
    }
}
