package me.vallario.privatechest.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.vallario.privatechest.PrivateChest;

/**
 * SQLite-backed storage, kept in {@code privatechest.db} inside the plugin data folder.
 *
 * <h3>Schema</h3>
 * <pre>
 * protections(world, x, y, z, owner, password, type, name) PRIMARY KEY (world,x,y,z)
 * trust(owner, trusted) PRIMARY KEY (owner,trusted)
 * </pre>
 * {@code type} records the container type; {@code name} is the container's custom name.
 *
 * <h3>Journal mode</h3>
 * <p>WAL. Each {@link #flush()} runs a passive checkpoint of the {@code -wal} file.</p>
 *
 * <h3>Migration</h3>
 * <p>If the legacy {@code privatechest_data} table from 2.x is present, the database file is
 * first copied to a {@code .v2-backup} file, the rows are imported into {@code protections}
 * (with no {@code type} or {@code name}), and the old table is renamed to
 * {@code privatechest_data_v2_backup}, replacing any earlier table of that name.</p>
 */
public class SqliteStorage implements DataStorage {

    private static final int SCHEMA_VERSION = 3;

    /**
     * Finding this exact table name in sqlite_master is what triggers both the file copy and the
     * row import during initialize.
     */
    private static final String LEGACY_TABLE = "privatechest_data";
    private static final String LEGACY_BACKUP_TABLE = "privatechest_data_v2_backup";

    /**
     * The composite primary key allows one row per block position, which is what lets INSERT OR
     * REPLACE overwrite a position's row instead of adding a second; type and name are nullable.
     */
    private static final String CREATE_PROTECTIONS =
        "CREATE TABLE IF NOT EXISTS protections ("
            + "world TEXT NOT NULL, x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL, "
            + "owner TEXT NOT NULL, password TEXT NOT NULL, type TEXT, name TEXT, "
            + "PRIMARY KEY (world, x, y, z))";
    /**
     * IF NOT EXISTS on both tables and both indexes lets createSchema run on every start, on a new
     * or an existing database, without failing.
     */
    private static final String CREATE_PROTECTIONS_OWNER_INDEX =
        "CREATE INDEX IF NOT EXISTS idx_protections_owner ON protections(owner)";

    /**
     * One row per owner/trusted pair, both stored as plain text; a repeated pair is absorbed by
     * INSERT OR REPLACE rather than rejected.
     */
    private static final String CREATE_TRUST =
        "CREATE TABLE IF NOT EXISTS trust (owner TEXT NOT NULL, trusted TEXT NOT NULL, "
            + "PRIMARY KEY (owner, trusted))";
    private static final String CREATE_TRUST_TRUSTED_INDEX =
        "CREATE INDEX IF NOT EXISTS idx_trust_trusted ON trust(trusted)";

    private static final String SELECT_PROTECTIONS =
        "SELECT world, x, y, z, owner, password, type, name FROM protections";
    private static final String SELECT_TRUST = "SELECT owner, trusted FROM trust";

    /**
     * Placeholders 1 to 4 are the position and 5 to 8 are owner, password, type and name, in the
     * order bindUpsert fills them; the legacy import binds the same order by hand.
     */
    private static final String UPSERT_PROTECTION =
        "INSERT OR REPLACE INTO protections "
            + "(world, x, y, z, owner, password, type, name) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String DELETE_PROTECTION =
        "DELETE FROM protections WHERE world = ? AND x = ? AND y = ? AND z = ?";
    /**
     * Removes every trusted entry of one owner; writeBatch runs it before reinserting that owner's
     * current set.
     */
    private static final String DELETE_TRUST_OWNER = "DELETE FROM trust WHERE owner = ?";
    private static final String INSERT_TRUST =
        "INSERT OR REPLACE INTO trust (owner, trusted) VALUES (?, ?)";

    private final PrivateChest plugin;
    /**
     * Null before initialize, after close and after a failed initialize; isReady depends on this.
     */
    private Connection connection;
    /**
     * Must be assigned before backupDatabaseFile runs, since the backup name is derived from it.
     */
    private File databaseFile;

    public SqliteStorage(PrivateChest plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean initialize() {
        try {
            this.databaseFile = new File(plugin.getDataFolder(), "privatechest.db");

            File parent = databaseFile.getParentFile();
            // Returning here leaves connection null, so isReady stays false for callers.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                plugin.getLogger().severe("[Storage] Could not create the plugin data folder.");
                return false;
            }

            // Load the driver explicitly; if it isn't found, rely on DriverManager auto-registration.
            try {
                Class.forName("org.sqlite.JDBC");
            } catch (ClassNotFoundException e) {
                plugin.getLogger().fine("[Storage] SQLite driver not loaded explicitly, "
                    + "relying on auto-registration.");
            }

            // The SQLite driver creates the file when it is missing, so a first start yields an
            // empty database that createSchema then fills.
            this.connection = DriverManager.getConnection(
                "jdbc:sqlite:" + databaseFile.getAbsolutePath());

            // The flag is read once, before any table is created, and reused for both the copy and
            // the import.
            boolean legacyData = tableExists(LEGACY_TABLE);
            // Back up the file before any schema change, only when there is 2.x data to migrate.
            if (legacyData) {
                backupDatabaseFile();
            }
            applyPragmas();
            createSchema();
            if (legacyData) {
                // Must follow createSchema because it inserts into the protections table.
                importLegacyTable();
            }
            // Reached only when every earlier step succeeded; any exception jumps straight to the
            // catch.
            setSchemaVersion();

            plugin.getLogger().info("[Storage] SQLite ready (" + databaseFile.getName() + ").");
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("[Storage] Failed to open the SQLite database: "
                + e.getMessage());
            closeQuietly();
            return false;
        }
    }

    private void applyPragmas() throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            // WAL lets readers continue while a write is in progress, and synchronous=NORMAL is
            // the usual pairing with it, syncing less often than FULL.
            stmt.execute("PRAGMA journal_mode=WAL");
            stmt.execute("PRAGMA synchronous=NORMAL");
            // A locked database is retried for up to 5000 ms before a statement fails with a busy
            // error.
            stmt.execute("PRAGMA busy_timeout=5000");
            stmt.execute("PRAGMA foreign_keys=ON");
        }
    }

    private void createSchema() throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(CREATE_PROTECTIONS);
            stmt.execute(CREATE_PROTECTIONS_OWNER_INDEX);
            stmt.execute(CREATE_TRUST);
            stmt.execute(CREATE_TRUST_TRUSTED_INDEX);
        }
    }

    private void setSchemaVersion() throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("PRAGMA user_version=" + SCHEMA_VERSION);
        }
    }

    /**
     * Copies every legacy row and renames the legacy table in one transaction, so either both
     * happen or neither does.
     */
    private void importLegacyTable() throws SQLException {
        int imported = 0;
        // The caller's auto-commit setting is saved and put back in finally, whether the import
        // commits or rolls back.
        boolean previousAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            try (Statement select = connection.createStatement();
                 ResultSet rs = select.executeQuery(
                     "SELECT world, x, y, z, owner, password FROM " + LEGACY_TABLE);
                 PreparedStatement insert = connection.prepareStatement(UPSERT_PROTECTION)) {
                // All rows are queued in one batch and executed once; imported counts rows read,
                // so rows sharing a position still add to it even though only one survives.
                while (rs.next()) {
                    insert.setString(1, rs.getString("world"));
                    insert.setInt(2, rs.getInt("x"));
                    insert.setInt(3, rs.getInt("y"));
                    insert.setInt(4, rs.getInt("z"));
                    insert.setString(5, rs.getString("owner"));
                    insert.setString(6, rs.getString("password"));
                    // The legacy table has no type or name columns, so both are stored as SQL
                    // NULL.
                    insert.setString(7, null);
                    insert.setString(8, null);
                    insert.addBatch();
                    imported++;
                }
                insert.executeBatch();
            }
            try (Statement rename = connection.createStatement()) {
                // Dropping first is needed because ALTER TABLE RENAME fails when the target name
                // is already taken.
                rename.execute("DROP TABLE IF EXISTS " + LEGACY_BACKUP_TABLE);
                rename.execute("ALTER TABLE " + LEGACY_TABLE + " RENAME TO " + LEGACY_BACKUP_TABLE);
            }
            connection.commit();
            plugin.getLogger().info("[Storage] Imported " + imported + " container(s) from the "
                + "2.x database. The original table was kept as " + LEGACY_BACKUP_TABLE + ".");
        } catch (SQLException e) {
            // Undoes the inserts, drop and rename together; rethrowing lets initialize log the
            // error and close the connection.
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(previousAutoCommit);
        }
    }

    /**
     * Copies the raw database file to a {@code .v2-backup} file alongside the original before
     * the v3 schema is applied. An existing backup is never overwritten.
     */
    private void backupDatabaseFile() {
        // For a database named privatechest.db this yields privatechest.db.v2-backup in the same
        // data folder.
        File backup = new File(plugin.getDataFolder(), databaseFile.getName() + ".v2-backup");
        if (backup.exists()) {
            return;
        }
        try {
            // A failed copy is only logged as a warning, and initialize goes on with the import
            // regardless.
            Files.copy(databaseFile.toPath(), backup.toPath());
            plugin.getLogger().info("[Storage] Database backed up to " + backup.getName()
                + " before upgrading to the 3.0 schema.");
        } catch (IOException e) {
            plugin.getLogger().warning("[Storage] Could not create " + backup.getName()
                + ": " + e.getMessage());
        }
    }

    /**
     * Matches the exact table name in sqlite_master; any returned row means the table exists.
     */
    private boolean tableExists(String table) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(
                "SELECT name FROM sqlite_master WHERE type='table' AND name=?")) {
            stmt.setString(1, table);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
    }

    @Override
    public LoadResult loadAll() {
        // Null marks failure and is distinct from a LoadResult with empty maps, which means the
        // tables simply have no rows.
        if (!isReady()) {
            return null;
        }
        Map<ProtectionKey, Protection> protections = new HashMap<>();
        Map<String, Set<String>> trust = new HashMap<>();
        int skipped = 0;

        try {
            try (Statement stmt = connection.createStatement();
                 ResultSet rs = stmt.executeQuery(SELECT_PROTECTIONS)) {
                while (rs.next()) {
                    String world = rs.getString("world");
                    ProtectionKey key = ProtectionKey.of(world, rs.getInt("x"), rs.getInt("y"),
                        rs.getInt("z"));
                    String ownerRaw = rs.getString("owner");
                    String password = rs.getString("password");
                    // A null key or a missing owner or password counts as skipped instead of
                    // aborting the load; type and name are not checked because NULL is valid for
                    // them.
                    if (key == null || ownerRaw == null || password == null) {
                        skipped++;
                        continue;
                    }
                    UUID owner;
                    try {
                        // An owner that is not a valid UUID string is logged with its serialized
                        // position and skipped as well.
                        owner = UUID.fromString(ownerRaw);
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("[Storage] Skipping row with an invalid owner "
                            + "UUID at " + key.serialize());
                        skipped++;
                        continue;
                    }
                    protections.put(key, new Protection(owner, password, rs.getString("type"),
                        rs.getString("name")));
                }
            }

            try (Statement stmt = connection.createStatement();
                 ResultSet rs = stmt.executeQuery(SELECT_TRUST)) {
                while (rs.next()) {
                    String owner = rs.getString("owner");
                    String trusted = rs.getString("trusted");
                    if (owner == null || trusted == null) {
                        skipped++;
                        continue;
                    }
                    // Trust is grouped by owner string and, unlike protection owners, is never
                    // parsed as a UUID; equal pairs collapse in the set.
                    trust.computeIfAbsent(owner, k -> new HashSet<>()).add(trusted);
                }
            }
            // skipped is the total of bad rows from both tables.
            return new LoadResult(protections, trust, skipped);
        } catch (SQLException e) {
            plugin.getLogger().severe("[Storage] Failed to read the SQLite database: "
                + e.getMessage());
            return null;
        }
    }

    @Override
    public boolean writeBatch(Map<ProtectionKey, Protection> protectionUpserts,
                              Set<ProtectionKey> protectionDeletes,
                              Map<String, Set<String>> trustUpserts, Set<String> trustDeletes) {
        if (!isReady()) {
            return false;
        }
        try {
            // Every statement below shares one transaction, so a failure in any batch undoes all
            // of them.
            connection.setAutoCommit(false);

            // Upserts run before deletes, so a key present in both arguments ends up deleted.
            if (!protectionUpserts.isEmpty()) {
                try (PreparedStatement stmt = connection.prepareStatement(UPSERT_PROTECTION)) {
                    for (Map.Entry<ProtectionKey, Protection> entry : protectionUpserts.entrySet()) {
                        bindUpsert(stmt, entry.getKey(), entry.getValue());
                        stmt.addBatch();
                    }
                    stmt.executeBatch();
                }
            }
            if (!protectionDeletes.isEmpty()) {
                try (PreparedStatement stmt = connection.prepareStatement(DELETE_PROTECTION)) {
                    for (ProtectionKey key : protectionDeletes) {
                        bindKey(stmt, key);
                        stmt.addBatch();
                    }
                    stmt.executeBatch();
                }
            }

            // Normalize trust into "owner X changed" work:
            //   * trustDeletes -> DELETE WHERE owner = ?               (the owner was cleared)
            //   * trustUpserts -> DELETE WHERE owner = ? then re-insert (reconcile to snapshot)
            // so the owner's stale rows are always wiped before re-inserting the current set.
            // This is what makes an un-trust (event-pushed set shrinking) reliable: re-inserting
            // the new set alone (INSERT OR REPLACE) only overwrites, it never deletes a trusted
            // UUID that was since removed.
            Set<String> ownersToClear = new HashSet<>(trustDeletes);
            // The union removes duplicates: with upserts {A: [B]} and deletes {A, C}, rows for A
            // and C are deleted once each, then only (A, B) is inserted.
            ownersToClear.addAll(trustUpserts.keySet());
            if (!ownersToClear.isEmpty()) {
                try (PreparedStatement stmt = connection.prepareStatement(DELETE_TRUST_OWNER)) {
                    for (String owner : ownersToClear) {
                        stmt.setString(1, owner);
                        stmt.addBatch();
                    }
                    stmt.executeBatch();
                }
            }
            if (!trustUpserts.isEmpty()) {
                try (PreparedStatement stmt = connection.prepareStatement(INSERT_TRUST)) {
                    for (Map.Entry<String, Set<String>> entry : trustUpserts.entrySet()) {
                        // An owner mapped to an empty set is cleared above and gets no new rows,
                        // so it ends up the same as a delete.
                        for (String trusted : entry.getValue()) {
                            stmt.setString(1, entry.getKey());
                            stmt.setString(2, trusted);
                            stmt.addBatch();
                        }
                    }
                    stmt.executeBatch();
                }
            }

            connection.commit();
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("[Storage] Failed to write to the SQLite database: "
                + e.getMessage());
            // Nothing from this call is committed, and the caller receives false.
            rollbackQuietly();
            return false;
        } finally {
            // Auto-commit is set to true in every outcome, whatever it was before the call.
            restoreAutoCommit();
        }
    }

    @Override
    public boolean writeAll(Map<ProtectionKey, Protection> protections, Map<String, Set<String>> trust) {
        if (!isReady()) {
            return false;
        }
        try {
            // Both tables are emptied and refilled in one transaction, so a failure leaves their
            // previous contents untouched.
            connection.setAutoCommit(false);
            try (Statement stmt = connection.createStatement()) {
                stmt.execute("DELETE FROM protections");
                stmt.execute("DELETE FROM trust");
            }
            // A null or empty map leaves its table empty after the deletes; writeAll with an empty
            // protection map and a null trust map commits two empty tables.
            if (protections != null && !protections.isEmpty()) {
                try (PreparedStatement stmt = connection.prepareStatement(UPSERT_PROTECTION)) {
                    for (Map.Entry<ProtectionKey, Protection> entry : protections.entrySet()) {
                        bindUpsert(stmt, entry.getKey(), entry.getValue());
                        stmt.addBatch();
                    }
                    stmt.executeBatch();
                }
            }
            if (trust != null && !trust.isEmpty()) {
                try (PreparedStatement stmt = connection.prepareStatement(INSERT_TRUST)) {
                    for (Map.Entry<String, Set<String>> entry : trust.entrySet()) {
                        // Owners whose set is null get no trust rows.
                        if (entry.getValue() == null) {
                            continue;
                        }
                        for (String trusted : entry.getValue()) {
                            stmt.setString(1, entry.getKey());
                            stmt.setString(2, trusted);
                            stmt.addBatch();
                        }
                    }
                    stmt.executeBatch();
                }
            }
            connection.commit();
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("[Storage] Failed to rewrite the SQLite database: "
                + e.getMessage());
            rollbackQuietly();
            return false;
        } finally {
            restoreAutoCommit();
        }
    }

    @Override
    public boolean flush() {
        if (!isReady()) {
            return false;
        }
        // PASSIVE: checkpoint what's already been committed without blocking behind a
        // still-open reader/writer.
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("PRAGMA wal_checkpoint(PASSIVE)");
            return true;
        } catch (SQLException e) {
            // A failed checkpoint only warns; committed data stays in the WAL file and is still
            // part of the database.
            plugin.getLogger().warning("[Storage] SQLite checkpoint failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void close() {
        if (connection == null) {
            return;
        }
        try {
            // Checkpoints the WAL before closing; a false result from flush does not stop the
            // close.
            flush();
            connection.close();
            plugin.getLogger().info("[Storage] SQLite connection closed.");
        } catch (SQLException e) {
            plugin.getLogger().warning("[Storage] Error while closing the SQLite connection: "
                + e.getMessage());
        } finally {
            // Nulling in finally makes isReady false and later close calls no-ops even when close
            // threw.
            connection = null;
        }
    }

    @Override
    public String getStorageType() {
        return "SQLite";
    }

    @Override
    public boolean isReady() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    private void bindUpsert(PreparedStatement stmt, ProtectionKey key, Protection protection)
        throws SQLException {
        stmt.setString(1, key.getWorld());
        stmt.setInt(2, key.getX());
        stmt.setInt(3, key.getY());
        stmt.setInt(4, key.getZ());
        // Stored as the canonical UUID string, which loadAll parses back with UUID.fromString.
        stmt.setString(5, protection.getOwner().toString());
        stmt.setString(6, protection.getPasswordHash());
        stmt.setString(7, protection.getContainerType());
        stmt.setString(8, protection.getCustomName());
    }

    private void bindKey(PreparedStatement stmt, ProtectionKey key) throws SQLException {
        stmt.setString(1, key.getWorld());
        stmt.setInt(2, key.getX());
        stmt.setInt(3, key.getY());
        stmt.setInt(4, key.getZ());
    }

    private void rollbackQuietly() {
        try {
            // With auto-commit on there is no open transaction, so rollback is skipped; errors are
            // logged, not thrown, so the caller's own error path carries on.
            if (connection != null && !connection.getAutoCommit()) {
                connection.rollback();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("[Storage] Rollback failed: " + e.getMessage());
        }
    }

    private void restoreAutoCommit() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[Storage] Could not restore auto-commit: "
                + e.getMessage());
        }
    }

    /**
     * Called only on a failed initialize; unlike close, it neither checkpoints nor logs success.
     */
    private void closeQuietly() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException ignored) {
            // Best effort only.
        } finally {
            connection = null;
        }
    }
}
