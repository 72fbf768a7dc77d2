/*
 * Hosts PrivateChest on a StandInServer for tests. The constructor makes plugins/PrivateChest
 * under the given folder and installs the server as Bukkit's. Each enable builds a new plugin
 * object and calls onEnable, and disable calls onDisable on the latest one. config, write and
 * place return this, so setup can be chained before enable. sql and rows open their own JDBC
 * connection to privatechest.db on every call, so tests can edit or inspect the database between
 * enables.
 */
package me.vallario.privatechest;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;

import standin.StandInServer;

/** Runs PrivateChest on the stand-in server in a folder of its own, as the server loads it. */
final class TestServer {
    final StandInServer server = new StandInServer();
    final File folder;
    final File dataFolder;
    PrivateChest plugin;

    TestServer(File folder) {
        this.folder = folder;
        this.dataFolder = new File(folder, "plugins/PrivateChest");
        dataFolder.mkdirs();
        // Bukkit's server is static, so each new TestServer replaces the one used by earlier
        // tests.
        Bukkit.setServer(server);
    }

    /** Writes config.yml before the start; keys left out take the code's defaults. */
    TestServer config(String... lines) throws Exception {
        return write("config.yml", lines);
    }

    TestServer write(String file, String... lines) throws Exception {
        Files.write(new File(dataFolder, file).toPath(), List.of(lines));
        return this;
    }

    TestServer place(String world, int x, int y, int z, Material type) {
        server.createWorld(world).setType(x, y, z, type);
        return this;
    }

    PrivateChest enable() throws Exception {
        // A new plugin object is built on every enable, so state held in memory by the previous
        // object does not carry over.
        plugin = (PrivateChest) server.loadPlugin(folder);
        plugin.onEnable();
        return plugin;
    }

    void disable() {
        // plugin is null until enable runs, so calling disable first throws NullPointerException.
        plugin.onDisable();
    }

    void tick(int ticks) {
        server.tick(ticks);
    }

    /** Runs statements on privatechest.db through a connection of its own. */
    void sql(String... statements) throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /** The rows of a query, each as its columns joined by '|'. */
    List<String> rows(String query) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                // String.valueOf turns SQL NULL into the text "null", which the tests compare
                // against.
                StringBuilder row = new StringBuilder(String.valueOf(rs.getObject(1)));
                for (int i = 2; i <= columns; i++) {
                    row.append('|').append(rs.getObject(i));
                }
                rows.add(row.toString());
            }
        }
        // Sorting by natural order keeps comparisons independent of the order the database returns
        // rows.
        rows.sort(null);
        return rows;
    }

    private Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:sqlite:" + new File(dataFolder, "privatechest.db").getAbsolutePath());
    }
}
