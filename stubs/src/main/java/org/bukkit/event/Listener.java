// Stand-in for the Bukkit API: a class whose @EventHandler methods are registered with the PluginManager.
package org.bukkit.event;

public interface Listener {
}
