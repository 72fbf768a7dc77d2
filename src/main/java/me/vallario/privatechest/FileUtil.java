package me.vallario.privatechest;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * File helpers for the plugin's data folder.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Adds to a file in the data folder each key that the bundled resource has and the file lacks.
     * Existing values are never changed, and the file is saved only when a key was added.
     */
    public static void updateConfigFrom(PrivateChest plugin, String fileName, String resource) {
        // With no bundled resource there is nothing to compare, and the data file is left
        // untouched.
        FileConfiguration bundled = MessageManager.readBundled(plugin, resource);
        if (bundled == null) {
            return;
        }
        File file = new File(plugin.getDataFolder(), fileName);
        // For a missing file this gives an empty configuration, so every bundled leaf key gets
        // added.
        FileConfiguration current = YamlConfiguration.loadConfiguration(file);

        int added = 0;
        for (String key : bundled.getKeys(true)) {
            // Sections are filled key by key, so a section the file already has keeps its values.
            if (!bundled.isConfigurationSection(key) && !current.contains(key)) {
                current.set(key, bundled.get(key));
                added++;
            }
        }
        // With nothing added, the file on disk is not rewritten at all.
        if (added == 0) {
            return;
        }
        try {
            current.save(file);
            plugin.getLogger().info("[Config] Added " + added + " new key(s) to " + fileName + ".");
        } catch (IOException e) {
            plugin.getLogger().warning("[Config] Could not update " + fileName + ": " + e.getMessage());
        }
    }
}
