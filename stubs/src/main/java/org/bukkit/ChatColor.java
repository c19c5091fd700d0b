// Stand-in for the Bukkit API (stubs/, see README): only what the plug-in calls.
package org.bukkit;

public enum ChatColor {
    BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), GOLD('6');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }

    public static String stripColor(String input) {
        return input == null ? null : input.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
    }
}
