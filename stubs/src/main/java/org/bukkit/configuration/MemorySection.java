// Stand-in for the Paper API: a configuration section kept in memory; missing values fall back to the root's defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    /**
     * Bukkit reads the path separator from the root's options; this stub always splits paths on
     * '.'.
     */
    private static final char SEPARATOR = '.';

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String path;

    /** The root section: only a Configuration may call this. */
    protected MemorySection() {
        if (!(this instanceof Configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.root = (Configuration) this;
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String path) {
        this.root = parent.getRoot();
        this.path = createPath(parent, path);
    }

    public Configuration getRoot() {
        return root;
    }

    /** Full path of this section from the root ("" for the root). */
    public String getCurrentPath() {
        return path;
    }

    private static String createPath(MemorySection section, String key) {
        String base = section.getCurrentPath();
        return base.isEmpty() ? key : base + SEPARATOR + key;
    }

    private Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                for (String key : child.getKeys(true)) {
                    result.add(entry.getKey() + SEPARATOR + key);
                }
            }
        }
        return result;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        // A null path throws NullPointerException here, while Bukkit rejects it first with
        // IllegalArgumentException.
        if (path.isEmpty()) {
            return this;
        }
        int i1 = -1;
        int i2;
        ConfigurationSection section = this;
        while ((i1 = path.indexOf(SEPARATOR, i2 = i1 + 1)) != -1) {
            section = section.getConfigurationSection(path.substring(i2, i1));
            if (section == null) {
                return def;
            }
        }
        String key = path.substring(i2);
        if (section == this) {
            Object result = map.get(key);
            return result == null ? def : result;
        }
        return section.get(key, def);
    }

    @Override
    public void set(String path, Object value) {
        // Bukkit rejects an empty path with IllegalArgumentException; this stub accepts it.
        int i1 = -1;
        int i2;
        MemorySection section = this;
        while ((i1 = path.indexOf(SEPARATOR, i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            Object sub = section.map.get(node);
            if (sub instanceof MemorySection s) {
                section = s;
            } else {
                if (value == null) {
                    return;
                }
                section = (MemorySection) section.createSection(node);
            }
        }
        String key = path.substring(i2);
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            section.createSection(key, values);
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int i1 = -1;
        int i2;
        MemorySection section = this;
        while ((i1 = path.indexOf(SEPARATOR, i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            Object sub = section.map.get(node);
            section = sub instanceof MemorySection s ? s : (MemorySection) section.createSection(node);
        }
        String key = path.substring(i2);
        MemorySection result = new MemorySection(section, key);
        section.map.put(key, result);
        return result;
    }

    /** Creates a section at the path holding the map's entries (nested maps become sections). */
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            section.set(String.valueOf(entry.getKey()), entry.getValue());
        }
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    @Override
    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object val = get(path, def);
        return val instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        Object val = get(path, def);
        return val instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        Object val = get(path, def);
        return val instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object val = get(path, def);
        return val instanceof Boolean b ? b : def;
    }

    @Override
    public List<?> getList(String path) {
        Object val = get(path);
        return val instanceof List<?> list ? list : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (Object object : list) {
            if (object instanceof String || object instanceof Number || object instanceof Boolean
                    || object instanceof Character) {
                result.add(String.valueOf(object));
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) {
            return val instanceof ConfigurationSection section ? section : null;
        }
        val = get(path, getDefault(path));
        return val instanceof ConfigurationSection ? createSection(path) : null;
    }

    /** This section as nested maps, for saving. */
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            result.put(entry.getKey(), value instanceof MemorySection s ? s.toMap() : value);
        }
        return result;
    }

    @Override
    public String toString() {
        // Bukkit's string also names the root's class; this stub gives only the path.
        return getClass().getSimpleName() + "[path='" + path + "']";
    }
}
