// Stand-in for the Paper server API (no registry here serves it): only the members PrivateChest calls.
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    World getWorld(String name);

    BukkitScheduler getScheduler();
}
