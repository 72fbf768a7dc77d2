/*
 * Runs one enable/disable round trip and checks the default files, storage readiness and the write
 * of a protection on shutdown.
 */
package me.vallario.privatechest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.UUID;

import me.vallario.privatechest.storage.Protection;
import me.vallario.privatechest.storage.ProtectionKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrivateChestTest {

    @TempDir
    File folder;

    @Test
    void enableWritesDefaultsAndDisableSavesAndCloses() throws Exception {
        TestServer t = new TestServer(folder);
        PrivateChest plugin = t.enable();
        for (String file : new String[] {"config.yml", "messages.yml", "lang/en.yml", "lang/es.yml", "privatechest.db"}) {
            assertTrue(new File(t.dataFolder, file).isFile(), file);
        }
        assertTrue(plugin.getStorage().isReady());
        // The fallback of 0 makes the assertion fail if the key is missing from the written
        // defaults.
        assertEquals(30, plugin.getConfig().getInt("auto-cleanup.interval-minutes", 0));

        UUID owner = UUID.randomUUID();
        plugin.getProtectionStore().add(ProtectionKey.of("world", 1, 64, 2), new Protection(owner, "hash", "CHEST", null));
        // The entry was added just before disable, and disable still saves it, as the row below
        // shows.
        t.disable();

        assertFalse(plugin.getStorage().isReady());
        // The row lists world, x, y, z, owner, hash, type, and a last column that is null here.
        assertEquals(List.of("world|1|64|2|" + owner + "|hash|CHEST|null"), t.rows("SELECT * FROM protections"));
    }
}
