// Stand-in for the Bukkit API: how a configuration is saved.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    boolean copyDefaults;
    String header;

    /** With true, save writes the defaults for the keys that the configuration lacks. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    /** Text saved as comment lines at the top of the file. */
    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }
}
