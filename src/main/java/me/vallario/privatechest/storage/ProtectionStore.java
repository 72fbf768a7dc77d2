package me.vallario.privatechest.storage;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe in-memory storage for every locked container protection.
 * <p>
 * Uses concurrent maps so data can be read and updated from several threads.
 * <p>
 * Two indexes are kept alongside the main map:
 * <ul>
 *     <li><b>byOwner</b> — finds all protections owned by a given player; counting them is a simple map lookup instead of scanning all protections.</li>
 *     <li><b>byChunk</b> — finds the protections inside one chunk without walking all protections.</li>
 * </ul>
 * <p>
 * ProtectionStore only touches memory. If a {@link PersistenceQueue} is wired in (via {@link #setPersistence(PersistenceQueue)}), each write also marks that protection as changed so the queue writes it out later.
 */
public final class ProtectionStore
{
	/**
	 * This map is the source of truth. byOwner and byChunk are derived from it and are updated
	 * after it.
	 */
	private final Map<ProtectionKey, Protection> protections = new ConcurrentHashMap<>();
	private final Map<UUID, Set<ProtectionKey>> byOwner = new ConcurrentHashMap<>();
	private final Map<ChunkKey, Set<ProtectionKey>> byChunk = new ConcurrentHashMap<>();
	/**
	 * Receives changed protections so they can be written incrementally.
	 * {@code null} if persistence hasn't been set up yet.
	 */
	private volatile PersistenceQueue persistence;

	/**
	 * Connects the persistence queue.
	 *
	 * @param persistence the queue that schedules background writes, or {@code null} to turn this off again
	 */
	public void setPersistence(PersistenceQueue persistence)
	{
		this.persistence = persistence;
	}

	// Read operations (cheap, safe from any thread)

	/**
	 * Looks up the protection for a block location.
	 *
	 * @param key   which block to look up
	 * @return its {@link Protection}, or {@code null} if the block is not locked
	 */
	public Protection get(ProtectionKey key)
	{
		return key == null ? null : protections.get(key);
	}

	/**
	 * Checks whether a block location has a container protection in this store.
	 *
	 * @param key   which block to check
	 * @return {@code true} if the block is locked
	 */
	public boolean isProtected(ProtectionKey key)
	{
		return key != null && protections.containsKey(key);
	}

	/**
	 * Returns how many container protections are currently loaded.
	 *
	 * @return total number of protected blocks
	 */
	public int size()
	{
		return protections.size();
	}

	/**
	 * Counts how many container protections a player owns, using the {@code byOwner} index.
	 *
	 * @param owner the player's UUID
	 * @return the number of their protections, or {@code 0}
	 */
	public int countByOwner(UUID owner)
	{
		if (owner == null)
		{
			return 0;
		}
		Set<ProtectionKey> keys = byOwner.get(owner);

		return keys == null ? 0 : keys.size();
	}

	/**
	 * Returns every block location whose protection is owned by a player, using the {@code byOwner} index.
	 *
	 * @param owner the player's UUID
	 * @return their protected block locations — nonnull; empty if they own none
	 */
	public Set<ProtectionKey> keysByOwner(UUID owner)
	{
		if (owner == null)
		{
			return Collections.emptySet();
		}

		Set<ProtectionKey> keys = byOwner.get(owner);
		if (keys == null)
		{
			return Collections.emptySet();
		}

		// The result is a copy, so callers may modify it and iterate it while the store changes.
		return new HashSet<>(keys);
	}

	/**
	 * Returns every block location that has a container protection.
	 *
	 * @return all protected block locations — a defensive copy, safe to loop over and modify
	 */
	public Set<ProtectionKey> keys()
	{
		return new HashSet<>(protections.keySet());
	}

	/**
	 * Gives read-only access to the full protection map.
	 * Attempts to modify it throw an exception — use the {@code add}/{@code replace}/{@code remove} methods instead so the indexes stay in sync.
	 *
	 * @return unmodifiable view of all protections
	 */
	public Map<ProtectionKey, Protection> view()
	{
		return Collections.unmodifiableMap(protections);
	}

	// Chunk helpers

	/**
	 * @return {@code true} if {@code world} has any protection inside the chunk at {@code chunkX}/{@code chunkZ}
	 */
	public boolean hasProtectionsInChunk(String world, int chunkX, int chunkZ)
	{
		// If no chunk is indexed, the lookup key is never built.
		if (world == null || byChunk.isEmpty())
		{
			return false;
		}
		return byChunk.containsKey(ChunkKey.of(world, chunkX, chunkZ));
	}

	/**
	 * @return {@code true} if {@code world} has any protection in the chunk key derived from block (x,z)
	 */
	public boolean hasProtectionsNearBlock(String world, int blockX, int blockZ)
	{
		if (world == null || byChunk.isEmpty())
		{
			return false;
		}
		return byChunk.containsKey(ChunkKey.ofBlock(world, blockX, blockZ));
	}

	/**
	 * @return {@code true} when the store holds no protections
	 */
	public boolean isEmpty()
	{
		return protections.isEmpty();
	}

	/**
	 * Returns the chunks that contain at least one protection.
	 *
	 * @return all chunks with protections — nonnull, defensive copy
	 */
	public Set<ChunkKey> chunksWithProtections()
	{
		return new HashSet<>(byChunk.keySet());
	}

	/**
	 * Returns the block locations protected in a given chunk.
	 *
	 * @param chunk the chunk to read from
	 * @return that chunk's protected locations — nonnull; empty if it has none
	 */
	public Set<ProtectionKey> keysInChunk(ChunkKey chunk)
	{
		if (chunk == null)
		{
			return Collections.emptySet();
		}
		Set<ProtectionKey> keys = byChunk.get(chunk);

		return keys == null ? Collections.emptySet() : new HashSet<>(keys);
	}

	// Write operations (use atomic map ops, then index)

	/**
	 * Stores a new lock.
	 * If the location is already protected, nothing happens.
	 * Updates the {@code byOwner} and {@code byChunk} indexes and marks the location as changed.
	 *
	 * @param key        the block location being locked
	 * @param protection the new protection to store
	 * @return {@code true} if the data was stored, {@code false} if already protected
	 */
	public boolean add(ProtectionKey key, Protection protection)
	{
		if (key == null || protection == null)
		{
			return false;
		}
		// putIfAbsent lets exactly one of several concurrent adds win. The indexes are updated
		// afterwards, so they can lag the main map for a moment.
		if (protections.putIfAbsent(key, protection) != null)
		{
			return false;
		}
		indexOwner(key, protection.getOwner());
		indexChunk(key);
		markDirty(key);

		return true;
	}

	/**
	 * Swaps in a modified protection for a location that is already locked.
	 * If the owner changes, the {@code byOwner} index is updated (the location itself never moves).
	 *
	 * @param key        the protected location
	 * @param protection the updated protection
	 * @return the old protection, or {@code null} if not currently protected
	 */
	public Protection replace(ProtectionKey key, Protection protection)
	{
		if (key == null || protection == null)
		{
			return null;
		}

		// replace() only swaps an existing entry; it never creates one.
		Protection previous = protections.replace(key, protection);
		if (previous == null)
		{
			return null;
		}

		// Only the owner index can change here. The chunk stays the same because the key stays the
		// same.
		if (!previous.getOwner().equals(protection.getOwner()))
		{
			// The owner index must stay consistent.
			unindexOwner(key, previous.getOwner());
			indexOwner(key, protection.getOwner());
		}

		markDirty(key);

		return previous;
	}

	/**
	 * Removes a lock and returns the {@link Protection} that was removed.
	 * Clears indexes and marks the location as changed.
	 *
	 * @param key which lock to remove
	 * @return the removed protection, or {@code null} if it wasn't locked
	 */
	public Protection remove(ProtectionKey key)
	{
		if (key == null)
		{
			return null;
		}
		Protection removed = protections.remove(key);
		if (removed == null)
		{
			return null;
		}

		unindexOwner(key, removed.getOwner());
		unindexChunk(key);
		markDirty(key);

		return removed;
	}

	// Bulk load

	/**
	 * Replaces all in-memory data with a freshly loaded batch.
	 * Rebuilds all indexes and does <em>not</em> mark anything as changed.
	 *
	 * @param loaded the protections read from storage, or {@code null}
	 */
	public void loadAll(Map<ProtectionKey, Protection> loaded)
	{
		// Clearing and refilling is not atomic, so readers on other threads can see an empty or
		// partly loaded store during this call.
		protections.clear();
		byOwner.clear();
		byChunk.clear();

		if (loaded == null)
		{
			return;
		}

		for (Map.Entry<ProtectionKey, Protection> entry : loaded.entrySet())
		{
			ProtectionKey key = entry.getKey();
			Protection protection = entry.getValue();
			// Null keys or values in the loaded map are skipped.
			if (key == null || protection == null)
			{
				continue;
			}
			protections.put(key, protection);
			indexOwner(key, protection.getOwner());
			indexChunk(key);
		}
	}

	// Snapshot

	/**
	 * Copies the current data in memory, used to write everything at once.
	 *
	 * @return a copy that won't change during saving
	 */
	public Map<ProtectionKey, Protection> snapshot()
	{
		// This is a shallow copy. That is enough because Protection instances are immutable.
		return new HashMap<>(protections);
	}

	// Index maintenance

	private void indexOwner(ProtectionKey key, UUID owner)
	{
		addToIndex(byOwner, owner, key);
	}

	private void unindexOwner(ProtectionKey key, UUID owner)
	{
		Set<ProtectionKey> keys = byOwner.get(owner);
		if (keys == null)
		{
			return;
		}
		keys.remove(key);
		if (keys.isEmpty())
		{
			// computeIfPresent checks the set is still empty while holding the entry, so a key
			// addToIndex adds meanwhile is not dropped with it.
			byOwner.computeIfPresent(owner, (k, set) -> set.isEmpty() ? null : set);
		}
	}

	private void indexChunk(ProtectionKey key)
	{
		addToIndex(byChunk, ChunkKey.of(key), key);
	}

	/**
	 * The key is added inside compute, which holds the index entry, so an unindex cannot drop the set
	 * between finding it and this add.
	 */
	private static <K> void addToIndex(Map<K, Set<ProtectionKey>> index, K indexKey, ProtectionKey key)
	{
		index.compute(indexKey, (k, keys) ->
		{
			Set<ProtectionKey> set = keys == null ? ConcurrentHashMap.newKeySet() : keys;
			set.add(key);
			return set;
		});
	}

	private void unindexChunk(ProtectionKey key)
	{
		ChunkKey chunk = ChunkKey.of(key);
		Set<ProtectionKey> keys = byChunk.get(chunk);
		if (keys == null)
		{
			return;
		}
		keys.remove(key);
		if (keys.isEmpty())
		{
			byChunk.computeIfPresent(chunk, (k, set) -> set.isEmpty() ? null : set);
		}
	}

	private void markDirty(ProtectionKey key)
	{
		// The volatile field is read once, so a concurrent setPersistence(null) cannot cause a
		// null dereference between the check and the call.
		PersistenceQueue queue = persistence;
		if (queue != null)
		{
			queue.markProtectionDirty(key);
		}

	}
}
