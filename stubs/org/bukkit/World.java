// Stand-in for the Paper server API (no registry here serves it): only the members PrivateChest calls.
package org.bukkit;

import org.bukkit.block.Block;

public interface World {
    boolean isChunkLoaded(int chunkX, int chunkZ);

    Block getBlockAt(int x, int y, int z);
}
