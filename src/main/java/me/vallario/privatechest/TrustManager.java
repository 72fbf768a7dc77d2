package me.vallario.privatechest;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.vallario.privatechest.storage.PersistenceQueue;
import me.vallario.privatechest.storage.TrustSource;

/**
 * Keeps the players each owner trusts. Owners and trusted players are UUID strings, the form
 * {@code UUID.toString()} gives. Changes are marked in the {@link PersistenceQueue}, if one is set.
 */
public class TrustManager implements TrustSource {

    /**
     * The map and each of its sets are concurrent, so the snapshot methods can iterate while trust
     * changes.
     */
    private final Map<String, Set<String>> trusted = new ConcurrentHashMap<>();
    private volatile PersistenceQueue persistence;

    public void setPersistence(PersistenceQueue persistence) {
        this.persistence = persistence;
    }

    /** Replaces all trust in memory with the loaded map; nothing is marked as changed. */
    public void loadAll(Map<String, Set<String>> loaded) {
        // The map is cleared first, so a null map leaves no trust at all.
        trusted.clear();
        if (loaded == null) {
            return;
        }
        for (Map.Entry<String, Set<String>> entry : loaded.entrySet()) {
            // Null owners and null or empty sets are dropped, so every owner loaded here trusts at
            // least one player.
            if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
                // The set is copied into a concurrent set, so the caller's set is never shared.
                Set<String> players = ConcurrentHashMap.newKeySet();
                players.addAll(entry.getValue());
                trusted.put(entry.getKey(), players);
            }
        }
    }

    /** A copy of the owners that trust anyone, so it may be iterated while owners are removed. */
    public Set<String> owners() {
        return new HashSet<>(trusted.keySet());
    }

    /** Drops every trust relation of an owner; returns how many went. */
    public int removeOwner(String owner) {
        // A null owner returns 0 without touching the map, which would reject a null key.
        Set<String> removed = owner == null ? null : trusted.remove(owner);
        if (removed == null) {
            return 0;
        }
        // The volatile field is read once, so the null check and the call see the same queue.
        PersistenceQueue queue = persistence;
        if (queue != null) {
            queue.markTrustDirty(owner);
        }
        return removed.size();
    }

    @Override
    public Set<String> getTrustedSnapshot(String ownerUuid) {
        Set<String> players = ownerUuid == null ? null : trusted.get(ownerUuid);
        // A copy is returned so callers cannot change stored trust. An unknown owner gives an
        // empty set.
        return players == null ? Collections.emptySet() : new HashSet<>(players);
    }

    @Override
    public Map<String, Set<String>> snapshotAllTrust() {
        // Each set is copied as well, so the result shares nothing with the live map.
        Map<String, Set<String>> copy = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : trusted.entrySet()) {
            copy.put(entry.getKey(), new HashSet<>(entry.getValue()));
        }
        return copy;
    }
}
