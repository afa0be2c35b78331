// Stand-in for the Paper API: a section of a configuration ("a.b.c" paths).
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    /** Keys of this section; with deep, also "child.key" paths of every sub-section. */
    Set<String> getKeys(boolean deep);

    /** Whether the path has a value here or in the defaults. */
    boolean contains(String path);

    Object get(String path);

    Object get(String path, Object def);

    /** Sets the value (a Map becomes a section); null removes it. */
    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    List<?> getList(String path);

    List<String> getStringList(String path);

    /** The section at the path, or null. */
    ConfigurationSection getConfigurationSection(String path);

    ConfigurationSection createSection(String path);
}
