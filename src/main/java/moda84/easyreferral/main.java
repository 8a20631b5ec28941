/*
 * Runs a referral-code plugin: a player creates a six-character code with /referral, another
 * player redeems it with /referral <code>, and both sides receive a configured MONEY or COMMAND
 * prize. All referral state lives in config.yml as numbered entries 0 to counter-1, each holding
 * creator, code, an 'all' list of redeemers and a 'notify' list of pending notices, with 'counter'
 * stored as a string. onEnable prepares messages.yml and config.yml and hooks the Vault economy;
 * onCommand creates or redeems codes and saves the config after each change; onPlayerJoin drains
 * an inviter's notify queue and pays deferred prizes. Message texts are re-read from messages.yml
 * on each command or join, and '&' is turned into the '§' colour marker before sending.
 */
package moda84.easyreferral;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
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
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Serves as both the plugin main class and its own event listener, registered with the server in
 * onEnable.
 */
public class main extends JavaPlugin implements Listener {

    /**
     * Vault economy provider; stays null until setupEconomy succeeds, and the MONEY prize paths
     * call setupEconomy again whenever it is still null.
     */
    private static Economy econ = null;

    /**
     * Replaced in onEnable by the messages.yml prefix with '&' converted; this placeholder is what
     * messages carry if onEnable never sets it.
     */
    String prefix = "ERROR PREFIX!!!";
    int pluginId = 16391;
    /**
     * Metrics is constructed with this plugin instance and pluginId during field initialisation,
     * before onEnable runs.
     */
    Metrics metrics = new Metrics(this, pluginId);
    
    /**
     * Fills in each missing key of messages.yml with a default text and writes the file back only
     * if at least one key was added, returning true exactly in that case. Values already present
     * are left untouched, so edited messages survive. A failed save is logged and the method still
     * returns true.
     */
    public boolean SetupMessagesConfig() {
      File mes = new File(this.getDataFolder() + File.separator + "messages.yml");
      FileConfiguration mess = YamlConfiguration.loadConfiguration(mes);
      
      boolean found = false;
    
      if (mess.getString("prefix") == null) {
        mess.set("prefix", "&f[&6EasyReferral&f] ");
        found = true;
      } 
      if (mess.getString("notify") == null) {
        mess.set("notify", "&eCongratulations! Player %nickname% activated your referral code!");
        
        found = true;
      } 
      if (mess.getString("already") == null) {
        mess.set("already", "&eYour nickname already has a referral program, your code is %code%");
        
        found = true;
      } 
      if (mess.getString("created") == null) {
        mess.set("created", "&eSuccessfully created! Your code is %code%");
        
        found = true;
      } 
      if (mess.getString("share") == null) {
        mess.set("share", "&eTell his friends to get a reward, they must enter the command: /referral %code%");
        
        found = true;
      } 
      if (mess.getString("alreadyuse") == null) {
        mess.set("alreadyuse", "&cYou have already received your prize");
        
        found = true;
      } 
      if (mess.getString("cantuse") == null) {
        mess.set("cantuse", "&cYou cannot use invitations from players you have invited!");
        
        found = true;
      } 
      if (mess.getString("activated") == null) {
        mess.set("activated", "&aYou have activated %nickname%'s code and got %prize%");
        
        found = true;
      } 
      if (mess.getString("prize") == null) {
        mess.set("prize", "&eYou received %prize% for inviting a player");
        
        found = true;
      } 
      if (mess.getString("cantuseown") == null) {
          mess.set("cantuseown", "&eYou can't activate your own code");
          
          found = true;
      } 
      if (mess.getString("notfound") == null) {
          mess.set("notfound", "&cCode not found");
          
          found = true;
      } 
      if (mess.getString("reload") == null) {
        // The reload message defaults to empty, so /referralreload then sends only the prefix.
        mess.set("reload", "");
        
        found = true;
      } 
      if (mess.getString("noperms") == null) {
          mess.set("noperms", "&cNo perms!");
          
          found = true;
       } 
      
      if (found) {
        try {
          mess.save(mes);
        } catch (IOException ex) {
          Logger.getLogger(main.class
            .getName()).log(Level.SEVERE, null, ex);
        } 
        return true;
      } 
      return false;
    }
    /**
     * Returns the first line read from a remote update endpoint; network failures propagate as
     * IOException to onEnable and onPlayerJoin, which log them.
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
     * Builds six characters; each position is a digit with probability 1/2, otherwise an uppercase
     * or a lowercase letter with 1/4 each. Example: draws 1, 0, 7 give 'H' (7 + 'A'), while draws
     * 0, 4 give '4'. Uniqueness is not checked here; onCommand regenerates on a clash.
     */
    public static String getVerifyCode(){
		Random random = new SecureRandom();
		String code = "";
		int rand = -1;
		int rand1 = -1;
		
		for (int i = 0; i<6; i++) {
			rand = random.nextInt(2);
			if (rand == 1) {
				rand1 = random.nextInt(2);
				if (rand1 == 0) {
					code += (char) (random.nextInt(26) + 'A');
				} else {
					code += (char) (random.nextInt(26) + 'a');
				}
			} else {
				code += random.nextInt(10);
			}
		}
    	return code;
    }
    
    /**
     * Returns false when Vault is absent or no Economy service is registered; on success stores
     * the provider in econ. Each call queries the services manager again, which lets later callers
     * pick up an economy that registered after this plugin.
     */
    private boolean setupEconomy()
    {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }
    /**
     * Pays prize.inviter to the code's creator: MONEY as an amount through Vault, COMMAND run as
     * console with %player% replaced. Any other type pays nothing.
     */
    private void payInviterPrize(String creator) {
        // The prize text is parsed as a double, e.g. '100' deposits 100.0; callers must have a
        // non-null econ before a MONEY prize reaches here.
        if (getConfig().getString("prize.inviter.type").equalsIgnoreCase("MONEY")) {
          econ.depositPlayer(creator, Double.parseDouble(getConfig().getString("prize.inviter.prize")));
        }
        if (getConfig().getString("prize.inviter.type").equalsIgnoreCase("COMMAND")) {
          Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), getConfig().getString("prize.inviter.prize").replace("%player%", creator));
        }
    }
    @Override
    public void onEnable(){
      // Registers this instance so onPlayerJoin receives join events.
      getServer().getPluginManager().registerEvents(this, this);
      
      File config = new File(getDataFolder() + File.separator + "config.yml");
      
      File mes = new File(getDataFolder() + File.separator + "messages.yml");
      FileConfiguration mess = YamlConfiguration.loadConfiguration(mes);
      // When messages.yml is missing, the bundled copy is written and re-read so that the prefix
      // lookup below finds a value.
      if (!mes.exists()) {
    	  saveResource("messages.yml", true);
    	  mes = new File(getDataFolder() + File.separator + "messages.yml");
          mess = YamlConfiguration.loadConfiguration(mes);
      } 
      // Converts '&' colour codes to '§'; every message sent later goes through the same
      // replacement.
      prefix = mess.getString("prefix").replace("&", "§");
      
      // Writes the bundled default config only when none exists, so existing referral entries and
      // the counter are kept.
      if (!config.exists()) {
    	  getConfig().options().copyDefaults(true);
          saveDefaultConfig();
      }
      
      try {
  		// Any difference from the plugin's own version string triggers the notice, not only a
  		// newer one; the remote endpoint is queried a second time to print the latest value.
  		if (!getLatestVersion().equals(getDescription().getVersion())) { 
  			Bukkit.getConsoleSender().sendMessage(prefix + " §cNEW VERSION IS OUT!!!");
  			Bukkit.getConsoleSender().sendMessage(prefix + " §eLatest: §a" + getLatestVersion() + "§e Your: §c" + getDescription().getVersion());
  			Bukkit.getConsoleSender().sendMessage(prefix + " §cUPDATE NOW: www.spigotmc.org/resources/easyreferral.105173/");
  		}
  	  } catch (IOException ex) { Logger.getLogger(main.class
  	      .getName()).log(Level.SEVERE, null, ex); }
      
      // The result is ignored here; the MONEY prize paths retry setupEconomy when econ is still
      // null.
      setupEconomy();
      // Runs after the prefix was read above, so keys it adds only show up when messages.yml is
      // next loaded, which commands and joins do each time.
      SetupMessagesConfig();
    }
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent e) {
      File mes = new File(getDataFolder() + File.separator + "messages.yml");
      FileConfiguration mess = YamlConfiguration.loadConfiguration(mes);
      File config = new File(getDataFolder() + File.separator + "config.yml");
      
      try {
  		// Each join repeats the remote version check; only operators or holders of
  		// refdev.easyref.notify see the notice.
  		if (!getLatestVersion().equals(getDescription().getVersion())) { 
  			if (e.getPlayer().isOp() || e.getPlayer().hasPermission("refdev.easyref.notify")) {
  				e.getPlayer().sendMessage(prefix + " §cNEW VERSION IS OUT!!!");
  				e.getPlayer().sendMessage(prefix + " §cUPDATE NOW: www.spigotmc.org/resources/easyreferral.105173/");
  			}
  		}
  	  } catch (IOException ex) { Logger.getLogger(main.class
  	      .getName()).log(Level.SEVERE, null, ex); }
      
      // Scans every entry for ones created by the joining player, with names compared
      // case-insensitively, that still have queued notices.
      for (int i = 0; i < Integer.parseInt(getConfig().getString("counter")); i++) {
        if (getConfig().getString(i + ".creator") != null && 
          getConfig().getString(i + ".creator").equalsIgnoreCase(e.getPlayer().getName()) && 
          getConfig().getStringList(i + ".notify").size() > 0 &&
          // With a MONEY prize and no economy, the notices stay queued for a later join.
          (!getConfig().getString("prize.inviter.type").equalsIgnoreCase("MONEY") || econ != null || setupEconomy())) {
          // Walks the notify list from the end so removing index i1 does not shift entries still
          // to be visited. Each queued name yields one notice and one inviter prize, and the
          // shortened list is saved at once so that name is not paid again on a later join.
          // Example: notify [A, B] handles B first and saves [A], then handles A and saves [].
          for (int i1 = getConfig().getStringList(i + ".notify").size() - 1; i1 > -1; i1--) {
            if (getConfig().getStringList(i + ".notify").get(i1) != null) {
              e.getPlayer().sendMessage(prefix + mess
                  .getString("notify").replace("%nickname%", getConfig().getStringList(i + ".notify").get(i1)).replace("&", "§"));
              payInviterPrize(getConfig().getString(i + ".creator"));
              e.getPlayer().sendMessage(prefix + mess
                  .getString("prize").replace("%prize%", getConfig().getString("prize.inviter.message")).replace("&", "§"));
              List<String> list = getConfig().getStringList(i + ".notify");
              list.remove(i1);
              getConfig().set(i + ".notify", list);
              try {
                getConfig().save(config);
              } catch (IOException ex) {
                Logger.getLogger(main.class
                    .getName()).log(Level.SEVERE, null, ex);
              } 
            } 
          } 
        } 
      } 
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
      File mes = new File(getDataFolder() + File.separator + "messages.yml");
      FileConfiguration mess = YamlConfiguration.loadConfiguration(mes);
      File config = new File(getDataFolder() + File.separator + "config.yml");
      if (command.getName().equalsIgnoreCase("referral") && args.length == 0) {
    	if (!sender.hasPermission("refdev.easyref.invite")) {
    		sender.sendMessage(prefix + mess.getString("noperms").replace("&", "§"));
    	    return true;
    	}
        // A player owns at most one code; an existing one is shown again instead of creating
        // another.
        for (int i1 = 0; i1 < Integer.parseInt(getConfig().getString("counter")); i1++) {
          if (getConfig().getString(i1 + ".creator") != null && 
            getConfig().getString(i1 + ".creator").equalsIgnoreCase(sender.getName())) {
            sender.sendMessage(prefix + mess
                .getString("already").replace("%code%", getConfig().getString(i1 + ".code")).replace("&", "§"));
            return true;
          } 
        } 
        
        String code = getVerifyCode();        
        boolean codenotrepeat = false;
        // regenerate the code until it matches no existing one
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
        
        
        // The new entry takes index counter, then counter is incremented and stored back as a
        // string; e.g. counter '3' creates entry 3 and becomes '4'.
        int count = Integer.parseInt(getConfig().getString("counter"));
        getConfig().set(count + ".creator", sender.getName());
        getConfig().set(count + ".code", code);
        // 'all' collects the players who redeemed this code and 'notify' queues their names for
        // the inviter while offline.
        getConfig().set(count + ".all", new ArrayList<>());
        getConfig().set(count + ".notify", new ArrayList<>());
        
        count++;
        getConfig().set("counter", count + "");
        sender.sendMessage(prefix + mess
            .getString("created").replace("%code%", code).replace("&", "§"));
        sender.sendMessage(prefix + mess
            .getString("share").replace("%code%", code).replace("&", "§"));
        // Saved after the messages are sent; if saving fails, the error is logged and the new
        // entry exists only in the loaded configuration.
        try {
          getConfig().save(config);
        } catch (IOException ex) {
          Logger.getLogger(main.class
              .getName()).log(Level.SEVERE, null, ex);
        } 
      } else if (command.getName().equalsIgnoreCase("referral") && args.length == 1) {
    	if (!sender.hasPermission("refdev.easyref.accept")) {
    		sender.sendMessage(prefix + mess.getString("noperms").replace("&", "§"));
    	    return true;
    	}
        boolean nocode = true;
        boolean urcode = false;
        boolean offline = true;
        
        int senderEntry = -1;
        int codeEntry = -1;
        
        // Each player can redeem at most one code: the sender's name appearing in any entry's
        // 'all' list ends the command.
        for (int i1 = 0; i1 < Integer.parseInt(getConfig().getString("counter")); i1++) {
 	       if (getConfig().getStringList(i1 + ".all") != null) {
 	    	   for (int i2 = 0; i2 < getConfig().getStringList(i1 + ".all").size(); i2++) {
 	    		   if (getConfig().getStringList(i1 + ".all").get(i2).equalsIgnoreCase(sender.getName())) {
 	 	    		   sender.sendMessage(prefix + mess
 	 	                    .getString("alreadyuse").replace("&", "§"));
 	    			   return true;
 	    		   }
 	    	   }
 	       }
        }
        
        // After the loop, codeEntry holds the last entry whose code matches case-insensitively and
        // senderEntry holds the entry created by the sender, each -1 when none matches.
        for (int i1 = 0; i1 < Integer.parseInt(getConfig().getString("counter")); i1++) {
          if (getConfig().getString(i1 + ".code") != null && 
            getConfig().getString(i1 + ".code").equalsIgnoreCase(args[0])) {
            codeEntry = i1;
          }
          if (getConfig().getString(i1 + ".creator") != null && 
            getConfig().getString(i1 + ".creator").equalsIgnoreCase(sender.getName())) {
            senderEntry = i1;
          } 
        } 
        
        // Blocks a mutual referral: if the code's creator already redeemed the sender's own code,
        // the sender cannot redeem back. Example: B redeemed A's code, so A's 'all' lists B; A
        // then trying B's code gets cantuse.
        if (senderEntry != -1 && codeEntry != -1) {
          for (int i2 = 0; i2 < getConfig().getStringList(senderEntry + ".all").size(); i2++) {
            if (getConfig().getStringList(senderEntry + ".all").get(i2).equalsIgnoreCase(getConfig().getString(codeEntry + ".creator"))) {
              sender.sendMessage(prefix + mess
                  .getString("cantuse").replace("&", "§"));
              return true;
            } 
          } 
        }
    	
        // Redemption compares codes with case-sensitive equals, unlike the case-insensitive lookup
        // in the previous loop.
        for (int i1 = 0; i1 < Integer.parseInt(getConfig().getString("counter")); i1++) {
          if (getConfig().getString(i1 + ".code") != null && 
            getConfig().getString(i1 + ".code").equals(args[0]))
            if (!getConfig().getString(i1 + ".creator").equalsIgnoreCase(sender.getName())) {
              // MONEY prizes need a Vault economy, which may register after this plugin.
              if ((getConfig().getString("prize.invited.type").equalsIgnoreCase("MONEY") || getConfig().getString("prize.inviter.type").equalsIgnoreCase("MONEY")) && econ == null && !setupEconomy()) {
                sender.sendMessage(prefix + "§cNo economy found, the prize cannot be paid");
                return true;
              }
              // MONEY pays the prize as an amount through Vault. COMMAND runs it as console
              // with %player% replaced. Any other type pays nothing, but the activation is still
              // recorded.
              if (getConfig().getString("prize.invited.type").equalsIgnoreCase("MONEY")) {
                econ.depositPlayer(sender.getName(), Double.parseDouble(getConfig().getString("prize.invited.prize")));
              }
              if (getConfig().getString("prize.invited.type").equalsIgnoreCase("COMMAND")) {
                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), getConfig().getString("prize.invited.prize").replace("%player%", sender.getName()));
              }
              // Recording the sender in 'all' is what the first loop checks to refuse a second
              // redemption.
              List<String> all = getConfig().getStringList(i1 + ".all");
              all.add(sender.getName());
              getConfig().set(i1 + ".all", all);
              sender.sendMessage(prefix + mess
                  .getString("activated")
                  .replace("%nickname%", getConfig().getString(i1 + ".creator"))
                  .replace("%prize%", getConfig().getString("prize.invited.message")).replace("&", "§"));
              // An online inviter is paid here. Otherwise the sender is queued in "notify", and
              // onPlayerJoin later sends the message and pays the inviter's prize.
              if (getServer().getPlayer(getConfig().getString(i1 + ".creator")) != null && 
                getServer().getPlayer(getConfig().getString(i1 + ".creator")).isOnline()) {
                getServer().getPlayer(getConfig().getString(i1 + ".creator"))
                  .sendMessage(mess
                    .getString("notify").replace("%nickname%", sender.getName()).replace("&", "§"));
                payInviterPrize(getConfig().getString(i1 + ".creator"));
                getServer().getPlayer(getConfig().getString(i1 + ".creator"))
                .sendMessage(mess
                    .getString("prize").replace("%prize%", getConfig().getString("prize.inviter.message")).replace("&", "§"));
                // Clearing offline skips queuing, so the inviter is not paid a second time on the
                // next join.
                offline = false;
              } 
              if (offline) {
                List<String> notify = getConfig().getStringList(i1 + ".notify");
                notify.add(sender.getName());
                getConfig().set(i1 + ".notify", notify);
              } 
              try {
                getConfig().save(config);
              } catch (IOException ex) {
                Logger.getLogger(main.class
                    .getName()).log(Level.SEVERE, null, ex);
              } 
              // Marks a successful match so the notfound message is skipped.
              nocode = false;
            }else {
              sender.sendMessage(prefix + mess
                  .getString("cantuseown").replace("&", "§"));
              // An attempt on one's own code sends only cantuseown, never notfound as well.
              urcode = true;
            } 
        } 
        if (nocode && !urcode)
          sender.sendMessage(prefix + mess
              .getString("notfound").replace("&", "§")); 
      } else if (command.getName().equalsIgnoreCase("referralreload") && sender.hasPermission("refdev.eref.reload")) {
        // Reloads only config.yml into memory; messages.yml is read fresh on every command anyway,
        // and prefix keeps the value set in onEnable.
        reloadConfig();
        sender.sendMessage(prefix + mess
        .getString("reload").replace("&", "§"));
      } 
      // Every path returns true, so the server never shows the command's usage text.
      return true;
    }
}
