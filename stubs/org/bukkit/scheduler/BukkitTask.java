// Stand-in for the Paper server API (no registry here serves it): only the members PrivateChest calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
