/*
 * Removes protection records whose block is no longer a registered container type and, optionally,
 * trust entries of owners who no longer own any record. runCleanup is the single entry point,
 * guarded by an atomic flag. It prunes trust first, then groups stored keys by chunk. It then
 * hands the batches to one of two dispatchers, which run verifyChunk per chunk and call finish
 * exactly once through a shared onDone callback. The removed and skipped counters are
 * AtomicIntegers shared by every scheduled task. initialize schedules the startup and periodic
 * passes, and shutdown cancels only the periodic timer.
 */
package me.vallario.privatechest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import me.vallario.privatechest.storage.ChunkKey;
import me.vallario.privatechest.storage.Protection;
import me.vallario.privatechest.storage.ProtectionKey;
import me.vallario.privatechest.storage.ProtectionStore;
import me.vallario.privatechest.util.SchedulerUtils;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Removes protection records whose block is no longer a known container, and optionally trust
 * relations of owners that no longer have any protected container.
 *
 * Verification is grouped by chunk and dispatched two ways:
 *   * Paper: a few chunks per tick on the global scheduler.
 *   * Folia: one task per chunk on the owning region thread.
 * Chunks that are not loaded are skipped, never loaded for the check.
 */
public class AutoCleanupManager {

    private static final long DEFAULT_STARTUP_DELAY_SECONDS = 10L;
    private static final long DEFAULT_INTERVAL_MINUTES = 30L;
    /** Cap on chunks verified in a periodic pass. 0/negative means no cap. */
    private static final int DEFAULT_MAX_CHUNKS_PER_PASS = 200;
    /** Paper: chunks verified per tick. Folia ignores this — it dispatches per chunk instead. */
    private static final int DEFAULT_CHUNKS_PER_TICK = 20;

    private final PrivateChest plugin;
    private final ProtectionStore store;
    private final TrustManager trustManager;

    /**
     * Set by a successful compareAndSet in runCleanup and cleared only in finish or in the
     * start-failure catch; while it is set, every further call returns an alreadyRunning report at
     * once.
     */
    private final AtomicBoolean cleanupRunning = new AtomicBoolean(false);
    /**
     * Only the periodic timer is kept; the one-shot startup task is not stored, so shutdown cannot
     * cancel it.
     */
    private SchedulerUtils.Task periodicCleanupTask;

    public AutoCleanupManager(PrivateChest plugin, ProtectionStore store, TrustManager trustManager) {
        this.plugin = plugin;
        this.store = store;
        this.trustManager = trustManager;
    }

    public void initialize() {
        if (isStartupCleanupEnabled()) {
            // Clamps the delay to at least one second, so zero or negative config still waits 20
            // ticks; the default of 10 seconds gives 200 ticks.
            long delayTicks = Math.max(1L, getStartupDelaySeconds()) * 20L;
            SchedulerUtils.runGlobalLater(plugin, () -> runCleanup(CleanupType.STARTUP, null), delayTicks);
        }

        long intervalMinutes = getIntervalMinutes();
        if (isPeriodicCleanupEnabled() && intervalMinutes > 0) {
            // 30 minutes gives 30 × 60 × 20 = 36000 ticks, used both as first delay and as period,
            // so the first periodic pass comes one full interval after enable.
            long intervalTicks = intervalMinutes * 60L * 20L;
            // The timer calls runCleanup off the main thread, so trust pruning and grouping run
            // there; block reads happen later in the tasks the dispatchers schedule.
            periodicCleanupTask = SchedulerUtils.runTimerAsync(
                    plugin,
                    () -> runCleanup(CleanupType.PERIODIC, null),
                    intervalTicks,
                    intervalTicks
            );
            plugin.getLogger().info("[Cleanup] Orphaned data cleanup will run every " + intervalMinutes + " minutes.");
        }
    }

    public void shutdown() {
        if (periodicCleanupTask != null) {
            // Nulling the field makes a second shutdown call a no-op.
            periodicCleanupTask.cancel();
            periodicCleanupTask = null;
        }
    }

    /** Runs a cleanup pass unless one is already running; {@code onComplete} is optional. */
    public void runCleanup(CleanupType type, Consumer<CleanupReport> onComplete) {
        if (!cleanupRunning.compareAndSet(false, true)) {
            plugin.getLogger().fine("[Cleanup] A cleanup pass is already running; skipping this one.");
            if (onComplete != null) {
                // The busy report has zero counts and alreadyRunning true, and is delivered
                // synchronously on the caller's thread.
                onComplete.accept(new CleanupReport(0, 0, 0, 0, true));
            }
            return;
        }

        long startTime = System.currentTimeMillis();
        try {
            // Runs synchronously before any chunk work; its count is captured by onDone, so it is
            // reported even if verification stops early.
            int removedTrust = removeOrphanedTrustRelations();

            // Group candidates by chunk so each chunk is verified in one task.
            List<ChunkBatch> batches = groupCandidatesByChunk(type);
            if (batches.isEmpty()) {
                // With no batches, finish runs inline and releases the flag before runCleanup
                // returns.
                finish(type, startTime, new AtomicInteger(0), new AtomicInteger(0), removedTrust, 0, onComplete);
                return;
            }

            AtomicInteger removedContainers = new AtomicInteger(0);
            AtomicInteger skippedUnloaded = new AtomicInteger(0);
            // batches.size() is reported as chunks examined, including chunks later skipped
            // because they are unloaded.
            Runnable onDone = () -> finish(type, startTime, removedContainers, skippedUnloaded, removedTrust, batches.size(), onComplete);

            if (SchedulerUtils.isFolia()) {
                dispatchPerRegion(batches, removedContainers, skippedUnloaded, onDone);
            } else {
                dispatchInTickBatches(batches, removedContainers, skippedUnloaded, onDone);
            }
        } catch (Throwable t) {
            // No dispatcher will reach finish from here, so the flag must be cleared now or every
            // later pass would be skipped; the report carries zero counts and the elapsed time.
            cleanupRunning.set(false);
            plugin.getLogger().log(Level.SEVERE, "[Cleanup] Cleanup pass failed to start.", t);
            if (onComplete != null) {
                onComplete.accept(new CleanupReport(0, 0, 0, System.currentTimeMillis() - startTime, false));
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Grouping
    // ---------------------------------------------------------------------------------------

    /**
     * Partitions the stored keys by chunk. Periodic passes are capped at the configured number
     * of chunks; chunks in worlds that are not loaded are left out.
     */
    private List<ChunkBatch> groupCandidatesByChunk(CleanupType type) {
        Map<ChunkKey, List<ProtectionKey>> grouped = new HashMap<>();

        for (ProtectionKey key : store.keys()) {
            ChunkKey id = ChunkKey.of(key);
            List<ProtectionKey> keys = grouped.get(id);
            if (keys == null) {
                keys = new ArrayList<>(2);
                grouped.put(id, keys);
            }
            keys.add(key);
        }

        // Only PERIODIC passes are capped; STARTUP and MANUAL check every chunk. With a cap of 200
        // and 500 chunks, the first 200 in HashMap iteration order are checked, and that order is
        // not tied to any chunk property.
        int limit = type == CleanupType.PERIODIC ? getMaxChunksPerPass() : Integer.MAX_VALUE;
        // Math.min keeps the initial capacity at the real chunk count when the limit is
        // Integer.MAX_VALUE.
        List<ChunkBatch> batches = new ArrayList<>(Math.min(grouped.size(), limit));
        for (Map.Entry<ChunkKey, List<ProtectionKey>> entry : grouped.entrySet()) {
            // The cap is tested before the world lookup, so chunks in unloaded worlds do not use
            // up the limit.
            if (batches.size() >= limit) {
                break;
            }
            World world = Bukkit.getWorld(entry.getKey().getWorld());
            if (world == null) {
                continue; // world not loaded; its protections are left untouched
            }
            batches.add(new ChunkBatch(world, entry.getKey().getChunkX(), entry.getKey().getChunkZ(), entry.getValue()));
        }
        return batches;
    }

    // ---------------------------------------------------------------------------------------
    // Dispatch
    // ---------------------------------------------------------------------------------------

    /** Folia: one region-thread task per chunk, so block access never leaves the owning region. */
    private void dispatchPerRegion(List<ChunkBatch> batches, AtomicInteger removed, AtomicInteger skipped, Runnable onDone) {
        // Starts at the batch count; whichever task brings it to zero runs onDone, no matter which
        // region finishes last.
        AtomicInteger pending = new AtomicInteger(batches.size());
        for (ChunkBatch batch : batches) {
            SchedulerUtils.runAtChunk(plugin, batch.world, batch.chunkX, batch.chunkZ, () -> {
                try {
                    verifyChunk(batch, removed, skipped);
                } finally {
                    if (pending.decrementAndGet() == 0) {
                        onDone.run();
                    }
                }
            });
        }
    }

    /** Paper: verifies a few chunks per tick on the global scheduler. */
    private void dispatchInTickBatches(List<ChunkBatch> batches, AtomicInteger removed, AtomicInteger skipped, Runnable onDone) {
        processNextBatchWindow(batches, 0, removed, skipped, onDone);
    }

    private void processNextBatchWindow(List<ChunkBatch> batches, int fromIndex,
                                        AtomicInteger removed, AtomicInteger skipped, Runnable onDone) {
        SchedulerUtils.runGlobal(plugin, () -> {
            // Chunks per tick is reread for every window. For example, 45 batches at 20 per tick
            // run as windows [0,20), [20,40) and [40,45) on three successive ticks.
            int end = Math.min(fromIndex + getChunksPerTick(), batches.size());
            try {
                for (int i = fromIndex; i < end; i++) {
                    verifyChunk(batches.get(i), removed, skipped);
                }
            } catch (Throwable t) {
                // Stop the whole pass on the first error.
                plugin.getLogger().log(Level.SEVERE, "[Cleanup] Error while verifying containers; stopping this pass.", t);
                // onDone still runs, so the counts gathered so far are reported and the flag is
                // released; the remaining windows are never scheduled.
                onDone.run();
                return;
            }

            if (end < batches.size()) {
                // Each window schedules the next one tick later, so the chain advances through the
                // scheduler rather than the call stack.
                SchedulerUtils.runGlobalLater(plugin,
                        () -> processNextBatchWindow(batches, end, removed, skipped, onDone), 1L);
            } else {
                onDone.run();
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Verification
    // ---------------------------------------------------------------------------------------

    private void verifyChunk(ChunkBatch batch, AtomicInteger removed, AtomicInteger skipped) {
        // Never force a chunk to load to check it.
        if (!batch.world.isChunkLoaded(batch.chunkX, batch.chunkZ)) {
            // Every key in an unloaded chunk counts as skipped, and its record is left as is.
            skipped.addAndGet(batch.keys.size());
            return;
        }

        for (ProtectionKey key : batch.keys) {
            // Reread from the store because a record can disappear between grouping and this task.
            Protection protection = store.get(key);
            if (protection == null) {
                continue; // removed concurrently
            }

            Block block = batch.world.getBlockAt(key.getX(), key.getY(), key.getZ());

            // Any material the container registry does not know, air included, marks the record as
            // orphaned.
            if (!plugin.getContainerRegistry().isKnownContainer(block.getType())) {
                // Counted only when remove actually returned a record, so a concurrent removal is
                // not counted twice.
                if (store.remove(key) != null) {
                    removed.incrementAndGet();
                    plugin.getLogger().fine("[Cleanup] Removed orphaned record at " + key.serialize() + ".");
                }
                continue;
            }

            // The container is still there; fill in the stored type if it is missing.
            if (protection.getContainerType() == null) {
                // Only records with no stored type are rewritten, using the current block
                // material's enum name.
                store.replace(key, protection.withContainerType(block.getType().name()));
            }
        }
    }

    private void finish(CleanupType type, long startTime, AtomicInteger removedContainers,
                        AtomicInteger skipped, int removedTrust, int chunksExamined, Consumer<CleanupReport> onComplete) {
        // Measured from the start of runCleanup, so it includes ticks spent waiting between
        // windows or for region tasks, not just work time.
        long duration = System.currentTimeMillis() - startTime;
        CleanupReport report = new CleanupReport(removedContainers.get(), removedTrust, skipped.get(), duration, false);
        // Cleared before logging and the callback, so onComplete may start another pass right
        // away.
        cleanupRunning.set(false);

        // getTotalCleaned ignores skipped records, so a pass that only skipped chunks logs at fine
        // level.
        if (report.getTotalCleaned() > 0) {
            plugin.getLogger().info("[Cleanup] Removed " + report.getCleanedContainers() + " orphaned container record(s) and "
                    + report.getCleanedTrustRelations() + " unused trust relation(s) across " + chunksExamined
                    + " chunk(s) in " + duration + "ms.");
        } else {
            plugin.getLogger().fine("[Cleanup] Nothing to clean (" + chunksExamined + " chunk(s), " + duration + "ms).");
        }

        if (onComplete != null) {
            onComplete.accept(report);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Trust relations
    // ---------------------------------------------------------------------------------------

    /**
     * Removes the trust relations of owners that no longer have any protected container.
     * Only runs when auto-cleanup.remove-unused-trust is enabled.
     */
    private int removeOrphanedTrustRelations() {
        // Off unless the config enables it, so trust data is kept by default.
        if (!plugin.getConfig().getBoolean("auto-cleanup.remove-unused-trust", false)) {
            return 0;
        }
        Set<String> ownersWithContainers = new HashSet<>();
        // Owners are collected as the string form of each record's owner and matched against the
        // owner strings from trustManager.
        for (Protection protection : store.view().values()) {
            ownersWithContainers.add(protection.getOwner().toString());
        }

        int removed = 0;
        for (String owner : trustManager.owners()) {
            if (!ownersWithContainers.contains(owner)) {
                // Adds whatever removeOwner returns for each owner that holds no record.
                removed += trustManager.removeOwner(owner);
            }
        }
        return removed;
    }

    // ---------------------------------------------------------------------------------------
    // Config
    // ---------------------------------------------------------------------------------------

    public enum CleanupType {
        /**
         * Only PERIODIC changes behaviour, by applying the chunk cap during grouping.
         */
        STARTUP,
        PERIODIC,
        MANUAL
    }

    private boolean isPeriodicCleanupEnabled() {
        return plugin.getConfig().getBoolean("auto-cleanup.periodic-enabled", true);
    }

    private boolean isStartupCleanupEnabled() {
        return plugin.getConfig().getBoolean("auto-cleanup.startup-enabled", true);
    }

    private long getStartupDelaySeconds() {
        return plugin.getConfig().getLong("auto-cleanup.startup-delay-seconds", DEFAULT_STARTUP_DELAY_SECONDS);
    }

    private long getIntervalMinutes() {
        return plugin.getConfig().getLong("auto-cleanup.interval-minutes", DEFAULT_INTERVAL_MINUTES);
    }

    private int getMaxChunksPerPass() {
        // Zero or negative becomes Integer.MAX_VALUE, which the grouping loop treats as no cap.
        int configured = plugin.getConfig().getInt("auto-cleanup.max-chunks-per-pass", DEFAULT_MAX_CHUNKS_PER_PASS);
        // Non-positive means no cap.
        return configured <= 0 ? Integer.MAX_VALUE : configured;
    }

    private int getChunksPerTick() {
        // At least one chunk per window keeps fromIndex advancing; a value of 0 would reschedule
        // the same empty window forever.
        return Math.max(1, plugin.getConfig().getInt("auto-cleanup.chunks-per-tick", DEFAULT_CHUNKS_PER_TICK));
    }

    // ---------------------------------------------------------------------------------------
    // Types
    // ---------------------------------------------------------------------------------------

    private static final class ChunkBatch {
        /**
         * Resolved once during grouping and reused by the dispatch and verification of this chunk.
         */
        private final World world;
        private final int chunkX;
        private final int chunkZ;
        private final List<ProtectionKey> keys;

        ChunkBatch(World world, int chunkX, int chunkZ, List<ProtectionKey> keys) {
            this.world = world;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.keys = keys;
        }
    }

    /**
     * Immutable result of one pass; when alreadyRunning is true, the counts are zero because no
     * pass ran.
     */
    public static class CleanupReport {
        private final int cleanedContainers;
        private final int cleanedTrustRelations;
        private final int skippedUnloaded;
        private final long durationMs;
        private final boolean alreadyRunning;

        public CleanupReport(int cleanedContainers, int cleanedTrustRelations, int skippedUnloaded,
                             long durationMs, boolean alreadyRunning) {
            this.cleanedContainers = cleanedContainers;
            this.cleanedTrustRelations = cleanedTrustRelations;
            this.skippedUnloaded = skippedUnloaded;
            this.durationMs = durationMs;
            this.alreadyRunning = alreadyRunning;
        }

        public int getCleanedContainers() {
            return cleanedContainers;
        }

        public int getCleanedTrustRelations() {
            return cleanedTrustRelations;
        }

        public int getSkippedUnloaded() {
            return skippedUnloaded;
        }

        public long getDurationMs() {
            return durationMs;
        }

        public boolean wasAlreadyRunning() {
            return alreadyRunning;
        }

        /**
         * Sums removals only; skippedUnloaded is not included.
         */
        public int getTotalCleaned() {
            return cleanedContainers + cleanedTrustRelations;
        }

        @Override
        public String toString() {
            return "CleanupReport{containers=" + cleanedContainers
                    + ", trustRelations=" + cleanedTrustRelations
                    + ", skipped=" + skippedUnloaded
                    + ", duration=" + durationMs + "ms}";
        }
    }
}
