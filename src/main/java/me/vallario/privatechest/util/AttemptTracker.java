package me.vallario.privatechest.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks failed password attempts per player and applies temporary lockouts.
 */
public final class AttemptTracker {

    private final Map<UUID, Record> records = new ConcurrentHashMap<>();
    private final int maxAttempts;
    private final long windowMillis;
    private final long lockoutMillis;

    /**
     * Arguments below 1 are raised to 1, so the tracker never runs with a zero window, lockout or
     * attempt limit; seconds become milliseconds here.
     */
    public AttemptTracker(int maxAttempts, long windowSeconds, long lockoutSeconds) {
        this.maxAttempts = Math.max(1, maxAttempts);
        this.windowMillis = Math.max(1L, windowSeconds) * 1000L;
        this.lockoutMillis = Math.max(1L, lockoutSeconds) * 1000L;
    }

    public long getRemainingLockoutSeconds(UUID playerId) {
        if (playerId == null) return 0L;
        Record record = records.get(playerId);
        if (record == null) return 0L;

        long remaining = record.lockedUntil - System.currentTimeMillis();
        if (remaining <= 0L) {
            return 0L;
        }
        // Ceiling division: 1500 ms left reports 2 seconds, 1 ms left reports 1, so a locked
        // player never sees 0.
        return (remaining + 999L) / 1000L; // convert to seconds, rounding up
    }

    public boolean recordFailure(UUID playerId) {
        if (playerId == null) return false;
        long now = System.currentTimeMillis();
        // computeIfAbsent gives every thread the same Record instance, which makes synchronizing
        // on it below meaningful.
        Record record = records.computeIfAbsent(playerId, id -> new Record());

        synchronized (record) {
            // purgeExpired removes records under this lock: if it took this one between the lookup
            // and the lock, the failure is recorded again on the record now in the map.
            if (records.get(playerId) != record) {
                return recordFailure(playerId);
            }
            // A failure outside the window starts a fresh count, so only failures within
            // windowMillis of the first one accumulate.
            if (now - record.firstFailure > windowMillis) {
                record.failures = 0;
                record.firstFailure = now;
            }

            record.failures++;
            record.lastFailure = now;

            // Reaching the limit sets the lockout and resets the count, so the next failure after
            // the lockout begins a new window.
            if (record.failures >= maxAttempts) {
                record.lockedUntil = now + lockoutMillis;
                record.failures = 0;
                record.firstFailure = now;
                return true;
            }

            return false;
        }
    }

    public void clear(UUID playerId) {
        if (playerId == null) return;
        records.remove(playerId);
    }

    public void purgeExpired() {
        long now = System.currentTimeMillis();
        // An entry is kept until its lockout has passed and no failure has occurred for the longer
        // of the two periods.
        long cutoff = Math.max(windowMillis, lockoutMillis);
        for (Map.Entry<UUID, Record> entry : records.entrySet()) {
            Record record = entry.getValue();
            synchronized (record) {
                if (record.lockedUntil <= now && now - record.lastFailure > cutoff) {
                    // Removes the entry only while it still holds this record, not one made since.
                    records.remove(entry.getKey(), record);
                }
            }
        }
    }

    public int size() {
        return records.size();
    }

    private static final class Record {
        private int failures;
        /**
         * A new Record starts its window at creation, so the first failure counts inside it.
         */
        private long firstFailure = System.currentTimeMillis();
        private long lastFailure = System.currentTimeMillis();
        private long lockedUntil;
    }
}
