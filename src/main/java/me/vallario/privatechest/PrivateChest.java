/*
 * Starts and stops the plugin. onEnable builds the parts in dependency order, reads saved
 * protections and trust from SQLite into the in-memory stores, and only then attaches the
 * persistence queue and starts it, followed by the cleanup manager. onDisable takes them down in
 * reverse order: cleanup, then the queue, then the database, which the queue writes through. The
 * getters hand these shared instances to the rest of the plugin and return null for any part that
 * onEnable has not created yet.
 */
package me.vallario.privatechest;

import me.vallario.privatechest.container.ContainerRegistry;
import me.vallario.privatechest.storage.DataStorage;
import me.vallario.privatechest.storage.PersistenceQueue;
import me.vallario.privatechest.storage.ProtectionStore;
import me.vallario.privatechest.storage.SqliteStorage;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin's start: creates every part, loads the saved data and wires the persistence queue in.
 */
public final class PrivateChest extends JavaPlugin {

    /**
     * Used when config.yml has no storage.save-interval-seconds value.
     */
    private static final long DEFAULT_SAVE_INTERVAL_SECONDS = 5L;

    private ContainerRegistry containerRegistry;
    private BedrockUtils bedrockUtils;
    private MessageManager messageManager;
    private SqliteStorage storage;
    private ProtectionStore protectionStore;
    private TrustManager trustManager;
    private PersistenceQueue persistenceQueue;
    private AutoCleanupManager autoCleanupManager;

    @Override
    public void onEnable() {
        // Bukkit writes the bundled config.yml only when the file is missing, and the getConfig()
        // read below depends on it existing.
        saveDefaultConfig();

        containerRegistry = new ContainerRegistry(this);
        containerRegistry.load();
        bedrockUtils = new BedrockUtils();
        messageManager = new MessageManager(this);

        // Neither store has a persistence queue yet, so loading them below does not mark their
        // entries as changed.
        protectionStore = new ProtectionStore();
        trustManager = new TrustManager();
        storage = new SqliteStorage(this);
        // A storage that failed to open stays not ready: loadAll() then returns null, so nothing is
        // loaded, and the queue keeps every change pending instead of writing it.
        if (!storage.initialize()) {
            getLogger().severe("[Storage] The database could not be opened; protections are not loaded or saved.");
        }
        DataStorage.LoadResult loaded = storage.loadAll();
        // A null result leaves both stores empty, and the plugin still enables.
        if (loaded != null) {
            protectionStore.loadAll(loaded.getProtections());
            trustManager.loadAll(loaded.getTrust());
            getLogger().info("[Storage] Loaded " + protectionStore.size() + " protected container(s).");
            if (loaded.getSkipped() > 0) {
                getLogger().warning("[Storage] Skipped " + loaded.getSkipped() + " invalid row(s) while loading.");
            }
        }

        persistenceQueue = new PersistenceQueue(getLogger(), storage, protectionStore, trustManager,
                getConfig().getLong("storage.save-interval-seconds", DEFAULT_SAVE_INTERVAL_SECONDS));
        // The queue is attached only after loading, so the loaded entries are not written straight
        // back; from here on, changes such as TrustManager.removeOwner mark the queue.
        protectionStore.setPersistence(persistenceQueue);
        trustManager.setPersistence(persistenceQueue);
        persistenceQueue.start();

        // Created last because its passes remove entries from both stores, and those removals must
        // already reach the queue.
        autoCleanupManager = new AutoCleanupManager(this, protectionStore, trustManager);
        autoCleanupManager.initialize();
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onEnable may have stopped before setting it. Cleanup
        // stops first so that no removal arrives after the queue's final work, and storage closes
        // last because the queue writes through it.
        if (autoCleanupManager != null) {
            autoCleanupManager.shutdown();
        }
        if (persistenceQueue != null) {
            persistenceQueue.shutdown();
        }
        if (storage != null) {
            storage.close();
        }
    }

    public ContainerRegistry getContainerRegistry() {
        return containerRegistry;
    }

    public BedrockUtils getBedrockUtils() {
        return bedrockUtils;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public SqliteStorage getStorage() {
        return storage;
    }

    public ProtectionStore getProtectionStore() {
        return protectionStore;
    }

    public TrustManager getTrustManager() {
        return trustManager;
    }

    public PersistenceQueue getPersistenceQueue() {
        return persistenceQueue;
    }

    public AutoCleanupManager getAutoCleanupManager() {
        return autoCleanupManager;
    }
}
