// Stand-in for the Bukkit API (stubs/, see README): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Player extends HumanEntity, ProjectileSource {
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
}
