// Stand-in for the Bukkit API: who sends a command. This base is the console, which holds every permission
// and whose messages print as they are.
package org.bukkit.command;

import org.bukkit.Bukkit;

public class CommandSender {
    private final String name;

    public CommandSender(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean hasPermission(String node) {
        return true;
    }

    public void sendMessage(String message) {
        Bukkit.getServer().print(message);
    }
}
