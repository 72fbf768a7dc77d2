package me.vallario.privatechest.storage;

import java.util.Map;
import java.util.Set;

/**
 * Where protections and trust are kept between restarts. {@link PersistenceQueue} writes through it.
 */
public interface DataStorage
{
	/**
	 * @return {@code true} if the storage is open and ready
	 */
	boolean initialize();

	/**
	 * @return everything stored, or {@code null} when nothing could be read
	 */
	LoadResult loadAll();

	/**
	 * Applies incremental changes in one transaction.
	 */
	boolean writeBatch(Map<ProtectionKey, Protection> protectionUpserts, Set<ProtectionKey> protectionDeletes,
		Map<String, Set<String>> trustUpserts, Set<String> trustDeletes);

	/**
	 * Replaces all stored data with the given snapshot.
	 */
	boolean writeAll(Map<ProtectionKey, Protection> protections, Map<String, Set<String>> trust);

	boolean flush();

	void close();

	String getStorageType();

	/**
	 * PrivateChestTest expects false here after close().
	 */
	boolean isReady();

	/**
	 * What {@link #loadAll()} read: protections, trust (owner UUID → trusted UUIDs) and the number of rows skipped.
	 */
	final class LoadResult
	{
		private final Map<ProtectionKey, Protection> protections;
		private final Map<String, Set<String>> trust;
		private final int skipped;

		/**
		 * The maps are kept as passed, not copied.
		 */
		public LoadResult(Map<ProtectionKey, Protection> protections, Map<String, Set<String>> trust, int skipped)
		{
			this.protections = protections;
			this.trust = trust;
			// PrivateChest logs a warning when skipped is above 0.
			this.skipped = skipped;
		}

		public Map<ProtectionKey, Protection> getProtections()
		{
			return protections;
		}

		public Map<String, Set<String>> getTrust()
		{
			return trust;
		}

		public int getSkipped()
		{
			return skipped;
		}
	}
}
