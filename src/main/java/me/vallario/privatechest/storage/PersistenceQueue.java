package me.vallario.privatechest.storage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps disk writes off the main server thread and avoids rewriting all data for every change.
 * <p>
 * Protection and trust changes mark individual entries as dirty. A single-thread scheduler periodically
 * applies those entries to {@link DataStorage} as one batch. A failed write stays queued for the next flush.
 * <p>
 * After {@link #markAllDirty()}, the next flush performs a full rewrite instead of individual upserts.
 */
public final class PersistenceQueue
{
	private static final long SHUTDOWN_TIMEOUT_SECONDS = 15;
	private static final long FLUSH_WAIT_TIMEOUT_SECONDS = 30;

	private final Logger logger;
	private final DataStorage storage;
	private final ProtectionStore store;
	private final TrustSource trustSource;
	private final long intervalSeconds;

	private final Set<ProtectionKey> dirtyProtections = ConcurrentHashMap.newKeySet();
	private final Set<String> dirtyTrust = ConcurrentHashMap.newKeySet();
	private final AtomicBoolean fullRewritePending = new AtomicBoolean(false);
	private final AtomicBoolean running = new AtomicBoolean(false);

	private ScheduledExecutorService worker;

	public PersistenceQueue(Logger logger,
							DataStorage storage,
							ProtectionStore store,
							TrustSource trustSource,
							long intervalSeconds)
	{
		this.logger = logger;
		this.storage = storage;
		this.store = store;
		this.trustSource = trustSource;
		// Values below 1 second are raised to 1.
		this.intervalSeconds = Math.max(1, intervalSeconds);
	}

	/** Begins the periodic background flush task. */
	public void start()
	{
		// Calling start() again while it is running does nothing.
		if (!running.compareAndSet(false, true))
		{
			return;
		}

		ThreadFactory factory = task -> {
			Thread thread = new Thread(task, "PrivateChest-Persistence");
			// As a daemon thread, the worker never keeps the JVM alive on its own.
			thread.setDaemon(true);

			return thread;
		};
		worker = Executors.newSingleThreadScheduledExecutor(factory);
		// With a fixed delay, the next flush starts one interval after the previous one ends, so
		// periodic flushes never overlap.
		worker.scheduleWithFixedDelay(this::safeFlush, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
		logger.info("[Storage] Persistence worker started (writing pending changes every " + intervalSeconds + "s).");
	}

	// Change marking (cheap, safe from the main thread)

	public void markProtectionDirty(ProtectionKey key)
	{
		if (key != null)
		{
			dirtyProtections.add(key);
		}
	}

	public void markTrustDirty(String ownerUuid)
	{
		if (ownerUuid != null)
		{
			dirtyTrust.add(ownerUuid);
		}
	}

	/** Forces the next flush to do a complete rewrite. */
	public void markAllDirty()
	{
		fullRewritePending.set(true);
	}

	public boolean hasPendingChanges()
	{
		return fullRewritePending.get() || !dirtyProtections.isEmpty() || !dirtyTrust.isEmpty();
	}

	// Flushing

	/**
	 * Writes all pending changes right away.
	 *
	 * @return {@code true} if storage is ready and either the data was saved or there was nothing to save
	 */
	public boolean flushNow()
	{
		if (worker == null || worker.isShutdown())
		{
			// No worker running: flush on the calling thread.
			return flush();
		}

		try
		{
			// Running the flush on the worker keeps it in order with the periodic flushes.
			Future<Boolean> result = worker.submit(this::flush);

			// After a timeout the submitted flush may still be running; the caller just gets
			// false.
			return result.get(FLUSH_WAIT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		}
		catch (Exception exception)
		{
			logger.log(Level.SEVERE, "[Storage] Timed out or failed while flushing pending changes.", exception);

			return false;
		}
	}

	/**
	 * Runs a final flush and stops the worker.
	 */
	public void shutdown()
	{
		// Only the first call after start() does any work. If start() was never called, nothing is
		// flushed here.
		if (!running.compareAndSet(true, false))
		{
			return;
		}

		if (worker == null)
		{
			flush();
			return;
		}

		try
		{
			// The final flush goes through the worker so it queues behind any flush already
			// running.
			worker.submit(this::flush).get(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		}
		catch (Exception exception)
		{
			logger.log(Level.SEVERE, "[Storage] Failed to write pending changes during shutdown. Some recent changes may be missing.", exception);
		}
		finally
		{
			worker.shutdown();
			try
			{
				// After the final flush, the worker gets up to another 15 seconds to stop before
				// being interrupted.
				if (!worker.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS))
				{
					worker.shutdownNow();
				}
			}
			catch (InterruptedException interrupted)
			{
				worker.shutdownNow();
				Thread.currentThread().interrupt();
			}
			worker = null;
		}
	}

	// Internal flushing

	private void safeFlush()
	{
		try
		{
			flush();
		}
		catch (Throwable throwable)
		{
			// A failed periodic save must never cancel future ones.
			logger.log(Level.SEVERE, "[Storage] Unexpected error while writing data.", throwable);
		}
	}

	/**
	 * Applies the pending changes. Runs on the persistence worker, or directly for {@link #flushNow()} when no worker exists.
	 */
	private synchronized boolean flush()
	{
		// Nothing has been drained yet, so all pending changes stay queued for a later attempt.
		if (!storage.isReady())
		{
			return false;
		}

		// The flag is cleared before draining, so a markAllDirty() made during the write triggers
		// another full rewrite.
		boolean fullRewrite = fullRewritePending.getAndSet(false);

		// Snapshot (and clear) the dirty sets first so edits made while writing are queued for the next flush.
		Set<ProtectionKey> keys = drain(dirtyProtections);
		Set<String> owners = drain(dirtyTrust);

		if (!fullRewrite && keys.isEmpty() && owners.isEmpty())
		{
			return true;
		}

		if (fullRewrite)
		{
			// A full rewrite covers the drained keys too. They are only requeued if it fails.
			boolean ok = storage.writeAll(store.snapshot(), trustSource.snapshotAllTrust());
			if (!ok)
			{
				// Requeue everything so we try again next time.
				fullRewritePending.set(true);
				dirtyProtections.addAll(keys);
				dirtyTrust.addAll(owners);
				logger.severe("[Storage] Full data rewrite failed. Will retry.");
				return false;
			}

			storage.flush();
			return true;
		}

		// Build protection upserts/deletes from the live store.
		Map<ProtectionKey, Protection> upserts = new HashMap<>();
		Set<ProtectionKey> deletes = new HashSet<>();
		for (ProtectionKey key : keys)
		{
			// The state is read at flush time: a key that is absent now becomes a delete, whatever
			// the change was.
			Protection current = store.get(key);
			if (current != null)
			{
				upserts.put(key, current);
			}
			else
			{
				deletes.add(key);
			}
		}

		// Build trust upserts/deletes from the live trust source.
		Map<String, Set<String>> trustUpserts = new HashMap<>();
		Set<String> trustDeletes = new HashSet<>();
		for (String owner : owners)
		{
			Set<String> trusted = trustSource.getTrustedSnapshot(owner);
			// Null and empty trust lists are both treated as a delete of that owner's entry.
			if (trusted != null && !trusted.isEmpty())
			{
				trustUpserts.put(owner, trusted);
			}
			else
			{
				trustDeletes.add(owner);
			}
		}

		boolean ok = storage.writeBatch(upserts, deletes, trustUpserts, trustDeletes);
		if (!ok)
		{
			// Keep the changes queued so the next flush can try again.
			dirtyProtections.addAll(keys);
			dirtyTrust.addAll(owners);
			logger.severe("[Storage] Failed to write " + keys.size() + " container change(s) and " + owners.size() + " trust change(s). Will retry.");
			return false;
		}

		// storage.flush() runs only after a successful batch write.
		storage.flush();

		if (logger.isLoggable(Level.FINE))
		{
			logger.fine("[Storage] Wrote " + upserts.size() + " update(s), " + deletes.size() + " removal(s), " + trustUpserts.size() + " trust update(s), " + trustDeletes.size() + " trust removal(s).");
		}

		return true;
	}

	/**
	 * Elements are removed one by one while copying, so anything added after the iteration passes
	 * it stays in the source for the next flush.
	 */
	private static <T> Set<T> drain(Set<T> source)
	{
		if (source.isEmpty())
		{
			return new HashSet<>(0);
		}

		Set<T> drained = new HashSet<>(source.size() * 2);
		Iterator<T> it = source.iterator();
		while (it.hasNext())
		{
			drained.add(it.next());
			it.remove();
		}

		return drained;
	}

}
