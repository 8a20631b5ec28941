/*
 * Runs each feature of the EasyReferral plugin inside the Server class, loaded from the plugin.yml
 * on the test classpath. The tests drive it with console lines such as "join Ann" or "Ann
 * /referral", then check the printed lines and the config.yml the plugin saves under a temporary
 * folder. Each test calls start for a fresh server, then run for later lines, which returns only
 * what those lines printed. Every https connection is answered from the static latest field, so
 * the update check needs no network, and a test that sets latest must reset it to null because all
 * tests share it.
 */
package moda84.easyreferral;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the plugin, run in the stand-in server from the plugin's own plugin.yml. */
class JobsTest {
    /** What the update endpoint answers; null: it can't be reached. */
    static String latest;

    /**
     * JUnit gives each test its own empty folder, so config and message files never carry over
     * between tests.
     */
    @TempDir
    File dir;
    /**
     * The server of the latest start; activationRefusals replaces it with a second server on the
     * same folder.
     */
    Server server;

    @BeforeAll
    static void serveUpdateEndpoint() {
        // The JVM accepts this factory only once and throws an Error on a second call, hence
        // @BeforeAll; returning null for other protocols keeps the JDK's own handlers.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new URLConnection(url) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public InputStream getInputStream() throws IOException {
                        // With the default null every update check fails, so only the test that
                        // sets latest sees a version announced.
                        if (latest == null) {
                            throw new IOException("unreachable");
                        }
                        // The body is the version and a newline, e.g. "99.0\n".
                        return new ByteArrayInputStream((latest + "\n").getBytes());
                    }
                };
            }
        });
        // Turns off the logger named after the plugin's main class, so failed update checks and
        // other logging stay out of the test output.
        Logger.getLogger(main.class.getName()).setLevel(Level.OFF);
    }

    /** Starts a server in dir, runs the lines, and returns all that it printed. */
    List<String> start(String... lines) throws Exception {
        // The constructor also points Bukkit's static calls at this server, so each start replaces
        // the one the plugin reaches.
        server = new Server(dir);
        ClassLoader loader = getClass().getClassLoader();
        server.load(loader, loader.getResource("plugin.yml"));
        run(lines);
        // This is the live printed list, not a copy, so later runs keep appending to it.
        return server.printed;
    }

    List<String> run(String... lines) throws Exception {
        // The returned subList is a view from this mark, so read it before the next run; once
        // printed grows, using it throws ConcurrentModificationException.
        int from = server.printed.size();
        for (String line : lines) {
            server.run(line);
        }
        return server.printed.subList(from, server.printed.size());
    }

    YamlConfiguration config() {
        // Reads the file again on each call, so it shows what the plugin last saved.
        return YamlConfiguration.loadConfiguration(new File(dir, "plugins/EasyReferral/config.yml"));
    }

    static boolean has(List<String> printed, String text) {
        return printed.stream().anyMatch(line -> line.contains(text));
    }

    /** The code that the player's "created" message gives. */
    String create(String player) throws Exception {
        // (?m) lets $ match at each line end, so the six word characters must close a line;
        // joining the lines lets one pattern scan them all.
        Matcher m = Pattern.compile("(?m)Your code is (\\w{6})$").matcher(String.join("\n", run(player + " /referral")));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    void enableWritesTheFilesAndFillsMissingMessages() throws Exception {
        start();
        File messages = new File(dir, "plugins/EasyReferral/messages.yml");
        assertTrue(new File(dir, "plugins/EasyReferral/config.yml").exists());
        assertTrue(new File(dir, "plugins/bStats/config.yml").exists());
        // Gives only two keys, so the next start must keep "created" as written and fill the rest
        // from the plugin's defaults.
        Files.write(messages.toPath(), "prefix: '<P> '\ncreated: Made %code%\n".getBytes());

        // A new server starts with an empty printed list, so get(0) is Ann's first message after
        // the restart.
        List<String> printed = start("join Ann", "Ann /referral");
        YamlConfiguration filled = YamlConfiguration.loadConfiguration(messages);
        assertEquals("Made %code%", filled.getString("created"));
        assertEquals("&cCode not found", filled.getString("notfound"));
        assertTrue(printed.get(0).startsWith("[Ann] <P> Made "), printed.get(0));
    }

    @Test
    void referralCreatesACodeOnceAndStoresIt() throws Exception {
        List<String> printed = start("join Ann", "Ann /referral");
        // The code is the last six characters of the "created" line.
        String code = printed.get(0).substring(printed.get(0).length() - 6);
        assertTrue(printed.get(0).contains("Successfully created! Your code is " + code));
        assertTrue(printed.get(1).contains("/referral " + code));
        assertEquals(code, config().getString("0.code"));
        assertEquals("Ann", config().getString("0.creator"));
        // The first code is stored under section "0" and counter goes from 0 to 1; a repeated
        // /referral resends the same code and leaves counter at 1.
        assertEquals("1", config().getString("counter"));

        assertTrue(run("Ann /referral").get(0).endsWith("your code is " + code));
        assertEquals("1", config().getString("counter"));
    }

    @Test
    void activationPaysBothSidesOrQueuesTheOfflineInviter() throws Exception {
        start("join Ann", "join Bob", "join Cid", "join Dan");
        String ann = create("Ann");
        String cid = create("Cid");

        List<String> printed = run("Bob /referral " + ann);
        // "Bob's balance" is printed by the economy provider that Server registers, and "ran: give
        // ..." comes from a console command that no plugin declares.
        assertTrue(printed.contains("Bob's balance: 100.0"), printed.toString());
        assertTrue(printed.contains("ran: give Ann diamond 1"), printed.toString());
        assertTrue(has(printed, "[Bob] §f[§6EasyReferral§f] §aYou have activated Ann's code and got 100 coins"));
        assertTrue(has(printed, "[Ann] §eCongratulations! Player Bob activated"));
        assertTrue(has(printed, "[Ann] §eYou received a diamond for inviting a player"));
        assertEquals(Arrays.asList("Bob"), config().getStringList("0.all"));
        // Ann is online, so nothing is queued for her.
        assertEquals(Arrays.asList(), config().getStringList("0.notify"));

        // Cid's code is section "1" because it was created second; with Cid offline, Dan still
        // activates it, but the reward waits in 1.notify and no give command runs.
        printed = run("quit Cid", "Dan /referral " + cid);
        assertTrue(has(printed, "[Dan] §f[§6EasyReferral§f] §aYou have activated Cid's code"));
        assertFalse(has(printed, "give Cid"));
        assertEquals(Arrays.asList("Dan"), config().getStringList("1.notify"));
    }

    @Test
    void theInviterIsToldAndPaidForEachQueuedActivationOnJoin() throws Exception {
        start("join Cid", "join Bob", "join Dan");
        String code = create("Cid");
        run("quit Cid", "Bob /referral " + code, "Dan /referral " + code);

        List<String> printed = run("join Cid");
        // Two queued activations at three lines each (notice, give command, diamond message) make
        // 6.
        assertEquals(6, printed.size(), printed.toString());
        assertTrue(has(printed, "Player Dan activated"));
        assertTrue(has(printed, "Player Bob activated"));
        assertEquals(2, printed.stream().filter(line -> line.equals("ran: give Cid diamond 1")).count());
        assertEquals(2, printed.stream().filter(line -> line.contains("You received a diamond")).count());
        assertEquals(Arrays.asList(), config().getStringList("0.notify"));
        // The queue was emptied on the first join, so a rejoin prints nothing.
        assertTrue(run("quit Cid", "join Cid").isEmpty());
    }

    @Test
    void reloadRereadsConfigForThoseAllowed() throws Exception {
        start("join Ann", "join Bob");
        String code = create("Ann");
        YamlConfiguration edited = config();
        // Changes the invited player's prize on disk; only a reload makes the plugin see 250.
        edited.set("prize.invited.prize", "250");
        edited.save(new File(dir, "plugins/EasyReferral/config.yml"));

        // Bob, not an op, gets no output; the console, which CommandSender grants every node, gets
        // only the prefix line.
        assertTrue(run("Bob /referralreload").isEmpty());
        assertEquals(Arrays.asList("§f[§6EasyReferral§f] "), run("referralreload"));
        assertTrue(run("Bob /referral " + code).contains("Bob's balance: 250.0"));
    }

    @Test
    void aNewVersionIsAnnouncedToTheConsoleAndToOps() throws Exception {
        // Set before start, because the check runs when the plugin is enabled; finally resets the
        // shared field for the other tests.
        latest = "99.0";
        try {
            assertTrue(has(start(), "Latest: §a99.0§e Your: §c1.0"));
            // Ann is made op before she joins, so only she is told; Bob, not an op, hears nothing.
            List<String> printed = run("op Ann", "join Ann", "join Bob");
            assertTrue(has(printed, "[Ann] §f[§6EasyReferral§f]  §cNEW VERSION IS OUT!!!"));
            assertFalse(has(printed, "[Bob]"));
        } finally {
            latest = null;
        }
    }

    @Test
    void activationRefusals() throws Exception {
        start("join Ann", "join Bob", "join Cid");
        String ann = create("Ann");
        String bob = create("Bob");
        run("Bob /referral " + ann);

        // Each refusal below leaves the lists unchanged: 0.all keeps only Bob, and Bob's own code,
        // section "1", has no users.
        assertTrue(has(run("Bob /referral " + ann), "You have already received your prize"));
        assertTrue(has(run("Ann /referral " + bob), "You cannot use invitations from players you have invited!"));
        assertTrue(has(run("Ann /referral " + ann), "You can't activate your own code"));
        assertTrue(has(run("Cid /referral zzzzzz"), "Code not found"));
        assertEquals(Arrays.asList("Bob"), config().getStringList("0.all"));
        assertEquals(Arrays.asList(), config().getStringList("1.all"));

        // Node values set on the player override the plugin.yml defaults, so Cid can neither
        // create nor activate, and counter stays 2.
        server.setPermission("Cid", "refdev.easyref.invite", false);
        server.setPermission("Cid", "refdev.easyref.accept", false);
        assertTrue(has(run("Cid /referral"), "No perms!"));
        assertTrue(has(run("Cid /referral " + ann), "No perms!"));
        assertEquals("2", config().getString("counter"));

        // A fresh start without an economy: MONEY prizes refuse activations, and queued notices wait.
        run("quit Bob", "join Dan", "Dan /referral " + bob);
        YamlConfiguration edited = config();
        // Saved before the new server loads, so the new load reads a MONEY prize for the inviter.
        edited.set("prize.inviter.type", "MONEY");
        edited.save(new File(dir, "plugins/EasyReferral/config.yml"));
        // The static field keeps its value after the first server is gone, so it is cleared by
        // reflection; otherwise the new load could still reach the first server's economy.
        Field econ = main.class.getDeclaredField("econ");
        econ.setAccessible(true);
        econ.set(null, null);
        server = new Server(dir);
        // The new constructor adds Vault's entry again, so it is removed before load to make Vault
        // look missing.
        server.getPluginManager().plugins.remove("Vault");
        ClassLoader loader = getClass().getClassLoader();
        server.load(loader, loader.getResource("plugin.yml"));
        // Dan's activation of Bob's code is queued in 1.notify; with a MONEY prize and no economy,
        // Bob's join prints nothing and the notice stays.
        assertTrue(run("join Bob").isEmpty());
        assertEquals(Arrays.asList("Dan"), config().getStringList("1.notify"));
        // Eve's activation is refused, so Ann's 0.all keeps only Bob.
        assertTrue(has(run("join Eve", "Eve /referral " + ann), "No economy found"));
        assertEquals(Arrays.asList("Bob"), config().getStringList("0.all"));
    }
}
