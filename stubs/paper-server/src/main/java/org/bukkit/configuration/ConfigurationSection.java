// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * Values by dotted path: "a.b" is the key b of the section a. A nested map that is set becomes a
 * section, and setting null removes the key.
 */
public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(final String path) {
        return get(path, null);
    }

    public Object get(final String path, final Object def) {
        final int dot = path.indexOf('.');
        // An empty path finds no key in this stub and gives def, while Bukkit returns the section
        // itself for an empty path.
        if (dot < 0) {
            final Object value = values.get(path);
            return value == null ? def : value;
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child
                ? child.get(path.substring(dot + 1), def)
                : def;
    }

    public void set(final String path, final Object value) {
        final int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, value instanceof Map<?, ?> map ? section(map) : value);
            }
            return;
        }
        final String head = path.substring(0, dot);
        if (!(values.get(head) instanceof ConfigurationSection)) {
            if (value == null) {
                return;
            }
            values.put(head, new ConfigurationSection());
        }
        ((ConfigurationSection) values.get(head)).set(path.substring(dot + 1), value);
    }

    public ConfigurationSection createSection(final String path) {
        final ConfigurationSection section = new ConfigurationSection();
        set(path, section);
        return section;
    }

    /** The keys of this section itself; the plug-in never asks for the deep ones. */
    public Set<String> getKeys(final boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    public String getString(final String path) {
        return getString(path, null);
    }

    /** Any scalar reads as its text, as in Bukkit. */
    public String getString(final String path, final String def) {
        final Object value = get(path, def);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(final String path) {
        return get(path) instanceof Boolean value && value;
    }

    public int getInt(final String path) {
        return getInt(path, 0);
    }

    public int getInt(final String path, final int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(final String path) {
        return getLong(path, 0L);
    }

    public long getLong(final String path, final long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(final String path) {
        return getDouble(path, 0.0D);
    }

    public double getDouble(final String path, final double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public List<?> getList(final String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    public ItemStack getItemStack(final String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }

    public ConfigurationSection getConfigurationSection(final String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public boolean isConfigurationSection(final String path) {
        return get(path) instanceof ConfigurationSection;
    }

    private static ConfigurationSection section(final Map<?, ?> map) {
        final ConfigurationSection section = new ConfigurationSection();
        map.forEach((key, value) -> section.set(String.valueOf(key), value));
        return section;
    }
}
