/*
 * Tests AutoCleanupManager on a TestServer. Each test places blocks, enables the plugin, and adds
 * protections either through the store or as raw SQL rows between two enable cycles. It then
 * advances ticks and checks the store, the CleanupReports and the saved rows. In the SQL pattern,
 * the first enable creates the database, disable closes it, and the rows inserted in between are
 * read by the next enable.
 */
package me.vallario.privatechest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.vallario.privatechest.AutoCleanupManager.CleanupReport;
import me.vallario.privatechest.AutoCleanupManager.CleanupType;
import me.vallario.privatechest.storage.Protection;
import me.vallario.privatechest.storage.ProtectionKey;
import me.vallario.privatechest.storage.ProtectionStore;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CleanupTest {

    /**
     * Written the way UUID.toString() writes it, which is the form TrustManager keys owners by.
     */
    private static final String OWNER = "11111111-2222-3333-4444-555555555555";

    @TempDir
    File folder;

    private static Protection protection() {
        // The third argument is the container type, which is left empty here; PrivateChestTest
        // shows that argument saved as "CHEST".
        return new Protection(UUID.fromString(OWNER), "hash", null, null);
    }

    private static ProtectionKey key(String world, int x, int z) {
        return ProtectionKey.of(world, x, 64, z);
    }

    /**
     * The chests at x=0 and x=1 exist, but only the row at x=0 matches one; the row at x=2 has no
     * block, so the startup pass removes it. The surviving row, inserted with a NULL type, is
     * saved back with CHEST filled in.
     */
    @Test
    void startupPassRemovesOrphansAndFillsTypes() throws Exception {
        TestServer t = new TestServer(folder).config("auto-cleanup:", "  startup-delay-seconds: 1");
        t.place("world", 0, 64, 0, Material.CHEST).place("world", 1, 64, 0, Material.CHEST);
        t.enable();
        t.disable();
        t.sql("INSERT INTO protections VALUES ('world', 2, 64, 0, '" + OWNER + "', 'h', NULL, NULL)",
                "INSERT INTO protections VALUES ('world', 0, 64, 0, '" + OWNER + "', 'h', NULL, NULL)");

        ProtectionStore store = t.enable().getProtectionStore();
        // A one-second delay is 20 ticks: after 19 ticks no pass has run, and after 22 one has.
        t.tick(19);
        assertEquals(2, store.size());
        t.tick(3);
        assertEquals(1, store.size());
        t.disable();

        assertEquals(List.of("world|0|64|0|" + OWNER + "|h|CHEST|null"), t.rows("SELECT * FROM protections"));
    }

    @Test
    void passSkipsUnloadedChunksAndWorldsAndRunsOneAtATime() throws Exception {
        TestServer t = new TestServer(folder).place("world", 0, 64, 0, Material.STONE);
        PrivateChest plugin = t.enable();
        ProtectionStore store = plugin.getProtectionStore();
        store.add(key("world", 0, 0), protection());
        // 100 >> 4 = 6, so this key is in chunk (6, 6), which the test never loads.
        store.add(key("world", 100, 100), protection()); // chunk never loaded
        store.add(key("nether", 0, 0), protection()); // world not loaded

        List<CleanupReport> reports = new ArrayList<>();
        plugin.getAutoCleanupManager().runCleanup(CleanupType.MANUAL, reports::add);
        plugin.getAutoCleanupManager().runCleanup(CleanupType.MANUAL, reports::add);
        // The second call is rejected while the first pass is still waiting for its tick, so its
        // report arrives first, at index 0.
        assertTrue(reports.get(0).wasAlreadyRunning());
        t.tick(1);

        CleanupReport report = reports.get(1);
        assertFalse(report.wasAlreadyRunning());
        assertEquals(1, report.getCleanedContainers());
        // Only the unloaded chunk is counted; the key in the world that is not loaded is kept but
        // not counted.
        assertEquals(1, report.getSkippedUnloaded());
        assertEquals(Set.of(key("world", 100, 100), key("nether", 0, 0)), store.keys());
        t.disable();
    }

    /**
     * x = chunk * 16 puts one protection in each of chunks 0 to 4. Two chunks per tick removes 2
     * on the first tick, leaving 3. The cap of 3 chunks per pass stops after one more, leaving 2
     * and reporting 3 cleaned.
     */
    @Test
    void windowsAndPeriodicCapLimitChunksChecked() throws Exception {
        TestServer t = new TestServer(folder).config("auto-cleanup:", "  chunks-per-tick: 2", "  max-chunks-per-pass: 3");
        PrivateChest plugin = t.enable();
        ProtectionStore store = plugin.getProtectionStore();
        for (int chunk = 0; chunk < 5; chunk++) {
            t.place("world", chunk * 16, 0, 0, Material.STONE);
            store.add(key("world", chunk * 16, 0), protection());
        }

        List<CleanupReport> reports = new ArrayList<>();
        plugin.getAutoCleanupManager().runCleanup(CleanupType.PERIODIC, reports::add);
        t.tick(1);
        assertEquals(3, store.size());
        t.tick(10);
        assertEquals(2, store.size());
        assertEquals(3, reports.get(0).getCleanedContainers());
        t.disable();
    }

    @Test
    void periodicPassRepeatsUntilDisabled() throws Exception {
        // A one-minute interval is 1200 ticks, so the passes land at 1200 and 2400. After 1199
        // ticks the entry is still there, and 2 ticks later it is gone, in both rounds. After
        // disable, 2500 more ticks remove nothing, so the timer was stopped.
        TestServer t = new TestServer(folder).config("auto-cleanup:", "  startup-enabled: false", "  interval-minutes: 1");
        t.place("world", 0, 0, 0, Material.STONE);
        ProtectionStore store = t.enable().getProtectionStore();
        for (int pass = 0; pass < 2; pass++) {
            store.add(key("world", 0, 0), protection());
            t.tick(1199);
            assertEquals(1, store.size());
            t.tick(2);
            assertEquals(0, store.size());
        }
        store.add(key("world", 0, 0), protection());
        t.disable();
        t.tick(2500);
        assertEquals(1, store.size());
    }

    @Test
    void unusedTrustIsRemovedAndSaved() throws Exception {
        String lonely = "99999999-2222-3333-4444-555555555555";
        // OWNER has a protection, so its trust of "a" stays. The other owner has no protection, so
        // its two relations, "b" and "c", are removed and the report counts 2.
        TestServer t = new TestServer(folder).config("auto-cleanup:", "  startup-enabled: false", "  remove-unused-trust: true");
        t.place("world", 0, 64, 0, Material.CHEST);
        t.enable();
        t.disable();
        t.sql("INSERT INTO protections VALUES ('world', 0, 64, 0, '" + OWNER + "', 'h', 'CHEST', NULL)",
                "INSERT INTO trust VALUES ('" + OWNER + "', 'a'), ('" + lonely + "', 'b'), ('" + lonely + "', 'c')");

        PrivateChest plugin = t.enable();
        List<CleanupReport> reports = new ArrayList<>();
        plugin.getAutoCleanupManager().runCleanup(CleanupType.MANUAL, reports::add);
        t.tick(2);

        assertEquals(2, reports.get(0).getCleanedTrustRelations());
        assertEquals(Set.of(OWNER), plugin.getTrustManager().owners());
        // Writes the pending trust deletion at once, so the query below sees it without waiting
        // for the save interval.
        assertTrue(plugin.getPersistenceQueue().flushNow());
        assertEquals(List.of(OWNER + "|a"), t.rows("SELECT * FROM trust"));
        t.disable();
    }
}
