// Stand-in for the Bukkit API (stubs/, see README): only what the plug-in calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section held in memory; nested maps become sections, and a path is one key (no dotted paths). */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    protected MemorySection(Map<?, ?> values) {
        values.forEach((key, value) -> this.values.put(String.valueOf(key),
                value instanceof Map<?, ?> map ? new MemorySection(map) : value));
    }

    /** The top-level keys only: the plug-in never asks for deep ones. */
    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (values.get(path) instanceof List<?> items) {
            items.forEach(item -> list.add(String.valueOf(item)));
        }
        return list;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return values.get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = new MemorySection(Map.of());
        values.put(path, section);
        return section;
    }

    @Override
    public void set(String path, Object value) {
        values.put(path, value);
    }

    /** The plain maps and lists that are written out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof MemorySection section ? section.toMap() : value));
        return map;
    }
}
