// Stand-in for the Bukkit API: the priorities that the plugin's handlers name.
package org.bukkit.event;

public enum EventPriority {
    NORMAL, HIGHEST
}
