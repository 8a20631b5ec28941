/*
 * Runs a referral-code plugin in which a player gets a six-character code and another player
 * redeems it, earning an invited prize while the code's creator earns an inviter prize. Each code
 * lives in the plugin config as a numbered entry with creator, code, all (everyone who redeemed
 * it) and notify (redeemers whose notice to the creator is still pending), and the string key
 * "counter" holds how many entries exist. Every lookup scans entries 0 through counter-1. onEnable
 * sets the prefix, writes the default files, checks the published version and looks up the Vault
 * economy, after which the command handler and the delayed join task share the config and the
 * static econ field.
 */
package moda84.rpg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bstats.bukkit.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class main extends JavaPlugin implements Listener {

    /**
     * Reads the first line returned by the update endpoint and treats it as the newest published
     * version, which callers compare with the plugin's own version string. Each call opens a new
     * connection, and network errors reach the caller as IOException.
     */
    public String getLatestVersion() throws IOException {
        URL url = new URL("https://api.spigotmc.org/legacy/update.php?resource=105173");
        InputStream inputStream = url.openStream();
        Scanner scanner = new Scanner(inputStream);
        String string = scanner.nextLine();
        scanner.close();
        return string;
    }

    /**
     * Stays null until setupEconomy finds a provider, and is read both by the command handler and
     * by the delayed join task.
     */
    private static Economy econ = null;

    /**
     * Builds the code one position at a time: a first coin flip chooses a digit or a letter, and a
     * second flip chooses uppercase or lowercase. For example, the draws rand=1, rand1=0,
     * nextInt(26)=2 give 'A'+2, which is 67 or 'C', while rand=0 with nextInt(10)=7 appends "7".
     */
    public static String getVerifyCode() {
        Random randomNumber = new Random();
        String code = "";
        int rand = -1;
        int rand1 = -1;

        for (int i = 0; i < 6; ++i) {
            rand = randomNumber.nextInt(2);
            if (rand == 1) {
                rand1 = randomNumber.nextInt(2);
                if (rand1 == 0) {
                    code = code + (char) (randomNumber.nextInt(26) + 'A');
                } else {
                    code = code + (char) (randomNumber.nextInt(26) + 'a');
                }
            } else {
                // Concatenating the int appends its single decimal digit.
                code = code + randomNumber.nextInt(10);
            }
        }
        return code;
    }

    /**
     * Shown only until onEnable replaces it with the prefix from messages.yml.
     */
    String prefix = "ERROR PREFIX!!!";

    /**
     * Returns false and leaves econ null when Vault or an Economy provider is absent. onEnable
     * ignores the result, so a redemption with a MONEY prize tries again.
     */
    private boolean setupEconomy() {
        // The Vault plugin must be loaded before the services manager is asked for the registered
        // Economy provider.
        if (this.getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = this.getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }

    /**
     * Pays prize.inviter to the code's creator: MONEY as an amount through Vault, COMMAND run as
     * console with %player% replaced.
     */
    private void payInviterPrize(String creator) {
        // The two type checks are independent, so a type other than MONEY or COMMAND pays nothing,
        // and a missing type key throws NullPointerException from equalsIgnoreCase.
        if (getConfig().getString("prize." + "inviter" + ".type").equalsIgnoreCase("MONEY")) {
            econ.depositPlayer(creator, Double.parseDouble(getConfig().getString("prize." + "inviter" + ".prize")));
        }
        if (getConfig().getString("prize." + "inviter" + ".type").equalsIgnoreCase("COMMAND")) {
            Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), getConfig().getString("prize." + "inviter" + ".prize").replace("%player%", creator));
        }
    }
    int pluginId = 16391;
    /**
     * Java initializes this field when the plugin instance is constructed, which happens before
     * onEnable runs.
     */
    Metrics metrics = new Metrics(this, pluginId);

    @Override
    public void onEnable() {

        // Registering this class as a listener is what routes join events to onPlayerJoin.
        getServer().getPluginManager().registerEvents(this, this);
        File config = new File(this.getDataFolder() + File.separator + "config.yml");
        File mes = new File(this.getDataFolder() + File.separator + "messages.yml");
        // messages.yml is loaded first, and it is loaded again after saveResource because loading
        // a file that does not yet exist gives an empty configuration.
        YamlConfiguration mess = YamlConfiguration.loadConfiguration(mes);

        if (!mes.exists()) {
            saveResource("messages.yml", true);
            mes = new File(this.getDataFolder() + File.separator + "messages.yml");
            mess = YamlConfiguration.loadConfiguration(mes);
        }

        // The prefix is read only here, so referralreload, which reloads only config.yml, leaves
        // it unchanged.
        prefix = mess.getString("prefix").replace("&", "§");
        if (!config.exists()) {


                // These two calls write the bundled config.yml only when no file exists on disk.
                this.getConfig().options().copyDefaults(true);
                this.saveDefaultConfig();
        }
        try {
            // The check runs synchronously during enable. Because of the catch, a network failure
            // is logged and setupEconomy below still runs.
            if (!getLatestVersion().equals(this.getDescription().getVersion())) {
                Logger log = Logger.getLogger("Minecraft");
                log.warning(prefix + " §cNEW VERSION IS OUT!!!");
                log.warning(prefix + " §cUPDATE NOW: www.spigotmc.org/resources/easyreferral.105173/");
            }
        } catch (IOException ex) {
            Logger.getLogger(main.class.getName()).log(Level.SEVERE, null, ex);
        }

        setupEconomy();
    }

    @EventHandler
    public void onPlayerJoin(final PlayerJoinEvent e) {
        // messages.yml is re-read on every join, so edits to it take effect without a restart.
        File mes = new File(this.getDataFolder() + File.separator + "messages.yml");
        YamlConfiguration mess = YamlConfiguration.loadConfiguration(mes);
        File config = new File(this.getDataFolder() + File.separator + "config.yml");

            try {
                // The remote version is fetched before the op test, so every join makes a request,
                // and only operators see the warning.
                if (!getLatestVersion().equals(this.getDescription().getVersion()) && e.getPlayer().isOp()) {
                    e.getPlayer().sendMessage(prefix + " §cNEW VERSION IS OUT!!!");
                    e.getPlayer().sendMessage(prefix + " §cUPDATE NOW: www.spigotmc.org/resources/easyreferral.105173/");
                }
            } catch (IOException ex) {
                Logger.getLogger(main.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Deliver pending referral notifications shortly after the player joins
            new BukkitRunnable() {
                // runTaskLater runs this on the main server thread 19 ticks after the join.
                @Override
                public void run() {
                    // counter is stored as a string and parsed again on each pass; a missing or
                    // non-numeric value throws NumberFormatException.
                    for (int i = 0; i < Integer.parseInt(getConfig().getString("counter")); i++) {
                        if (getConfig().getString(i + ".creator") != null && getConfig().getString(i + ".creator").equalsIgnoreCase(e.getPlayer().getName())) {
                            // With a MONEY prize and no economy, the notices stay queued for a later join.
                            if (getConfig().getStringList(i + ".notify").size() > 0 && (!getConfig().getString("prize." + "inviter" + ".type").equalsIgnoreCase("MONEY") || econ != null || setupEconomy())) {

                                // Walking from the last index down means that removing index k
                                // never shifts the pending names not yet visited. For example,
                                // with [A,B,C], k=2 removes C, k=1 removes B and k=0 removes A,
                                // and each removal pays the inviter prize once.
                                for (int k = getConfig().getStringList(i + ".notify").size() - 1; k > -1; k--) {

                                    if (getConfig().getStringList(i + ".notify").get(k) != null) {
                                        e.getPlayer().sendMessage(prefix + mess.getString("notify").replace("%nickname%", getConfig().getStringList(i + ".notify").get(k)).replace("&", "§"));
                                        payInviterPrize(getConfig().getString(i + ".creator"));
                                        e.getPlayer().sendMessage(prefix + mess.getString("prize").replace("%prize%", getConfig().getString("prize." + "inviter" + ".message")).replace("&", "§"));
                                        List<String> list = getConfig().getStringList(i + ".notify");
                                        list.remove(k);
                                        // The shortened list is written back and saved after every
                                        // single notice, so a redeemer whose notice has already
                                        // been handled is off the disk queue even if a later step
                                        // fails.
                                        getConfig().set(i + ".notify", list);
                                        try {
                                            getConfig().save(config);
                                        } catch (IOException ex) {
                                            Logger.getLogger(main.class.getName()).log(Level.SEVERE, null, ex);
                                        }

                                    }

                                }
                            }
                        }
                    }
                }
            }.runTaskLater(this, 19L);
        }

    /**
     * /referral with no arguments creates or shows a code, /referral with one argument redeems a
     * code, and /referralreload reloads the config for holders of the permission. The method
     * always returns true, so the server never prints a usage message, and other argument counts
     * do nothing.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        File mes = new File(this.getDataFolder() + File.separator + "messages.yml");
        YamlConfiguration mess = YamlConfiguration.loadConfiguration(mes);
        File config = new File(this.getDataFolder() + File.separator + "config.yml");
        if (command.getName().equalsIgnoreCase("referral") && args.length == 0) {

            // A player may create only one entry; the creator's name is matched ignoring case, and
            // a repeat request is shown the existing code.
            for (int i = 0; i < Integer.parseInt(getConfig().getString("counter")); i++) {
                if (getConfig().getString(i + ".creator") != null && getConfig().getString(i + ".creator").equalsIgnoreCase(sender.getName())) {
                    sender.sendMessage(prefix + mess.getString("already").replace("%code%", getConfig().getString(i + ".code")).replace("&", "§"));
                    return true;
                }
            }



            // Rechecks the new code against every stored code after each regeneration and stops
            // only after a full pass with no match. The comparison is case-sensitive here, while
            // the redemption lookup ignores case.
            String code = getVerifyCode();
            boolean codenotrepeat = false;
            // Regenerate until the code differs from every existing one
            while (!codenotrepeat) {

                codenotrepeat = true;
                for (int i = 0; i < Integer.parseInt(getConfig().getString("counter")); i++) {

                    if (getConfig().getString(i + ".code") != null && getConfig().getString(i + ".code").equals(code)) {
                        code = getVerifyCode();
                        codenotrepeat = false;
                        break;
                    }



                }
            }


            // The new entry takes index counter, and counter then goes up by one. For example,
            // with counter "3" the code is written under 3.creator and 3.code, and counter becomes
            // "4". No code path removes entries, so the indices stay dense.
            int count = Integer.parseInt(this.getConfig().getString("counter"));
            this.getConfig().set(count + ".creator", sender.getName());
            this.getConfig().set(count + ".code", code);
            this.getConfig().set(count + ".all", new ArrayList<>());
            this.getConfig().set(count + ".notify", new ArrayList<>());
            count++;
            // Stored as a string because every reader uses getString followed by parseInt.
            this.getConfig().set("counter", count + "");
            sender.sendMessage(prefix + mess.getString("created").replace("%code%", code).replace("&", "§"));
            sender.sendMessage(prefix + mess.getString("share").replace("%code%", code).replace("&", "§"));
            try {
                getConfig().save(config);
            } catch (IOException ex) {
                Logger.getLogger(main.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if (command.getName().equalsIgnoreCase("referral") && args.length == 1) {
            // nocode stays true until a redemption succeeds, and urcode records an attempt to
            // redeem one's own code; together they decide whether notfound is sent.
            boolean nocode = true;
            boolean urcode = false;
            boolean offline = true;
            int senderEntry = -1;
            int codeEntry = -1;
            // A player may redeem only one code in total, so the all list of every entry is
            // searched for the sender, ignoring case.
            for (int i = 0; i < Integer.parseInt(getConfig().getString("counter")); i++) {
                if (getConfig().getStringList(i + ".all") != null) {
                    for (int t = 0; t < getConfig().getStringList(i + ".all").size(); t++) {
                        if (getConfig().getStringList(i + ".all").get(t).equalsIgnoreCase(sender.getName())) {
                            sender.sendMessage(prefix + mess.getString("alreadyuse").replace("&", "§"));
                            return true;
                        }
                    }
                }
            }


            // codeEntry is the entry whose code matches, ignoring case. senderEntry is the sender's own
            // entry. The last match wins for each.
            for (int i = 0; i < Integer.parseInt(getConfig().getString("counter")); i++) {
                if (getConfig().getString(i + ".code") != null && getConfig().getString(i + ".code").equalsIgnoreCase(args[0])) {
                    codeEntry = i;
                }
                if (getConfig().getString(i + ".creator") != null && getConfig().getString(i + ".creator").equalsIgnoreCase(sender.getName())) {
                    senderEntry = i;
                }
            }
            // Blocks reciprocal referrals. If B has redeemed A's code, then when A tries B's code,
            // senderEntry is A's entry, whose all list contains B, the creator of the code entry,
            // so A receives cantuse.
            if (senderEntry != -1 && codeEntry != -1) {
                for (int t = 0; t < getConfig().getStringList(senderEntry + ".all").size(); t++) {
                    if (getConfig().getStringList(senderEntry + ".all").get(t).equalsIgnoreCase(getConfig().getString(codeEntry + ".creator"))) {
                        sender.sendMessage(prefix + mess.getString("cantuse").replace("&", "§"));
                        return true;
                    }
                }
            }

            // This final match uses equals, so a code that matched only when ignoring case above
            // is not redeemed here and ends in notfound.
            for (int i = 0; i < Integer.parseInt(getConfig().getString("counter")); i++) {
                if (getConfig().getString(i + ".code") != null && getConfig().getString(i + ".code").equals(args[0])) {
                    if (!getConfig().getString(i + ".creator").equalsIgnoreCase(sender.getName())) {
                        // MONEY prizes need a Vault economy, which may register after this plugin.
                        if ((getConfig().getString("prize." + "invited" + ".type").equalsIgnoreCase("MONEY") || getConfig().getString("prize." + "inviter" + ".type").equalsIgnoreCase("MONEY")) && econ == null && !setupEconomy()) {
                            sender.sendMessage(prefix + "§cNo economy found, the prize cannot be paid");
                            return true;
                        }
                        if (getConfig().getString("prize." + "invited" + ".type").equalsIgnoreCase("MONEY")) {
                            // The prize string is parsed as an amount, so an empty value
                            // throws.
                            econ.depositPlayer(sender.getName(), Double.parseDouble(getConfig().getString("prize." + "invited" + ".prize")));
                        }
                        // A COMMAND prize runs as the console with %player% replaced by the
                        // redeemer's name.
                        if (getConfig().getString("prize." + "invited" + ".type").equalsIgnoreCase("COMMAND")) {
                            Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), getConfig().getString("prize." + "invited" + ".prize").replace("%player%", sender.getName()));
                        }

                        // Adding the sender to all is what the one-redemption check and the
                        // reciprocal check above read on later commands.
                        List<String> all = this.getConfig().getStringList(i + ".all");
                        all.add(sender.getName());
                        this.getConfig().set(i + ".all", all);
                        sender.sendMessage(prefix + mess.getString("activated").replace("%nickname%", getConfig().getString(i + ".creator")).replace("%prize%", getConfig().getString("prize." + "invited" + ".message")).replace("&", "§"));
                        // The inviter is paid here when online. When offline, the sender is
                        // queued in notify, and the join handler sends the notice and pays the
                        // inviter's prize.
                        if (this.getServer().getPlayer(getConfig().getString(i + ".creator")) != null && this.getServer().getPlayer(getConfig().getString(i + ".creator")).isOnline()) {
                            this.getServer().getPlayer(getConfig().getString(i + ".creator")).sendMessage(mess.getString("notify").replace("%nickname%", sender.getName()).replace("&", "§"));
                            payInviterPrize(getConfig().getString(i + ".creator"));
                            this.getServer().getPlayer(getConfig().getString(i + ".creator")).sendMessage(mess.getString("prize").replace("%prize%", getConfig().getString("prize." + "inviter" + ".message")).replace("&", "§"));
                            offline = false;

                        }
                        if (offline) {
                            List<String> notify = getConfig().getStringList(i + ".notify");
                            notify.add(sender.getName());
                            getConfig().set(i + ".notify", notify);
                        }
                        // A single save persists the updated all list and any new notify entry.
                        try {
                            getConfig().save(config);
                        } catch (IOException ex) {
                            Logger.getLogger(main.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        nocode = false;

                    } else {
                        sender.sendMessage(prefix + mess.getString("cantuseown").replace("&", "§"));
                        urcode = true;

                    }
                }
            }
            // notfound is sent only when no entry matched exactly and the sender was not trying
            // their own code.
            if (nocode && !urcode) {
                sender.sendMessage(prefix + mess.getString("notfound").replace("&", "§"));
            }
        } else if (command.getName().equalsIgnoreCase("referralreload") && sender.hasPermission("moda84.eref.reload")) {
            this.reloadConfig();
            sender.sendMessage(prefix + mess.getString("reload").replace("&", "§"));
        }
        return true;
    }
}
