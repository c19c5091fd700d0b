// Stand-in for the Bukkit API (stubs/, see README): only what the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private File dataFolder;
    private Logger logger;

    /** Called by the stand-in server with what it read from plugin.yml, before onEnable. */
    public final void init(String name, Collection<String> commandNames, File dataFolder) {
        this.dataFolder = dataFolder;
        logger = Logger.getLogger(name);
        commandNames.forEach(command -> commands.put(command, new PluginCommand()));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Null for a command that plugin.yml does not declare. */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }
}
