package me.vallario.privatechest.storage;

import java.util.Map;
import java.util.Set;

/**
 * Lets the persistence layer read trusted player lists without depending on the class that manages them.
 */
public interface TrustSource
{
	/**
	 * Reads the trusted-player list for one owner, used for incremental writes.
	 *
	 * @param ownerUuid the owner's UUID as a string
	 * @return that owner's trusted UUIDs — or {@code null}/empty if they have none
	 */
	Set<String> getTrustedSnapshot(String ownerUuid);

	/**
	 * Copies every owner's trusted list that is currently in memory, used when saving everything at once.
	 *
	 * @return map of owner UUID → trusted UUIDs
	 */
	Map<String, Set<String>> snapshotAllTrust();
}
