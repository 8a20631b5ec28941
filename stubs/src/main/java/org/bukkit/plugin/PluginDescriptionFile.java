// Stand-in for the Bukkit API: a plugin's plugin.yml, read through SnakeYAML.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> yml;

    public PluginDescriptionFile(InputStream in) {
        yml = new Yaml().load(in);
    }

    public String getName() {
        return String.valueOf(yml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yml.get("main"));
    }

    /** Each declared command, by name. */
    public Map<String, Map<String, Object>> getCommands() {
        return section("commands");
    }

    /** Each declared permission node, with its settings such as "default". */
    public Map<String, Map<String, Object>> getPermissions() {
        return section("permissions");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> section(String key) {
        Object section = yml.get(key);
        return section instanceof Map ? (Map<String, Map<String, Object>>) section : Collections.emptyMap();
    }
}
