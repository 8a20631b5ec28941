// Stand-in for the Bukkit API: a player of the stand-in server; messages print as "[NAME] text".
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
    public Player(String name) {
        super(name);
    }

    public boolean isOp() {
        return Bukkit.getServer().isOp(getName());
    }

    public boolean isOnline() {
        return Bukkit.getServer().getPlayer(getName()) == this;
    }

    @Override
    public boolean hasPermission(String node) {
        return Bukkit.getServer().hasPermission(this, node);
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + getName() + "] " + message);
    }
}
