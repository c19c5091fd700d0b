// Stand-in for the Bukkit API (stubs/, see README): only what the plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends MemorySection {
    public YamlConfiguration() {
        super(Map.of());
    }

    private YamlConfiguration(Map<?, ?> values) {
        super(values);
    }

    /** As on a server, a file that cannot be read or parsed is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            return new YamlConfiguration(new Yaml().load(reader) instanceof Map<?, ?> map ? map : Map.of());
        } catch (IOException | YAMLException ex) {
            Logger.getLogger(YamlConfiguration.class.getName()).warning("Cannot load " + file + ": " + ex.getMessage());
            return new YamlConfiguration();
        }
    }

    /**
     * Unlike Bukkit, creates no missing parent folders first.
     */
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(toMap()));
    }
}
