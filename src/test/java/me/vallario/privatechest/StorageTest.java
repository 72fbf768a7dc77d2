/*
 * Tests PrivateChest's storage: the persistence queue writes protections and trust to
 * privatechest.db, and the next enable reads them back. It also checks that the in-memory owner
 * and chunk indexes hold up under concurrent add and remove, that a failed flush stays queued,
 * that malformed rows are skipped on load, and that a version 2 table is backed up and imported.
 * The tests that use TestServer change the database through its sql helper between enables. They
 * then compare sorted rows whose columns are joined by '|'.
 */
package me.vallario.privatechest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import me.vallario.privatechest.storage.ChunkKey;
import me.vallario.privatechest.storage.PersistenceQueue;
import me.vallario.privatechest.storage.Protection;
import me.vallario.privatechest.storage.ProtectionKey;
import me.vallario.privatechest.storage.ProtectionStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageTest {

    private static final String OWNER = "11111111-2222-3333-4444-555555555555";
    /**
     * A well-formed protections row, which loadSkipsRowsWithBadOwnerOrNoWorld inserts beside two
     * bad rows as the only one that should load.
     */
    private static final String ROW = "('world', 1, 64, 2, '" + OWNER + "', 'h', 'CHEST', 'Loot')";

    @TempDir
    File folder;

    @Test
    void protectionsAndTrustAreSavedAndLoadedBack() throws Exception {
        // The first enable and disable let the plugin create its tables, so the trust row inserted
        // next has a table and is read in by the second enable.
        TestServer t = new TestServer(folder);
        t.enable();
        t.disable();
        t.sql("INSERT INTO trust VALUES ('" + OWNER + "', 'friend')");

        PrivateChest plugin = t.enable();
        ProtectionStore store = plugin.getProtectionStore();
        ProtectionKey kept = ProtectionKey.of("world", 1, 64, 2);
        ProtectionKey removed = ProtectionKey.of("world", -5, 70, 9);
        store.add(kept, new Protection(UUID.fromString(OWNER), "h", "CHEST", "Loot"));
        store.add(removed, new Protection(UUID.fromString(OWNER), "h", "BARREL", null));
        // Both adds are pending at this point, and flushNow reports true once they are written.
        assertTrue(plugin.getPersistenceQueue().flushNow());
        assertEquals(2, t.rows("SELECT * FROM protections").size());

        store.remove(removed);
        assertTrue(plugin.getPersistenceQueue().flushNow());
        // Columns come out as world, x, y, z, owner, password, type, name, so only the removed
        // key's row is gone.
        assertEquals(List.of("world|1|64|2|" + OWNER + "|h|CHEST|Loot"), t.rows("SELECT * FROM protections"));

        // A full rewrite replaces both tables with what is in memory.
        t.sql("INSERT INTO protections VALUES ('world', 9, 9, 9, '" + OWNER + "', 'h', NULL, NULL)",
                "INSERT INTO trust VALUES ('stray', 'x')");
        plugin.getPersistenceQueue().markAllDirty();
        assertTrue(plugin.getPersistenceQueue().flushNow());
        assertEquals(List.of("world|1|64|2|" + OWNER + "|h|CHEST|Loot"), t.rows("SELECT * FROM protections"));
        // The friend row survives because the second enable loaded it into memory, while the stray
        // row only ever existed in the database.
        assertEquals(List.of(OWNER + "|friend"), t.rows("SELECT * FROM trust"));
        t.disable();

        plugin = t.enable();
        Protection loaded = plugin.getProtectionStore().get(kept);
        assertEquals("Loot", loaded.getCustomName());
        assertEquals(1, plugin.getProtectionStore().countByOwner(UUID.fromString(OWNER)));
        // Block 15, 0 and the kept protection at 1, 2 share Minecraft chunk 0, 0, so the reloaded
        // chunk index must find it.
        assertTrue(plugin.getProtectionStore().hasProtectionsNearBlock("world", 15, 0));
        assertEquals(Set.of("friend"), plugin.getTrustManager().getTrustedSnapshot(OWNER));
        t.disable();
    }

    @Test
    void indexesKeepAKeyAddedWhileTheOwnersLastOtherKeyIsRemoved() throws Exception {
        ProtectionStore store = new ProtectionStore();
        Protection protection = new Protection(UUID.fromString(OWNER), "h", "CHEST", null);
        ProtectionKey churned = ProtectionKey.of("world", 0, 64, 0);
        ProtectionKey added = ProtectionKey.of("world", 1, 64, 0);
        AtomicBoolean stop = new AtomicBoolean();
        // Both keys have the same owner and lie in the same chunk, so this thread keeps emptying
        // and refilling the very owner and chunk entries that the main loop's key lives in. A key
        // added during that churn must still be in both indexes.
        Thread other = new Thread(() -> {
            while (!stop.get()) {
                store.add(churned, protection);
                store.remove(churned);
            }
        });
        other.start();
        try {
            // The race is timing-dependent, so many rounds are run to make a lost key likely to
            // show.
            for (int i = 0; i < 200_000; i++) {
                store.add(added, protection);
                assertTrue(store.keysByOwner(protection.getOwner()).contains(added), "owner index, round " + i);
                assertTrue(store.keysInChunk(ChunkKey.of(added)).contains(added), "chunk index, round " + i);
                store.remove(added);
            }
        } finally {
            // Stopping in finally ends the churn thread even when an assertion fails, and join
            // waits for it before the test returns.
            stop.set(true);
            other.join();
        }
    }

    @Test
    void failedWriteStaysQueuedAndIsRetried() throws Exception {
        TestServer t = new TestServer(folder);
        PrivateChest plugin = t.enable();
        PersistenceQueue queue = plugin.getPersistenceQueue();
        // Dropping the table makes the next write fail while the plugin stays enabled.
        t.sql("DROP TABLE protections");
        plugin.getProtectionStore().add(ProtectionKey.of("world", 1, 64, 2), new Protection(UUID.fromString(OWNER), "h", "CHEST", "Loot"));

        assertFalse(queue.flushNow());
        assertTrue(queue.hasPendingChanges());

        // The table is recreated with the plugin's column layout, so the retried flush can succeed
        // with the change still queued.
        t.sql("CREATE TABLE protections (world TEXT NOT NULL, x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL, "
                + "owner TEXT NOT NULL, password TEXT NOT NULL, type TEXT, name TEXT, PRIMARY KEY (world, x, y, z))");
        assertTrue(queue.flushNow());
        assertFalse(queue.hasPendingChanges());
        assertEquals(List.of("world|1|64|2|" + OWNER + "|h|CHEST|Loot"), t.rows("SELECT * FROM protections"));
        t.disable();
    }

    @Test
    void loadSkipsRowsWithBadOwnerOrNoWorld() throws Exception {
        TestServer t = new TestServer(folder);
        t.enable();
        t.disable();
        // The second row's owner is not a UUID and the third has an empty world, so only ROW
        // should load.
        t.sql("INSERT INTO protections VALUES " + ROW + ", ('world', 2, 64, 2, 'not-a-uuid', 'h', NULL, NULL), "
                + "('', 3, 64, 2, '" + OWNER + "', 'h', NULL, NULL)");

        ProtectionStore store = t.enable().getProtectionStore();
        assertEquals(Set.of(ProtectionKey.of("world", 1, 64, 2)), store.keys());
        t.disable();
    }

    @Test
    void version2DatabaseIsBackedUpAndImported() throws Exception {
        TestServer t = new TestServer(folder);
        // The table is created before any enable, so the first start finds a version 2 database
        // with no type or name columns.
        t.sql("CREATE TABLE privatechest_data (world TEXT, x INTEGER, y INTEGER, z INTEGER, owner TEXT, password TEXT)",
                "INSERT INTO privatechest_data VALUES ('world', 4, 60, -4, '" + OWNER + "', 'old')");

        ProtectionStore store = t.enable().getProtectionStore();
        t.disable();

        Protection imported = store.get(ProtectionKey.of("world", 4, 60, -4));
        // The old password column is carried over as the hash, and type stays null because the old
        // table had none.
        assertEquals("old", imported.getPasswordHash());
        assertNull(imported.getContainerType());
        assertTrue(new File(t.dataFolder, "privatechest.db.v2-backup").isFile());
        // The old table is kept under a backup name beside the new tables, listed in sorted order.
        assertEquals(List.of("privatechest_data_v2_backup", "protections", "trust"),
                t.rows("SELECT name FROM sqlite_master WHERE type = 'table'"));
        // rows prints SQL NULL as "null", so the missing type and name show up as that text.
        assertEquals(List.of("world|4|60|-4|" + OWNER + "|old|null|null"), t.rows("SELECT * FROM protections"));
    }
}
