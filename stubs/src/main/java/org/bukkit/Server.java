// Stand-in for a Bukkit server with Vault, not a game: it loads each plugins/*.jar as a server does, keeps the
// online players, ops and permissions, pays Vault deposits into in-memory balances, and reads console lines:
//   join NAME / quit NAME, op NAME, NAME /command [args], stop; any other line is a console command.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    /** Every line printed, to the console or to a player, in order. */
    public final List<String> printed = new ArrayList<>();
    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender("CONSOLE");
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, Boolean> playerPermissions = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private final Map<String, Double> balances = new HashMap<>();

    /** A server whose plugins/ folder is in the given folder. */
    public Server(File folder) {
        this.folder = folder;
        Bukkit.server = this;
        // Vault's own entry; the economy it serves is this server's.
        pluginManager.plugins.put("Vault", new JavaPlugin() { });
        servicesManager.register(Economy.class, (name, amount) ->
                print(name + "'s balance: " + balances.merge(name.toLowerCase(), amount, Double::sum)));
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
            server.load(loader, loader.findResource("plugin.yml"));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.run(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.exit(0);
    }

    /** Loads, registers and enables the plugin that the plugin.yml describes, from the loader's classes. */
    public void load(ClassLoader loader, URL pluginYml) throws Exception {
        onServerThread(() -> {
            PluginDescriptionFile description;
            try (InputStream in = pluginYml.openStream()) {
                description = new PluginDescriptionFile(in);
            }
            JavaPlugin plugin = JavaPlugin.load(loader, description, new File(folder, "plugins/" + description.getName()));
            pluginManager.plugins.put(description.getName(), plugin);
            description.getPermissions().forEach((node, settings) ->
                    permissionDefaults.put(node, String.valueOf(settings.get("default"))));
            description.getCommands().keySet().forEach(name -> commands.put(name.toLowerCase(), plugin));
            plugin.setEnabled(true);
            return null;
        });
    }

    /** Runs one console line on the server thread and waits for it. */
    public void run(String line) throws Exception {
        onServerThread(() -> {
            String[] words = line.trim().split(" +", 2);
            String rest = words.length > 1 ? words[1] : "";
            if (words[0].equals("join")) {
                Player player = new Player(rest);
                online.put(rest.toLowerCase(), player);
                pluginManager.callEvent(new PlayerJoinEvent(player));
            } else if (words[0].equals("quit")) {
                online.remove(rest.toLowerCase());
            } else if (words[0].equals("op")) {
                ops.add(rest.toLowerCase());
            } else if (rest.startsWith("/")) {
                Player player = getPlayer(words[0]);
                if (player == null) {
                    print(words[0] + " is not online");
                } else {
                    dispatchCommand(player, rest.substring(1));
                }
            } else if (!words[0].isEmpty()) {
                dispatchCommand(console, line.trim());
            }
            return null;
        });
    }

    private void onServerThread(Callable<Void> task) throws Exception {
        try {
            scheduler.thread.submit(task).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** Runs a plugin's command; a command that no plugin declares is the game's own, printed as run. */
    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        JavaPlugin plugin = commands.get(words[0].toLowerCase());
        if (plugin == null) {
            print("ran: " + line);
        } else {
            plugin.onCommand(sender, new Command(words[0].toLowerCase()), words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /** plugin.yml's default for a node (true, op, not op, false), ops for a node none declares; a node set on the player wins. */
    public boolean hasPermission(Player player, String node) {
        Boolean set = playerPermissions.get(player.getName().toLowerCase() + " " + node);
        if (set != null) {
            return set;
        }
        String value = permissionDefaults.getOrDefault(node, "op");
        return value.equals("true") || value.equals(player.isOp() ? "op" : "not op");
    }

    /** Sets a node on one player, as a permissions plugin would. */
    public void setPermission(String name, String node, boolean value) {
        playerPermissions.put(name.toLowerCase() + " " + node, value);
    }

    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase());
    }

    /** The online player of that name, case ignored, else null. */
    public Player getPlayer(String name) {
        return online.get(name.toLowerCase());
    }

    public Collection<Player> getOnlinePlayers() {
        return online.values();
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public void print(String line) {
        printed.add(line);
        System.out.println(line);
    }
}
